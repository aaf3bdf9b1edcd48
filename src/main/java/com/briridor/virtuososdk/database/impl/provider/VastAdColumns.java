/*
 * Lists the VAST ad table's columns, covering ad, break, tracking and timing fields, and builds
 * the table's content URI from a provider authority.
 */
package com.briridor.virtuososdk.database.impl.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public final class VastAdColumns
{
	/**
	 * BaseColumns._ID is first, so a query with this projection returns the row id at column index
	 * 0.
	 */
	public static String[] columns = { BaseColumns._ID,
		"adid",
		"assetid",
		"seq",
		"adsystem",
		"modifyTime",
		"refreshTime",
		"title",
		"descript",
		"error",
		"url",
		"timeOffset",
		"breakType",
		"breakId",
		"repeatAfter",
		"sourceId",
		"allowMulti",
		"followRedirects",
		"vmapTracking",
		"startTime",
        "duration",
        "inactive"
	};

	public static final class VastAdUris implements BaseColumns
	{
		public static final Uri getContentUri(String authority)
		{
			return Uri.parse("content://" + authority + "/vastad");
		}

	}

}
