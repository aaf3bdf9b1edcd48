package app.download.model;

import android.content.ContentValues;

import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IAssetPermission;

/**
 * Implementations must satisfy both IAsset and AssetIdentity in addition to these accessors and
 * setters.
 */
public interface DownloadableAsset extends IAsset, AssetIdentity {
    long getDownloadedBytes();

    String getLocalPath();

    boolean isComplete();

    boolean isExpired2();

    String getDisplayName();

    int getRetryCount2();

    int getFailureCount();

    void setRetryCount(int retryCount);

    /**
     * This is the only method here that returns ContentValues. All the setters take primitives or
     * objects directly.
     */
    ContentValues toContentValues();

    void setRequiresCellularData(boolean requiresCellularData);

    void setDownloadAttempts(int downloadAttempts);

    void setDownloadRate(double downloadRate);

    void setPlayable(boolean playable);

    void setFileName(String fileName);

    void setQuality(int quality);

    void setPriority(int priority);

    void setSegmentCount(int segmentCount);

    void setTotalSize(long totalSize);

    void setDownloadState(int downloadState);

    void setPosition(double position);

    void setDurationSeconds(double durationSeconds);

    void setErrorCode(int errorCode);

    void setCreatedTime(long createdTime);

    void setExpiryTime(long expiryTime);

    void setPermission(IAssetPermission permission);

    @Override
    int getDownloadAttempts();

    int getProgressPercent();

    void setDisplayName(String displayName);

    int getAssetType();

    int getAssetTypeGroup();

    double getExpectedSize();

    double getCurrentSize();

    boolean isActive();

    long getMaxSize();

    void setDuration(long duration);

    void setPaused(boolean paused);

    void setAllowCellular(boolean allowCellular);

    long getStartTime();

    void setDownloadedBytes(long downloadedBytes);

    void setPending(boolean pending);

    /** The expiry after download ("ead"), held as the asset's duration. */
    default long getExpiryAfterDownload() {
        return getDuration();
    }

    /** The expiry after play ("eap"), held as the asset's created time. */
    default long getExpiryAfterPlay() {
        return getCreatedTime();
    }

    /** The end of the availability window ("endWindow"), held as the expiry time. */
    default long getEndWindow() {
        return getExpiryTime();
    }

    /** When the download completed ("completeTime"). */
    default long getCompletionTime() {
        return getCompleteTime();
    }

    /** When the asset was first played ("firstPlayTime"), held as the watched time. */
    default long getFirstPlayTime() {
        return getWatchedTime();
    }

    /** The time the expiry after download counts from: when the download completed. */
    default long getDownloadStart() {
        return getCompleteTime();
    }

    /** The bytes downloaded so far. */
    default double getProgressValue() {
        return getCurrentSize();
    }
}
