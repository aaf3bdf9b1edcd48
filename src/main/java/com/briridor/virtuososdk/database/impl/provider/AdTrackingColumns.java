/*
 * Names the ad tracking table's columns and builds its content URI from a provider authority. Both
 * URI helpers produce the same "adtracking" path.
 */
package com.briridor.virtuososdk.database.impl.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public final class AdTrackingColumns
{
	public static String[] columns = { BaseColumns._ID,
		"adid",
		"url",
		"name",
		"type",
		"videoOffset",
		"creativeid"
	};

	public static final class AdTrackingUris implements BaseColumns
	{
        public static final String getContentUriString(String authority)
        {
            return "content://" + authority + "/adtracking";
        }

        public static final Uri getContentUri(String authority)
        {
            return Uri.parse(getContentUriString(authority));
        }

	}

}
