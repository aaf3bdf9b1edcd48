/*
 * Builds the content URI for the feed path under the given provider authority host.
 */
package com.briridor.virtuososdk.database.impl.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public final class FeedContract implements BaseColumns {
	public static final Uri feedUri(String host) { return Uri.parse("content://" + host + "/feed"); }
}
