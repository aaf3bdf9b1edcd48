package com.briridor.virtuososdk.database.impl.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The creative table: one linear creative of a VAST ad, linked to its ad by adid and to its media
 * file row (advideo) by mfid.
 */
public final class CreativeColumns
{
	/**
	 * Projection for creative rows, starting with the standard _id column.
	 */
	public static String[] columns = { BaseColumns._ID,
		"adid",
		"creativeid",
		"seq",
		"skip",
		"mediaid",
		"duration",
		"duration_sec",
		"mfid",
		"delivery",
		"type",
		"width",
		"height",
		"scalable"
	};

	public static final class CreativeContract implements BaseColumns
	{
		public static final Uri getContentUri(String authority)
		{
			return Uri.parse("content://" + authority + "/creative");
		}

	}

}
