/*
 * Implements INetworkCapabilities with no state; its package-private constructor takes four flags
 * and keeps none of them.
 */
package com.briridor.virtuososdk.interfaces.toolkit;

import com.briridor.virtuososdk.client.INetworkCapabilities;

public class ToolkitNetworkCapabilities implements INetworkCapabilities
{

	@SuppressWarnings("unused")
	ToolkitNetworkCapabilities(
			boolean downloadOnly,
			boolean downloadIfPower,
			boolean downloadOnUnmetered,
			boolean avoidLimitedNetworks					) {}

}
