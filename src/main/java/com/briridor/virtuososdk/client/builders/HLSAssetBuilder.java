package com.briridor.virtuososdk.client.builders;

import android.os.Parcel;
import android.text.TextUtils;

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
 *
 */
public class HLSAssetBuilder extends AssetBuilder<HLSAssetBuilder.HLSAssetParams> {
    /**
     * HLS-only flag. It is written to the parcel after all base fields.
     */
    protected boolean keepSegments = false;
    protected ArrayList<AncillaryFile> ancillaryFiles;

    /**
     * Sets the autoDownload flag for this asset.
     *
     * @param autoDownload the autoDownload flag
     */
    public HLSAssetBuilder setAutoDownload(boolean autoDownload) {
        this.autoDownload = autoDownload;
        return this;
    }

    /**
     * Sets the id of the asset
     * @param assetId the ID of the asset
     */
    public HLSAssetBuilder setAssetId(String assetId) {
        this.assetId = assetId;
        return this;
    }

    /**
     * Sets the observer of the segment parser
     * @param segmentObserver the observer to pass to the segment parser
     */
    public HLSAssetBuilder setSegmentObserver(ISegmentedAssetFromParserObserver segmentObserver) {
        this.segmentObserver = segmentObserver;
        return this;
    }

    /**
     * Set priority of the asset
     *
     * @param priority the priority to set. Defaults to 1 if not set.
     */
    public HLSAssetBuilder setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    /**
     * Determines whether or not segments will be kept.
     *
     * @param keepSegments   Set <code>true</code> to keep segments.
     */
    public HLSAssetBuilder setKeepSegments(boolean keepSegments) {
        this.keepSegments = keepSegments;
        return this;
    }

    /**
     * Sets the URL of the HLS file.
     *
     * @param url the Url to the Hls file
     */
    public HLSAssetBuilder setUrl(URL url) {
        this.url = url;
        return this;
    }

    /**
     * Sets the encryption state for the entire asset.
     *
     * @param encrypted Set <code>true</code> to indicate that the asset is encrypted.
     *
     */
    public HLSAssetBuilder setEncrypted(boolean encrypted) {
        // Encrypted maps to drmMode 2, otherwise 0. This builder cannot set any other value.
        this.drmMode = encrypted?2:0;
        return this;
    }

    /**
     * Sets whether a refresh is forced.
     *
     * @param skipExisting the force refresh flag
     */
    public HLSAssetBuilder setForceRefresh(boolean skipExisting) {
        this.skipExisting = skipExisting;
        return this;
    }

    /**
     * Sets a list of ancillary files to download in conjunction with downloading segments for the asset.
     *
     * @param ancillaryFiles    A list of ancillary files
     */
    public HLSAssetBuilder setAncillaryFiles(List<AncillaryFile> ancillaryFiles) {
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
    public HLSAssetBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    /**
     * Sets the permission observer for the asset.
     *
     * @param permissionObserver the permission observer
     */
    public HLSAssetBuilder setPermissionObserver(IQueue.IQueuedAssetPermissionObserver permissionObserver) {
        this.permissionObserver = permissionObserver;
        return this;
    }

    /**
     * Sets a descriptive string for the asset
     *
     * @param description the description
     */
    public HLSAssetBuilder setDescription(String description) {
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
    public HLSAssetBuilder setResolutionFilter(Set<String> resolutionFilter) throws IllegalArgumentException {
        // The filter is stored before it is validated. After an IllegalArgumentException, the
        // builder still holds the rejected set.
        this.resolutionFilter = resolutionFilter;
        if (!validateResolutionFilter()) {
            throw new IllegalArgumentException("Invalid resolution in resolutionFilter. Format is <width>x<height>");
        }
        return this;
    }

    /**
     * Builds the HLS Asset parameters based on the supplied set of properties.
     *
     * @throws HLSAssetParamsException if no asset id is set
     */
    public HLSAssetParams build() {
        // TextUtils.isEmpty rejects both a null and a zero-length id.
        if (TextUtils.isEmpty(assetId)) {
            throw new HLSAssetParamsException("assetId");
        }
        // startOffset, endOffset, minDuration, maxDuration and bitrateLimit keep their base
        // defaults, since this builder has no setters for them. The ancillary list is handed on
        // without a second copy.
        return new HLSAssetParams(assetId, title, priority, resolutionFilter, url, autoDownload, keepSegments, segmentObserver,
                skipExisting, drmMode, forceRefresh, permissionObserver, description, ancillaryFiles, startOffset, endOffset, minDuration, maxDuration, bitrateLimit);
    }

    /**
     * Basic hls asset params.
     */
    public static class HLSAssetParams extends AssetParams{
        public final boolean keepSegments;

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            // keepSegments goes after every base field. The Parcel constructor reads it after
            // super(in), so any new HLS field must be appended after it on both sides.
            out.writeInt(keepSegments ? 1 : 0);
        }

        /**
         * Constructor used by the builder.
         */
        private HLSAssetParams(String assetId, String title, int priority,
                               Set<String> resolutionFilter, URL url, boolean autoDownload, boolean keepSegments,
                               ISegmentedAssetFromParserObserver segmentObserver, boolean skipExisting, int drmMode, boolean forceRefresh,
                               IQueue.IQueuedAssetPermissionObserver permissionObserver, String description,
                               ArrayList<AncillaryFile> ancillaryFiles, long startOffset, long endOffset, long minDuration, long maxDuration, int bitrate) {
            super(AssetParamsType.HLS, assetId, title, description, autoDownload, url, priority, 0, resolutionFilter, skipExisting, drmMode, segmentObserver, permissionObserver, ancillaryFiles, forceRefresh,
            startOffset, endOffset, minDuration, maxDuration, bitrate);
            this.keepSegments = keepSegments;
        }

        /**
         * Construct an hls asset params object from a parcel
         * @param in - the parcel
         */
        protected HLSAssetParams(Parcel in) {
            super(in);
            // Must come after super(in) to match the write order above.
            keepSegments = in.readInt() == 1;
        }


        /**
         * Without this CREATOR, unparceling would fall back to the base type and keepSegments
         * would be lost.
         */
        public static final Creator CREATOR = new Creator<HLSAssetParams>() {
            @Override
            public HLSAssetParams createFromParcel(Parcel in) {
                return new HLSAssetParams(in);
            }

            @Override
            public HLSAssetParams[] newArray(int size) {
                return new HLSAssetParams[size];
            }
        };

    }

    /**
     * Unchecked, so callers of build() need not declare it. The message names the value that was
     * rejected.
     */
    public static class HLSAssetParamsException extends RuntimeException {
        private HLSAssetParamsException(String name) {
            super("Invalid value provided for: " + name);
        }
    }
}
