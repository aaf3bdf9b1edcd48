package com.briridor.virtuososdk.client;

import android.os.Bundle;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Represents an asset in the Virtuoso API.
 */
public interface IAsset extends IIdentifier {
    /**
     * Finds out what permission the user has over this asset
     *
     * @return	IAssetPermission
     */
    IAssetPermission getPermission();

    /**
     * Finds out how many download attempts the asset has been through
     *
     * @return	The number of attempts
     */
    int getDownloadAttempts();

    /**
     * Finds out how long the asset is
     *
     * @return	The length of the asset
     */
    long getDuration();

    /**
     * Finds out when the asset expires
     *
     * @return	The expiry time of the asset
     */
    long getExpiryTime();

    /**
     * Finds out what the last error code of the asset was
     *
     * @return	The error code
     */
    int getErrorCode();

    /**
     * Check to see if the asset has expired
     *
     * @return	<code>true</code> if it has expired
     */
    boolean isExpired();

    /**
     * Get the path for the file on the local machine
     *
     * @return	The path as a string
     */
    String getFilePath();

    /**
     * Get the id the client gave the asset
     *
     * @return	The asset id
     */
    String getAssetId();

    /**
     * Find the priority of the asset
     *
     * @return	The priority as an int
     */
    int getPriority();

    /**
     * Find the title of the asset
     *
     * @return	The title as a string
     */
    String getTitle();

    /**
     * Find the quality of the asset
     *
     * @return	The quality as a double
     */
    double getQuality();

    /**
     * Find the current download state of the asset
     *
     * @return	The state as an int
     */
    int getState();

    /**
     * Determine when the asset was created
     *
     * @return	The time the asset was created
     */
    long getCreatedTime();

    /**
     * Determine when the asset's row was created, in seconds
     *
     * @return	The creation time
     */
    long getDownloadedBytes();

    /**
     * Find if the asset has been downloaded or not
     *
     * @return	<code>true</code> if the asset has been downloaded
     */
    boolean isDownloaded();

    /**
     * Find the download speed for the asset
     *
     * @return	The download speed
     */
    double getSpeed();

    /**
     * Find how much of this asset has been downloaded so far
     *
     * @return	The downloaded byte count
     */
    long getSize();

    /**
     * Find the file size of the asset
     *
     * @return	The file size
     */
    long getFileSize();

    /**
     * Set the file size of the asset
     *
     * @param filesize	The file size
     */
    void setFileSize(long filesize);

    /**
     * Determine the meta data of an asset
     *
     * @return	The additional information in a Bundle
     */
    Bundle getExtras();

    /**
     * Get the tag of the asset
     *
     * @return	The tag as a string
     */
    String getTag();

    /**
     * Gets the retry count for the asset
     *
     * @return	The retry count as an int
     */
    int getRetryCount();

    /**
     * Find the time the asset was last modified
     *
     * @return	The time of the last update
     */
    long getLastUpdated();

    /**
     * Sets the expiry date of the asset
     *
     * @param time    The expiry time
     */
    void setExpiry(long time);

    /**
     * Sets the deadline for the asset download
     *
     * @param time  The deadline time
     */
    void setDeadline(long time);

    /**
     * Returns the URL for this asset
     *
     * @return URL object
     */
    URL getUrl() throws MalformedURLException;

    /**
     * Checks if asset is paused
     *
     * @return <code>true</code> if it is paused
     */
    boolean isPaused();

    /**
     * Check percentage completed
     * @return <code>double</code> percentage completed
     */
    double getProgress();

    /**
     * Returns the score value for this asset.
     *
     * @return the score
     */
    double getScore();

    /**
     * Set playback position of the asset.
     *
     * @param 	playbackPosition The playback position
     */
    void setPlaybackPosition(long playbackPosition);

    /**
     * Returns the playback position.
     *
     * @return long 	The playback position
     */
    long getWatchedTime();

    /**
     * Returns the time the download completed.
     *
     * @return long 	The completion time; 0 or less while the download is not complete
     */
    long getCompleteTime();
}
