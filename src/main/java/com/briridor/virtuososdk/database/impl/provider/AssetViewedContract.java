/*
 * Builds the content URI for the assetviewed path under the given provider authority host.
 */
package com.briridor.virtuososdk.database.impl.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public final class AssetViewedContract implements BaseColumns {
	public static final Uri assetViewedUri(String host) { return Uri.parse("content://" + host + "/assetviewed"); }
}
