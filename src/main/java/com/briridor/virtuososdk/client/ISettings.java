package com.briridor.virtuososdk.client;

import android.os.Bundle;

import java.util.Map;

/**
 * The settings to be used when performing downloads.
 */
public interface ISettings {
    /**
     * Specifies if downloads are restricted to WIFI.
     *
     * @return <code>true</code> if downloads can only occur over WIFI.
     */
    boolean isWifiOnly();

    /**
     * Specifies if downloads are enabled.
     *
     * @return <code>true</code> if enabled, false otherwise
     */
    boolean isEnabled();

    /**
     * Specifies if the user allows downloads while roaming
     *
     * @return <code>true</code> if downloads when roaming are allowed, false otherwise
     */
    boolean isRoaming();

    /**
     * Specifies if background operation is allowed
     *
     * @return <code>true</code> if background operation is allowed, false otherwise
     */
    boolean isBackgroundEnabled();

    /**
     * Specifies how many downloads should occur in parallel.
     *
     * @return The number of downloads.
     */
    int getConcurrency();

    /**
     * Specifies the buffer size.
     *
     * @return The buffer size.
     */
    int getBufferSize();

    /**
     * Specifies the chunk size.
     *
     * @return The size.
     */
    int getChunkSize();

    /**
     * Specifies the settings priority.
     *
     * @return The priority level.
     */
    int getSettingsPriority();

    /**
     * Specifies the maximum storage that should be used. See {@link #withLimit}.
     *
     * @return The size.
     */
    long getStorageLimit();

    /**
     * Specifies the minimum space.
     *
     * @return The minimum storage level.
     */
    long getMinSpace();

    /**
     * Specifies if downloads start automatically.
     *
     * @return <code>true</code> if downloads start automatically.
     */
    boolean isAutoStart();

    /**
     * Controls whether or not notifications are sent.
     *
     * @return <code>true</code> if notifications should be sent, else <code>false</code>.
     *
     */
    boolean isNotifications();

    /**
     * Returns a settings object with the default settings.
     *
     * @return ISettings object.
     */
    @Deprecated
    ISettings getDefaults();

    /**
     * Returns the download settings.
     * @return settings object
     */
    ISettings getDownloadSettings();

    /**
     * Returns the allowed types.
     *
     * @return List of strings representing the allowed types.
     */
    String[] getAllowedTypes();

    /**
     * Returns the maximum number of downloads.
     *
     * @return The maximum number of downloads.
     */
    int getMaxDownloads();

    /**
     * Specifies the maximum number of segments.
     * @return maxSegments
     */
    int getMaxSegments();

    /**
     * Specifies if compression is allowed
     * @return boolean <code>true</code> if compression allowed, otherwise <code>false</code>.
     */
    boolean isCompressed();

    /**
     * Generates a settings object with the modified ratio value.
     * @param maxSegments - the ratio.
     * @return   A settings object.
     */
    ISettings withRatio(float maxSegments);

    /**
    * The timeout for the download.
    * @return timeout.
    */
    long getTimeout();

    /**
     * Generates a settings object with the modified timeout value.
     * @param timeout - The timeout.
     * @return   A settings object.
     */
    ISettings withTimeout(long timeout);

    /**
     * Generates a settings object with the modified delay value.
     * @param delay - The delay.
     * @return   A settings object.
     */
    ISettings withDelay(long delay);

    /**
     * Generates a settings object with the modified limit value.
     * @param limit - The limit.
     * @return   A settings object.
     */
    ISettings withLimit(long limit);

    /**
     * The getters from here down carry no Javadoc, and no units are given for getMaxAge or
     * getInterval. Check the implementing class before comparing them with other long durations.
     */
    int getPreloadCount();

    long getMaxAge();

    int getRetryLimit();

    int getWindow();

    long getInterval();

    String getProfile();

    /**
     * A Bundle can hold mixed value types, so read each key with the getter that matches how it
     * was stored.
     */
    Bundle getExtras();

    /**
     * Language choices live in their own ILanguageSettings object rather than in flat getters
     * here.
     */
    ILanguageSettings getLanguageSettings();

    /**
     * Header name to value. A Map holds one value per name, so a header repeated with different
     * values cannot be expressed.
     */
    Map<String, String> getHeaders();

    /**
     * Stores the changes that are not stored yet.
     */
    void save();
}
