package app.download.model;

import android.content.ContentValues;
import android.content.Context;

import com.briridor.virtuososdk.client.ISegment;

/**
 * Extends ISegment. The int, double and boolean setters take primitives, so those values can never
 * be null.
 */
public interface SegmentRecord extends ISegment {
    boolean isDownloaded();

    String getFileName2();

    int getSequence2();

    String getContentType();

    /**
     * Returns a VariantInfo, whose equals ignores url, width and frameRate.
     */
    VariantInfo getVariant();

    void setFileName(String fileName);

    void updateFrom(Context context, SegmentRecord segmentRecord);

    boolean deleteLocalFile(Context context, boolean force);

    long getDuration2();

    String getLocalPath();

    boolean isEncrypted2();

    String getKeyUri2();

    void setKeyId(String keyId);
    String getChecksum();

    String getInitUrl();

    boolean isFinal();

    void markPending();

    void setAttemptCount(int attemptCount);

    void setDownloaded(boolean downloaded);

    void setProgress(double progress);

    void setActive(boolean active);

    void setSkipped(boolean skipped);

    void setIndex(int index);

    void setSize(double size);

    int getAttemptCount();

    boolean isPlayable();

    void setPlayable(boolean playable);

    void setSourceUrl(String sourceUrl);

    void setContentType(String contentType);

    String getSegmentUrl();

    String getTitle();

    void setDurationSecondsValue(double durationSeconds);

    boolean isInitialized();

    boolean isReady();

    boolean isStarted();

    void reset();

    int getType();

    int getIndex2();

    /**
     * This boolean overload is the only ContentValues conversion declared here.
     */
    ContentValues toContentValues(boolean includeId);

    String getParentId();

    double getExpectedSize();

    double getProgress();

    double getSize();

    void setState(int state);
}
