package com.briridor.virtuososdk.internal.interfaces;

import com.briridor.virtuososdk.client.ISettings;

/**
 * Extends the {@link ISettings} interface to
 * add functionality for use by the engine.
 *
 */
public interface EngSettings extends ISettings {

    /**
     * Engine-side accessors over the base settings.
     */
    boolean isAutoDownload();
    boolean isCellularAllowed();
    EngLanguageSettings getLanguageSettings2();
    EngMimeTypeSettings getMimeTypeSettings();
	ISettings getBaseSettings();
	/**
	 * Bitrate bounds are returned as ints.
	 */
	int getMinBitrate();
	int getMaxBitrate();

	/**
	 * The directory the media is stored under; empty for the default one.
	 */
	String getDestinationPath();

	/**
	 * The battery level, in percent, below which nothing downloads while no charger is connected.
	 */
	int getBatteryThreshold();

	/**
	 * Reads the settings from their store again.
	 */
	void reload();

	boolean skipLicenseRefresh();
	boolean isAutoRenewEnabled();
	long getRefreshIntervalMs();
	String[] getUrls();
	long getCellQuotaLimit();
	long getCellQuotaResetTime();
	void resetCellQuotaStartTime();
	long getQuotaLimit();
	long getStorageReserve();
	String getStorageName();
	int getMaxSegmentErrors();
	long getProgressIntervalMillis();
	int getProgressPercent();
	boolean isBackgroundOnPauseEnabled();
	int getWorkerOption();
	int getWorkerValue();
	int getRetries();
	int getMaxRetries();
	boolean isReportable();
	int removedReportingLevel();
	int getAutoDeleteDays();
	boolean isAutoDeleteEnabled();
	String[] getAssetTypes();
	String[] getCodecFilter();
	int getMaxConcurrentDownloads();
	int getVariantSelectionSettings();
}
