/*
 * Builds the content URIs for the fragment table's paths under a provider authority host. The
 * parent, counts and sizeinfo paths end with a slash, unlike the fragment and orphaned paths.
 */
package com.briridor.virtuososdk.database.impl.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Content uris for the fragment table
 */
public final class FragmentContract implements BaseColumns {
	public static final Uri parentUri(String host) { return Uri.parse("content://" + host + "/fragment/parent/"); }
	public static final Uri fragmentUri(String host) { return Uri.parse("content://" + host + "/fragment"); }
    public static final Uri countsUri(String host) { return Uri.parse("content://" + host + "/fragment/counts/"); }
    public static final Uri orphanedUri(String host) { return Uri.parse("content://" + host + "/fragment/orphaned"); }
    public static final Uri sizeInfoUri(String host) { return Uri.parse("content://" + host + "/fragment/sizeinfo/"); }

}
