package com.briridor.virtuososdk.client.builders;

import android.os.Parcel;
import android.os.Parcelable;

import com.briridor.virtuososdk.client.AncillaryFile;
import com.briridor.virtuososdk.client.IQueue;
import com.briridor.virtuososdk.client.ISegmentedAssetFromParserObserver;
import com.briridor.virtuososdk.utility.CommonUtil;

import app.clock.Logger;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This sets up the parameters used when building assets to send to the
 * {@link com.briridor.virtuososdk.client.IAssetManager}.
 *
 */
public class AssetParams implements Parcelable {
    final AssetBuilder.AssetParamsType assetType;
    final String assetId;
    public final String title;
    final String description;
    final boolean autoDownload;
    final URL url;
    final int priority;
    final Set<String> resolutionFilter;
    final boolean forceRefresh;
    public final ISegmentedAssetFromParserObserver segmentObserver;
    public final IQueue.IQueuedAssetPermissionObserver permissionObserver;
    public final ArrayList<AncillaryFile> ancillaryFiles;
    final boolean skipExisting;
    final int drmMode;
    final int maxResolution;
    /**
     * Not final and not set by the builder constructor. It is written to and read from the parcel
     * like the other fields.
     */
    public String contentKey;
    final long startOffset;
    final long endOffset;
    final long minDuration;
    final long maxDuration;
    final int bitrate;

    /**
     * Constructor for use by the asset builder classes in this package
     */
    protected AssetParams(AssetBuilder.AssetParamsType assetType, String assetId, String title, String description,
                          boolean autoDownload, URL url, int drmMode, int priority,
                          Set<String> resolutionFilter, boolean forceRefresh, int maxResolution,
                          ISegmentedAssetFromParserObserver segmentObserver,
                          IQueue.IQueuedAssetPermissionObserver permissionObserver,
                          ArrayList<AncillaryFile> ancillaryFiles,
                          boolean skipExisting, long startOffset, long endOffset, long minDuration, long maxDuration, int bitrate) {
        // Stored as passed, so the ancillary files list and the resolution filter set are shared
        // with the caller, not copied.
        this.assetType = assetType;
        this.assetId = assetId;
        this.title = title;
        this.description = description;
        this.autoDownload = autoDownload;
        this.url = url;
        this.drmMode = drmMode;
        this.priority = priority;
        this.resolutionFilter = resolutionFilter;
        this.forceRefresh = forceRefresh;
        this.segmentObserver = segmentObserver;
        this.permissionObserver = permissionObserver;
        this.ancillaryFiles = ancillaryFiles;
        this.skipExisting = skipExisting;


        // The value is only kept when the SDK settings enable it
        if (CommonUtil.getSdkSettings().drmEnabled)
            this.maxResolution = maxResolution;
        else
            this.maxResolution = 0;

        this.startOffset = startOffset;
        this.endOffset = endOffset;
        this.minDuration = minDuration;
        this.maxDuration = maxDuration;
        this.bitrate = bitrate;
    }

    /** maximum duration
     * @return maximum duration
     */
    public long getMaxDuration() {
        return maxDuration;
    }

    /** priority of asset
     * @return priority
     */
    public int getPriority() {
        return priority;
    }

    /** Drm mode of asset
     * @return drm mode of asset.
     */
    public int getDrmMode() {
        return drmMode;
    }

    /** start offset
     * @return start offset
     */
    public long getStartOffset() {
        return startOffset;
    }

    /** end offset
     * @return end offset
     */
    public long getEndOffset() {
        return endOffset;
    }

    /** url of asset
     * @return url of asset
     */
    public URL getUrl() {
        return url;
    }

    /** Bitrate limit for downloads.
     * @return bitrate limit for downloads.
     */
    public int getBitrate() {
        return bitrate;
    }

    /** description of the asset
     * @return description of the asset
     */
    public String getDescription() {
        return description;
    }

    /** set of allowed resolutions for downloads.
     * @return set of allowed resolutions for downloads.
     */
    public Set<String> getResolutionFilter() {
        return resolutionFilter;
    }

    /** If we will skip existing assets.
     * @return If we will skip existing assets.
     */
    public boolean isSkipExisting() {
        return skipExisting;
    }

    /**
     *  If a refresh is forced.
     * @return If a refresh is forced.
     */
    public boolean isForceRefresh() {
        return forceRefresh;
    }

    /** If autodownload is enabled for the asset.
     * @return If autodownload is enabled for the asset.
     */
    public boolean isAutoDownload() {
        return autoDownload;
    }

    /** Maximum resolution for downloads
     * @return  Maximum resolution for downloads
     */
    public int getMaxResolution() {
        return maxResolution;
    }

    /**The type of asset builder.
     * @return The type of asset builder.
     */
    public AssetBuilder.AssetParamsType getAssetType() {
        return assetType;
    }

    /** id of asset
     * @return id of asset
     */
    public String getAssetId() {
        return assetId;
    }

    /** minimum duration
     * @return minimum duration
     */
    public long getMinDuration() {
        return minDuration;
    }

    /**
     * No file descriptors are written, so the flags are 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here must match the read order in the Parcel constructor field for field.
     * Title, the two observers and the ancillary files are not written at all.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(assetId);
        out.writeString(description);
        // A null URL is written as a null string, and the reader turns that back into null.
        out.writeString(url != null ? url.toString() : null);
        out.writeInt(drmMode);
        out.writeInt(priority);
        // Booleans travel as 1 or 0, and the reader treats only 1 as true.
        out.writeInt(forceRefresh ? 1 : 0);
        out.writeInt(autoDownload ? 1 : 0);
        // The enum travels by ordinal, so its constant order is part of the parcel format.
        out.writeInt(assetType.ordinal());
        out.writeString(contentKey);
        out.writeInt(skipExisting ? 1 : 0);
        out.writeInt(maxResolution);
        out.writeLong(startOffset);
        out.writeLong(endOffset);
        out.writeLong(minDuration);
        out.writeLong(maxDuration);
        out.writeInt(bitrate);
        // A null or empty filter is written as an empty list. The reader turns that into null, so
        // an empty set comes back as null.
        List<String> stringList = new ArrayList<String>();
        if ( resolutionFilter != null && resolutionFilter.size() > 0) {
            stringList.addAll(resolutionFilter);
        }
        out.writeStringList(stringList);
    }

    /**
     * Construct an asset params object from a parcel
     * @param in - the parcel
     */
    protected AssetParams(Parcel in) {
        // Reads in exactly the order writeToParcel writes. A field added on one side must be added
        // at the same position on the other.
        assetId = in.readString();
        description = in.readString();
        URL tmpUrl;
        // A string that is not a valid URL is logged and becomes a null url, so restoring does not
        // fail.
        try {
            String tmpStr = in.readString();
            if (null != tmpStr) {
                tmpUrl = new URL(tmpStr);
            } else {
                tmpUrl = null;
            }
        } catch (MalformedURLException e) {
            Logger.error("Malformed url in asset params");
            tmpUrl = null;
        }
        url = tmpUrl;
        drmMode = in.readInt();
        priority = in.readInt();
        forceRefresh = in.readInt() == 1;
        autoDownload = in.readInt() == 1;
        int tmp = in.readInt();
        // An ordinal outside the enum's range throws ArrayIndexOutOfBoundsException.
        assetType = AssetBuilder.AssetParamsType.values()[tmp];
        contentKey = in.readString();

        // Observers and ancillary files are not in the parcel, so a restored object always has
        // these as null.
        this.title = null;
        this.segmentObserver = null;
        this.permissionObserver = null;
        this.ancillaryFiles = null;
        skipExisting = in.readInt() == 1;
        // Taken as written. The SDK drm setting is checked only in the builder-side constructor.
        maxResolution = in.readInt();
        startOffset = in.readLong();
        endOffset = in.readLong();
        minDuration = in.readLong();
        maxDuration = in.readLong();
        bitrate = in.readInt();
        List<String> stringList = new ArrayList<String>();
        in.readStringList(stringList);
        // An empty list restores as a null filter, which matches how null and empty filters are
        // written.
        if (stringList.size() > 0) {
            resolutionFilter = new HashSet<String>();
            resolutionFilter.addAll(stringList);
        } else {
            resolutionFilter = null;
        }
    }

    /**
     * Recreates the base type only. Subclasses declare their own CREATOR so that their extra
     * fields are read.
     */
    public static final Creator CREATOR = new Creator<AssetParams>() {
        @Override
        public AssetParams createFromParcel(Parcel in) {
            return new AssetParams(in);
        }

        @Override
        public AssetParams[] newArray(int size) {
            return new AssetParams[size];
        }
    };
}
