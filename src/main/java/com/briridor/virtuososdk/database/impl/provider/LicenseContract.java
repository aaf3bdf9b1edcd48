/*
 * Builds the content URI for the license path under the given provider authority host.
 */
package com.briridor.virtuososdk.database.impl.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public final class LicenseContract implements BaseColumns {
	public static final Uri licenseUri(String host) { return Uri.parse("content://" + host + "/license"); }
}
