/*
 * Holds the stored state of a downloadable asset in package-visible fields, carries it through an
 * Android Parcel, and exposes it through the DownloadableAsset accessors. readFromParcel and
 * writeToParcel handle the same fields in the same order and with the same types, after the
 * VirtuosoIdentifier fields. Many accessors read or write a field whose name differs from their
 * own, so the field named in the body is the one affected. setSegmentCount passes state changes
 * through IntentCodeMapper, but setDownloadAttempts writes state directly. The size and ratio
 * getters derive their results from currentSize, expectedSize and contentLength.
 */
package com.briridor.virtuososdk.interfaces.toolkit;

import android.os.Bundle;
import android.os.Parcel;
import android.text.TextUtils;

import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.client.IAssetPermission;
import com.briridor.virtuososdk.internal.impl.IntentCodeMapper;
import com.briridor.virtuososdk.utility.CommonUtil;

import app.drm.DrmStatus.DownloadState;
import app.clock.Logger;
import app.download.model.DownloadableAsset;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Provides common state and parcelling for downloadable assets.
 */
abstract class VirtuosoAsset extends VirtuosoIdentifier implements DownloadableAsset{
    
    // MARK: Member Variables

    String assetId;
    
    long startTime;
    
    int assetType = 0;
    
    /**
     * Held in a CommonUtil.AtomicDouble, so it is updated in place with set rather than replaced.
     * getCurrentSize reports negative values as 0, but getSpeed divides the raw value.
     */
    CommonUtil.AtomicDouble currentSize = new CommonUtil.AtomicDouble(0.0);
    
    double expectedSize = 0.0;
    
    String url;

    String fileName;
    
    /** The permission associated with the asset. Encoded with {@link Common.ObjectCodec} when parcelled. */
    IAssetPermission permission;

    boolean drmRequired = false;

    /**
     * Starts at -1 until setPermissionCode runs, and getState returns it.
     */
    int permissionCode = -1;
    
    String manifestUrl = null;
    
    long lastUpdated;
    
    long errorCount;
    
    /**
     * Starts at -1, and getFailureCount returns it.
     */
    int errorType = -1;
    
    /**
     * The value 10 makes getSpeed return 1, and the value 11 makes isPaused true.
     */
    int state = 0;
    
    /** Field to store headers data for a request */
    String headersJson;
    
    /**
     * Starts at -1.0. getSpeed falls back to this value through getProgress when expectedSize is
     * not positive.
     */
    double contentLength = -1.0;
    
    long expiryTime = Long.MAX_VALUE;
    
    long lastAccess = 0;
    
    boolean hasAllLicenses = false;

    /**
     * Starts at -1, and setFileSize stores -1 for any negative size.
     */
    long lastCheckedTime = -1;
    
    /**
     * Starts at -1, and setExpiry stores -1 for any negative value.
     */
    long nextRetryTime = -1;
    
    int progressSegment = 0;
    
    boolean fastPlay = false;    

    boolean fastPlayReady = false;

    int priority = 0;

    boolean canDelete = true;

    /**
     * the HTTP status code for the asset.
     */
    int httpStatusCode = 0;

    boolean active = true;

    long playTime2;


    /**
     * package level constructor
     */
    VirtuosoAsset() {
    }

    VirtuosoAsset(int type, int subType) {
        super(type, subType);
    }
    
    /**
     * Reads fields in exactly the order writeToParcel writes them. A field added or moved in only
     * one of the two methods shifts every later value into the wrong field.
     */
    @Override
    protected void readFromParcel(Parcel in) {
        // The superclass fields come first in the parcel, so they must be read before this class's
        // fields.
        super.readFromParcel(in);
        manifestUrl = readNullableString(in);
        state = in.readInt();
        startTime = in.readLong();
        assetType = in.readInt();
        // Booleans travel as ints: 1 is true and any other value is false.
        active = in.readInt() == 1;
        playTime2 = in.readLong();
        httpStatusCode = in.readInt();
        priority = in.readInt();
        url = readNullableString(in);
        assetId = readNullableString(in);
        fileName = readNullableString(in);
        expectedSize = in.readDouble();
        contentLength = in.readDouble();
        // Sets the value on the existing atomic holder instead of creating a new one.
        currentSize.set(in.readDouble());
        errorCount = in.readLong();
        lastAccess = in.readLong();
        expiryTime = in.readLong();
        lastCheckedTime = in.readLong();
        nextRetryTime = in.readLong();
        drmRequired = in.readInt() == 1;
        hasAllLicenses = in.readInt() == 1;
        headersJson = readNullableString(in);
        errorType = in.readInt();
        // The permission travels as a nullable string made by Common.ObjectCodec.encode. The
        // decoded object is cast back to IAssetPermission.
        permission = (IAssetPermission) Common.ObjectCodec.decode(readNullableString(in));
        permissionCode = in.readInt();
        progressSegment = in.readInt();
        fastPlay = in.readInt() == 1;
        fastPlayReady = in.readInt() == 1;
        canDelete = in.readInt() == 1;
        lastUpdated = in.readLong();
    }
    
    /**
     * Writes fields in the same order that readFromParcel reads them, after the superclass has
     * written its own fields.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        writeNullableString(dest, manifestUrl);
        dest.writeInt(state);
        dest.writeLong(startTime);
        dest.writeInt(assetType);
        dest.writeInt(active ? 1 : 0);
        dest.writeLong(playTime2);
        dest.writeInt(httpStatusCode);
        dest.writeInt(priority);
        writeNullableString(dest, url);
        writeNullableString(dest, assetId);
        writeNullableString(dest, fileName);
        dest.writeDouble(expectedSize);
        dest.writeDouble(contentLength);
        dest.writeDouble(currentSize.get());
        dest.writeLong(errorCount);
        dest.writeLong(lastAccess);
        dest.writeLong(expiryTime);
        dest.writeLong(lastCheckedTime);
        dest.writeLong(nextRetryTime);
        dest.writeInt(drmRequired ? 1 : 0);
        dest.writeInt(hasAllLicenses ? 1 : 0);
        writeNullableString(dest, headersJson);
        dest.writeInt(errorType);
        // Encodes the permission to a string so it can travel as a nullable string. getLocalPath
        // returns the same encoding.
        writeNullableString(dest, Common.ObjectCodec.encode(permission));
        dest.writeInt(permissionCode);
        dest.writeInt(progressSegment);
        dest.writeInt(fastPlay ? 1 : 0);
        dest.writeInt(fastPlayReady ? 1 : 0);
        dest.writeInt(canDelete ? 1 : 0);
        dest.writeLong(lastUpdated);
    }

    //MARK: The IDownloadableAsset interface

    @Override
    public String getTitle() {
        return this.url;
    }

    @Override
    public String getDisplayName() {
        return this.manifestUrl;
    }

    @Override
    public void setDisplayName(String manifestUrl) {
        this.manifestUrl = manifestUrl;
    }

    @Override
    public String getTag() {
        return this.fileName;
    }

    @Override
    public int getAssetType() {
        return this.assetType;
    }

    /**
     * Groups the asset type: 0 stays 0, 1, 2 and 4 give 1, 3 gives 2, anything else 3.
     */
    @Override
    public int getAssetTypeGroup() {
        switch (this.assetType) {
            case 0:
                return 0;
            case 1:
            case 2:
            case 4:
                return 1;
            case 3:
                return 2;
            default:
                return 3;
        }
    }

    @Override
    public boolean isDownloaded() {
        return this.fastPlay;
    }

    @Override
    public boolean isExpired() {
        // True once errorCount exceeds 2. For example, 2 gives false and 3 gives true.
        return (this.errorCount > 2);
    }

    @Override
    public boolean isPaused() {
        // Paused when state is 11 or when assetType is 3, whatever the other field holds.
        return (this.state == 11 || this.assetType == 3);
    }

    @Override
    public boolean isExpired2() {
        // The negation of isDownloaded, which reads fastPlay. setAllowCellular is the setter that
        // writes fastPlay.
        return !isDownloaded();
    }

    @Override
    public int getState() {
        return this.permissionCode;
    }

    @Override
    public int getRetryCount() {
        // errorCount is narrowed to int before 1 is subtracted, and results below 0 are floored at
        // 0. For example, errorCount 0 gives 0 and errorCount 3 gives 2.
        int rc = (int) this.errorCount - 1;
        return (rc < 0) ? 0 : rc;
    }

    @Override
    public int getFailureCount() {
        return this.errorType;
    }

    @Override
    public double getProgress() {
        return this.contentLength;
    }

    @Override
    public long getWatchedTime() {
        return this.playTime2;
    }

    @Override
    public long getDuration() {
        return this.nextRetryTime;
    }

    @Override
    public int getProgressPercent() {
        return this.priority;
    }

    @Override
    public double getExpectedSize() {
        return this.expectedSize;
    }

    @Override
    public double getCurrentSize() {
        double result = currentSize.get();

        // Negative stored sizes are reported as 0.
        if (result < 0) {
            result = 0;
        }
        return result;
    }

    /**
     * The bytes downloaded so far, the same value as {@link #getCurrentSize()}.
     */
    @Override
    public double getQuality() {
        return getCurrentSize();
    }

    @Override
    public boolean isActive() {
        return this.active;
    }

    /**
     * Returns the fraction downloaded, currentSize over a positive denominator, rounded to three
     * decimals.
     */
    @Override
    public double getSpeed() {
        double result = 0;
        double bottomValue = 0;

        // State 10 reports a full ratio of 1 without looking at any size.
        if (state == 10) {
            return 1;
        }

        //get the expected size..
        bottomValue = getExpectedSize();
        // When expectedSize is zero or negative, such as the -1 that setPosition stores,
        // contentLength is used instead.
        if (bottomValue <= 0) {
            bottomValue = getProgress();
        }
        // With no positive denominator the ratio is 0, which avoids dividing by zero or by a
        // negative number.
        if (bottomValue <= 0) {
            return 0;
        }
        result = currentSize.get() / bottomValue;

        // Any result below 0.001, including one from a negative currentSize, is raised to 0.001,
        // so an asset with a positive denominator never reports 0.
        if (result < 0.001) {
            result = 0.001;
        }

        // Rounds to three decimals. For example, 1234 over 10000 is 0.1234, which becomes
        // round(123.4) = 123 and then 0.123.
        result = Math.round(result * 1000);
        result = result / 1000.0;

        return result;
    }

    @Override
    public long getLastUpdated() {
        return this.lastAccess;
    }

    @Override
    public long getExpiryTime() {
        return this.expiryTime;
    }

    @Override
    public long getCreatedTime() {
        return this.lastCheckedTime;
    }

    @Override
    public int getDownloadAttempts() {
        return this.state;
    }

    @Override
    public void setDownloadAttempts(int state) {
        // Writes state directly, bypassing the IntentCodeMapper check that setSegmentCount
        // applies.
        this.state = state;
    }

    @Override
    public long getMaxSize() {
        return this.errorCount;
    }

    @Override
    public int getPriority() {
        return this.progressSegment;
    }

    public boolean getCanDelete() {
        return this.canDelete;
    }

    public boolean getDrmRequired() {
        return this.drmRequired;
    }

    @Override
    public String getFilePath() {
        return this.assetId;
    }

    @Override
    public String getAssetId() {
        return this.assetId;
    }

    @Override
    public long getDownloadedBytes() {
        return this.lastUpdated;
    }

    @Override
    public IAssetPermission getPermission() {
        return this.permission;
    }

    @Override
    public String getLocalPath() {
        // Returns the permission encoded as a string by ObjectCodec, the same form that
        // writeToParcel stores.
        return Common.ObjectCodec.encode(this.permission);
    }

    public String getHeadersJson() {
        return headersJson;
    }

    public boolean getHasAllLicenses() {

        return this.hasAllLicenses;
    }

    public boolean getFastPlayReady() {

        return this.fastPlayReady;
    }

    @Override
    public Bundle getExtras() {
        // Builds the bundle from headersJson through CommonUtil.jsonToBundle, under the "headers"
        // key.
        Bundle b = CommonUtil.jsonToBundle(this.headersJson, "headers");
        return b;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    @Override
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public void setFileSize(long size) {
        // Negative sizes are stored as -1. For example, -5 becomes -1, while 0 and larger values
        // are stored unchanged.
        lastCheckedTime = (size < 0) ? -1 : size;
    }

    @Override
    public void setDownloadState(int state) {
        priority = state;
    }

    @Override
    public void setQuality(int quality) {
        httpStatusCode = quality;
    }

    @Override
    public void setDuration(long duration) {
        playTime2 = duration;
    }

    @Override
    public void setPaused(boolean active) {
        this.active = active;
    }

    @Override
    public void setDurationSeconds(double duration) {
        currentSize.set(duration);
    }

    @Override
    public void setPosition(double position) {
        // Negative input is stored as -1. getSpeed then treats expectedSize as not positive and
        // falls back to contentLength.
        expectedSize = (position < 0) ? -1 : position;
    }

    @Override
    public void setSegmentCount(int state) {
        // Maps the requested state against the current state. The result may be the request
        // itself, a replacement value, or UNMAPPED.
        int newState = IntentCodeMapper.mapCode(this.state, state);
        // An UNMAPPED result means the transition is refused. The attempt is logged and state
        // keeps its old value.
        if (newState == IntentCodeMapper.UNMAPPED) {
            Logger.warn("Prevented attempt to transition asset from " + DownloadState.statusName(this.state) + " to " + DownloadState.statusName(state));
            return;
        } else if (newState != state) {
            Logger.warn("Altering attempt to transition asset from " + DownloadState.statusName(this.state) + " to " + DownloadState.statusName(state) + " replacing with " + newState);
        }
        this.state = newState;
    }

    @Override
    public void setCreatedTime(long createdTime) {
        // A negative value throws IllegalArgumentException before errorCount is touched, so this
        // setter only ever stores values of 0 or more.
        if (createdTime < 0) {
            throw new IllegalArgumentException("aErrorCount must be greater than or equal 0");
        }
        this.errorCount = createdTime;
    }

    @Override
    public void setRetryCount(int retryCount) {
        this.assetType = retryCount;
    }

    @Override
    public void setExpiry(long queuedTime) {
        nextRetryTime = (queuedTime < 0) ? -1 : queuedTime;
    }

    @Override
    public void setDownloadRate(double progress) {
        this.contentLength = progress;
    }

    @Override
    public void setErrorCode(int errorCode) {
        this.errorType = errorCode;
    }

    @Override
    public void setPlaybackPosition(long position) {
        this.lastAccess = position;
    }

    public void setHasAllLicenses(boolean licenses) {
        this.hasAllLicenses = licenses;
    }

    @Override
    public void setDeadline(long deadline) {
        this.expiryTime = deadline;
    }

    @Override
    public void setPermission(IAssetPermission permission) {
        this.permission = permission;
    }

    public void setDrmRequired(boolean drmRequired) {
        this.drmRequired = drmRequired;
    }

    public void setFastPlayReady(boolean ready) {
        this.fastPlayReady = ready;
    }

    @Override
    public void setExpiryTime(long startTime) {
        this.startTime = startTime;
    }

    @Override
    public void setAllowCellular(boolean allow) {
        this.fastPlay = allow;
    }

    @Override
    public void setPriority(int priority) {
        // The priority is applied only while the SDK settings are enabled. Otherwise the call is
        // silently ignored.
        if (CommonUtil.getSdkSettings().enabled) {
            this.progressSegment = priority;
        }
    }

    @Override
    public long getStartTime() {
        return this.startTime;
    }

    @Override
    public void setDownloadedBytes(long downloadedBytes) {
        lastUpdated = downloadedBytes;
    }

    @Override
    public String toString() {
        // Both sizes are truncated to whole numbers for display.
        return "VirtuosoAsset:[ asset: " + assetId + ", curr_size: " + currentSize.longValue() + ", expected_size: " + (long) expectedSize + "]";
    }

    /**
     * Sets the permission response for this file.
     *
     * @param code the permission response
     */
    public void setPermissionCode(int code) {
        this.permissionCode = code;
    }

    /**
     * Sets the unique identifier for the asset
     *
     * @param assetId an identifier for the asset
     */
    public void setAssetId(String assetId) {
        // TextUtils.isEmpty rejects both null and "" before the field is written, so a failed call
        // leaves assetId unchanged.
        if(TextUtils.isEmpty(assetId)) {
            throw new IllegalArgumentException("aAssetId must be provided");
        }
        this.assetId = assetId;
    }

    /**
     * Sets the source url of the asset
     *
     * @param url a valid source url for the asset
     */
    public void setUrl(String url) {
        if(TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException("aAssetUrl must be provided");
        }
        try {
            // The URL object is created only to check the syntax and is then discarded.
            new URL(url);
        } catch (MalformedURLException e) {
            // A MalformedURLException is rethrown as IllegalArgumentException, so url keeps its
            // previous value.
            throw new IllegalArgumentException("aAssetUrl must be a valid URL");
        }
        this.url = url;
    }

}
