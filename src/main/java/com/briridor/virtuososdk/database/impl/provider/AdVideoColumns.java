/*
 * Lists the ad video table's columns and builds content URIs for a given provider authority: one
 * for the table, one for its "next" sub-path.
 */
package com.briridor.virtuososdk.database.impl.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public final class AdVideoColumns
{
	/**
	 * BaseColumns._ID comes first, so a cursor over this projection has the row id at column index
	 * 0.
	 */
	public static final String columns[] = {BaseColumns._ID,
		"assetUrl",
		"expectedSize",
		"contentLength",
		"currentSize",
		"filePath",
		"errorType",
		"creationTime",
		"modifyTime",
		"completeTime",
		"httpStatusCode",
		"errorCount",
		"contentState",
		"pending",
		"metadata",
		"mimeType",
		"clientAuthority"
	};

	public static final class AdVideoUris implements BaseColumns 
	{
		public static final Uri getContentUri(String authority)
		{
			return Uri.parse("content://" + authority + "/advideo");
		}

        public static Uri getNextContentUri(String authority) {
			return Uri.parse("content://" + authority + "/advideo/next");
		}
	}	
}
