package com.briridor.virtuososdk.client;

import android.content.Context;

import java.util.List;

/**
 * Represents a segmented asset in the Virtuoso API.
 */
public interface ISegmentedAsset extends IAsset {
    /**
     * Finds if the segmented asset represents a live stream or not
     *
     * @return	<code>true</code> if this is a live stream
     */
    boolean isLive();

    /**
     * Gets the score for the segmented asset
     *
     * @return	The score as a double
     */
    @Override
    double getScore();

    /**
     * Gets a list of all segments that make up the segmented asset
     *
     * @param  context  the application context
     *
     * @return	The segment list as a List<ISegment>
     */
    List<ISegment> getSegments(Context context);

    /**
     * Gets a list of ancillary files of the segmented asset
     *
     * @param  context  the application context
     *
     * @return	The file list as a List<AncillaryFile>
     */
	List<AncillaryFile> getAncillaryFiles(Context context);

    /**
     * Gets the start time offset
     *
     * @return	The start offset
     */
    long getStartOffset();

    /**
     * Gets the end time offset
     *
     * @return	The end offset
     */
    long getEndOffset();

    /**
     * Gets the size of segments
     *
     * @return	The segment size
     */
    long getSegmentSize();

    /**
     * Gets the base url for this asset
     *
     * @return	The url for this asset
     */
    String getBaseUrl();

    /**
     * Gets the url for the key
     *
     * @return	The url for the key
     */
    String getKeyUrl();

    /**
     * Gets the url for the content manifest
     *
     * @return	The url for the content manifest
     */
    String getManifestUrl();

    /**
     * Gets the maximum bitrate
     *
     * @return	The bitrate
     */
    int getMaxBitrate();

    /**
     * Gets the minimum bitrate
     *
     * @return	The bitrate
     */
    int getMinBitrate();

    /**
     * Gets the total duration
     *
     * @return	The total duration
     */
    long getTotalDuration();

    /**
     * Gets the number of variants
     *
     * @return	A number
     */
    int getVariantCount();

    /**
     * Get the number of segments that comprise this asset
     *
     * @return	The total number of segments as an int
     */
    int getSegmentCount();

    /** Determines if the asset is ready for download
     * @param context app context
     * @return <code>true</code> if the asset is ready
     */
    boolean isDownloadable(Context context);

    /** Is asset ready
     * @return <code>true</code> if the asset is ready
     */
    boolean isReady();
}
