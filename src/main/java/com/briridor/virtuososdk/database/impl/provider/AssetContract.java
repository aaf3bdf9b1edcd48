/*
 * Holds the column names of the asset meta table and builds its content URI. columnNames lists the
 * stored fields in the wrapped cursor's naming, and AssetContentContract gives the /content path
 * for a provider authority passed in as host.
 */
package com.briridor.virtuososdk.database.impl.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract definition for the virtuoso asset meta interface
 */
public final class AssetContract {

	/**
	 * A public, non-final static array, so every reader sees the same instance. It names
	 * "parentUuid" twice. It has no "playlist" or "queuePosition", which
	 * AssetCursor.allColumnNames does list.
	 */
	public static String[] columnNames = new String[] {
			"_id",
			"uuid",
			"parentUuid",
			"feedUuid",
			"assetId",
			"assetUrl",
			"creationTime",
			"currentSize",
			"description",
			"errorType",
			"expectedSize",
			"contentLength",
			"filePath",
			"mimeType",
			"modifyTime",
			"completeTime",
			"errorCount",
			"pending",
			"addedToQueue",
			"contentType",
			"subContentType",
			"hlsFragmentCompletedCount",
			"hlsFragmentCount",
			"hlsVideoFragmentCount",
			"hlsVideoFragmentCompletedCount",
			"hlsRetryCount",
			"targetDuration",
			"bitrate",
			"audio_bitrate",
			"resolution",
			"durationSeconds",
			"manifest_string",
			"hlsdownloadEncryptionKeys",
			"hlsVersion",
			"playlistType",
			"hlsCodecs",
            "contentState",
            "firstPlayTime",
            "endWindow",
            "startWindow",
            "ead",
            "eap",
            "httpStatusCode",
            "customHeaders",
            "parentUuid",
            "autoCreated",
            "subscribed",
            "activePercentOfDownloads",
            "assetDownloadLimit",
            "width",
            "height",
            "segmentErrorCount",
            "downloadPermissionCode", 
            "adSupport",
            "protected",
            "unsupportedProtection",
			"protectionUuid",
            "hasAllLicenses",
            "downloadPermissionResponse",
            "fastplay",
            "fastPlayReady",
	};
	
	/**
	 * Content uri for the assets
	 */
	public static final class AssetContentContract implements BaseColumns {
		/**
		 * Joins the content scheme, the host and the /content path. A null host is concatenated as
		 * the text "null".
		 */
		public static final Uri contentUri(String host) { return Uri.parse("content://" + host + "/content"); }
	}
	
}
