package com.briridor.virtuososdk.database.impl.provider;

import android.net.Uri;

/**
 * The asset content table as the expiry and auto-delete scans address it.
 */
public final class DownloadContentContract {

	private DownloadContentContract() {
	}

	public static final class Contract {
		public static Uri contentUri(String host) { return AssetContract.AssetContentContract.contentUri(host); }
	}
}
