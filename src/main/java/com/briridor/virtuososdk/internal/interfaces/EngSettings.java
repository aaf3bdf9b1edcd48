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
}
