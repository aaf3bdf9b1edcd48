package com.briridor.virtuososdk.database.impl.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public final class ImpressionColumns
{
	/**
	 * _ID sits at index 0 of this projection.
	 */
	public static String[] columns = { BaseColumns._ID,
		"impType",
		"impId",
		"senttime",
		"url"
	};

	public static final class ImpressionUris implements BaseColumns
	{
		public static final Uri getContentUri(String authority)
		{
			return Uri.parse("content://" + authority + "/adimpression");
		}

	}

}
