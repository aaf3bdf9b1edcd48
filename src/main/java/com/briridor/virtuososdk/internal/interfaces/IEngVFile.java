package com.briridor.virtuososdk.internal.interfaces;

import android.content.Context;

import app.download.model.DownloadableAsset;

import com.briridor.virtuososdk.client.IFile;

/**
 * Extension of {@link IFile} interface. Provides
 * support for internal methods required by the 
 * engine.
 *
 */
public interface IEngVFile extends IFile, DownloadableAsset {
	/**
	 * Position is given as downloaded seconds, in a double.
	 */
	@Override
	void setPosition(double downloadSeconds);

	void initialize(EngSettings engSettings, SettingsRegistry engRegistry, Context context);

	String getFilePath2();

	/** The content type the file is stored as, or null when it is not known yet. */
	String getMimeType();

	/**
	 * Temporary and final paths are set separately.
	 */
	void setTempPath(String m_filepath);

	void setFinalPath(String m_finalpath);

	void setCurrentSize(long size);

	void setPending(boolean pending);

	void setHttpStatusCode(int httpStatusCode);

	/**
	 * The download status is the file's error type; 10 once the file is complete.
	 */
	int getDownloadStatus();

	void setErrorType(int errorType);

	/**
	 * The download status is held as the error type.
	 */
	default void setDownloadStatus(int status) {
		setErrorType(status);
	}

	default void setPendingDownload(boolean pending) {
		setPending(pending);
	}

	default void setHttpStatus(int httpStatusCode) {
		setHttpStatusCode(httpStatusCode);
	}

	/**
	 * The bytes written so far, the file's current size.
	 */
	default double getBytesDownloaded() {
		return getCurrentSize();
	}

	/**
	 * The bytes the whole file holds, its expected size.
	 */
	default double getTotalBytes() {
		return getExpectedSize();
	}
}
