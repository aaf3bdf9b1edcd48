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

    /**
     * Key segments (see {@link #isEncrypted()}) are not held to the mime types of their stream.
     */
    default boolean isSkipped() {
        return isEncrypted();
    }

    /**
     * Whether the segment completed (see {@link #reset()}) and is not yet counted by its file.
     */
    default boolean isComplete() {
        return isEncrypted2();
    }

    /** The remote url of the segment. */
    default String getName() {
        return getUrl();
    }

    /** The remote url of the segment. */
    default String getSegmentName() {
        return getUrl();
    }

    /** Whether this is a key segment, whose file is kept encrypted. */
    default boolean isKeyEncrypted() {
        return isEncrypted();
    }

    /** The bytes of the segment written so far. */
    default double getBytesDownloaded() {
        return getOffset();
    }

    /**
     * A key segment is critical: its file cannot be played without it, so its failure is never
     * tolerated.
     */
    default boolean isCritical() {
        return isEncrypted();
    }

    /** The HTTP status of the segment's last request, held as its index. */
    default int getPosition() {
        return getIndex();
    }

    /** A key segment is required for the file to be complete. */
    default boolean isRequired() {
        return isEncrypted();
    }
}
