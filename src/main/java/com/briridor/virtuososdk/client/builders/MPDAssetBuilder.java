package com.briridor.virtuososdk.client.builders;

import android.os.Parcel;

import com.briridor.virtuososdk.client.AncillaryFile;
import com.briridor.virtuososdk.client.IQueue;
import com.briridor.virtuososdk.client.ISegmentedAssetFromParserObserver;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Builds asset param objects
 *
 */
public class MPDAssetBuilder extends AssetBuilder{
    /**
     * Defaults to 1 and is handed to the MPDAssetParams constructor by build().
     */
    private int periodIndex = 1;
    private ArrayList<AncillaryFile> ancillaryFiles;

    /**
     * Sets the autoDownload flag for this asset.
     *
     * @param autoDownload the autoDownload flag
     */
    public MPDAssetBuilder setAutoDownload(boolean autoDownload) {
        this.autoDownload = autoDownload;
        return this;
    }

    /**
     * Sets the id of the asset
     * @param assetId the ID of the asset
     */
    public MPDAssetBuilder setAssetId(String assetId) {
        this.assetId = assetId;
        return this;
    }

    /**
     * Sets the observer of the segment parser
     * @param segmentObserver the observer to pass to the segment parser
     */
    public MPDAssetBuilder setSegmentObserver(ISegmentedAssetFromParserObserver segmentObserver) {
        this.segmentObserver = segmentObserver;
        return this;
    }

    /**
     * Sets the period index.
     * @param periodIndex the period index. Defaults to 1 if not set.
     */
    public MPDAssetBuilder setPeriodIndex(int periodIndex) {
        this.periodIndex = periodIndex;
        return this;
    }

    /**
     * Set priority of the asset
     *
     * @param priority the priority to set. Defaults to 1 if not set.
     */
    public MPDAssetBuilder setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    /**
     * Sets the URL of the mpeg-dash manifest file
     *
     * @param url the URL to the manifest file
     */
    public MPDAssetBuilder setUrl(URL url) {
        this.url = url;
        return this;
    }

    /**
     * Sets the encryption state for the entire asset.
     *
     * @param encrypted Set <code>true</code> to indicate that the asset is encrypted.
     *
     */
    public MPDAssetBuilder setEncrypted(boolean encrypted) {
        // Encrypted maps to drmMode 2, otherwise 0. This builder cannot set any other value.
        this.drmMode = encrypted?2:0;
        return this;
    }

    /**
     * Sets whether a refresh is forced.
     *
     * @param skipExisting the force refresh flag
     */
    public MPDAssetBuilder setForceRefresh(boolean skipExisting) {
        this.skipExisting = skipExisting;
        return this;
    }

    /**
     * Sets a list of ancillary files to download in conjunction with downloading segments for the asset.
     *
     * @param ancillaryFiles    A list of ancillary files
     */
    public MPDAssetBuilder setAncillaryFiles(List<AncillaryFile> ancillaryFiles) {
        // Copies the list, so later changes to the caller's list do not reach the builder. A null
        // list throws NullPointerException from the ArrayList constructor.
        this.ancillaryFiles = new ArrayList<AncillaryFile>(ancillaryFiles);
        return this;
    }

    /**
     * Sets the title for the asset
     *
     * @param title the title
     */
    public MPDAssetBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    /**
     * Sets the permission observer for the asset.
     *
     * @param permissionObserver the permission observer
     */
    public MPDAssetBuilder setPermissionObserver(IQueue.IQueuedAssetPermissionObserver permissionObserver) {
        this.permissionObserver = permissionObserver;
        return this;
    }

    /**
     * Sets a descriptive string for the asset
     *
     * @param description the description
     */
    public MPDAssetBuilder setDescription(String description) {
        this.description = description;
        return this;
    }

    /**
     * Ensures only a subset of resolutions are downloaded.
     *
     * @param resolutionFilter  Format is <width>x<height>
     *
     * @throws IllegalArgumentException If the format of the input strings is invalid
     */
    public MPDAssetBuilder setResolutionFilter(Set<String> resolutionFilter) throws IllegalArgumentException {
        // The filter is stored before it is validated. After an IllegalArgumentException, the
        // builder still holds the rejected set.
        this.resolutionFilter = resolutionFilter;
        if (!validateResolutionFilter()) {
            throw new IllegalArgumentException("Invalid resolution in resolutionFilter. Format is <width>x<height>");
        }
        return this;
    }

    /**
     * Builds the MPD Asset parameters based on the supplied set of properties.
     *
     * @return MPDAssetParams
     */
    public MPDAssetParams build() {
        // Unlike the HLS builder, this performs no assetId check, so a null or empty id reaches
        // the params as is. startOffset, endOffset, minDuration, maxDuration and bitrateLimit keep
        // their base defaults because there are no setters for them.
        return new MPDAssetParams(assetId, title, priority, periodIndex, resolutionFilter, autoDownload, url, skipExisting,
                drmMode, forceRefresh, segmentObserver, permissionObserver, description, ancillaryFiles, startOffset, endOffset, minDuration, maxDuration, bitrateLimit);
    }

    /**
     * Basic MPD asset params.
     */
    public static class MPDAssetParams extends AssetParams {

        /**
         * Adds nothing to the base layout. An MPD-only field must be written here after super and
         * read at the same point in the Parcel constructor.
         */
        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
        }

        /**
         * Constructor used by the builder.
         */
        private MPDAssetParams(String assetId, String title, int priority, int periodIndex,
                               Set<String> resolutionFilter, boolean autoDownload, URL url,
                               boolean skipExisting, int drmMode, boolean forceRefresh,
                               ISegmentedAssetFromParserObserver segmentObserver,
                               IQueue.IQueuedAssetPermissionObserver permissionObserver, String description,
                               ArrayList<AncillaryFile> ancillaryFiles,
                               long startOffset, long endOffset, long minDuration, long maxDuration, int bitrate) {
            super(AssetParamsType.MPDASH, assetId, title, description, autoDownload, url, priority, periodIndex, resolutionFilter, skipExisting,
                    drmMode, segmentObserver, permissionObserver, ancillaryFiles, forceRefresh, startOffset, endOffset, minDuration, maxDuration, bitrate);
        }

        /**
         * Construct an mpd asset params object from a parcel
         * @param in - the parcel
         */
        protected MPDAssetParams(Parcel in) {
            // Reads only the base fields, which matches writeToParcel above.
            super(in);
        }

        /**
         * Lets unparceling restore an MPDAssetParams rather than the base AssetParams type.
         */
        public static final Creator CREATOR = new Creator<MPDAssetParams>() {
            @Override
            public MPDAssetParams createFromParcel(Parcel in) {
                return new MPDAssetParams(in);
            }

            @Override
            public MPDAssetParams[] newArray(int size) {
                return new MPDAssetParams[size];
            }
        };

    }
}
