/*
 * The engine-side contract for a segmented asset. Its segments are built from an MpdManifest or a
 * ManifestStream through methods that report progress to a SegmentFileCallback and can throw
 * AssetCreationFailedException. Stored segments are queried through a Context with where,
 * whereArgs and sort strings. Results come back as lists, single segments, counts, a SegmentCursor
 * or an EngIterator. It also exposes segment counters, download status and paths. Its two default
 * methods both route an HTTP status code into setQuality.
 */
package com.briridor.virtuososdk.internal.interfaces;

import android.content.Context;

import app.download.model.DownloadableAsset;
import app.download.model.SegmentRecord;

import com.briridor.virtuososdk.client.ISegment;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.exceptions.AssetCreationFailedException;
import com.briridor.virtuososdk.internal.impl.manifeststream.ManifestStream;
import com.briridor.virtuososdk.manifestparsing.HlsParseState;

import dash.manifest.MpdManifest;

import java.util.List;
import java.util.Set;

public interface IEngVSegmentedFile extends ISegmentedAsset, DownloadableAsset{

    void deleteSegments(Context context);

    /**
     * The returned SegmentCursor has its own close method for ending the iteration.
     */
    SegmentCursor getSegmentCursor(Context context);

    void setDuration(double v);

    SegmentCursor getSegmentCursorFor(Context context, String where, String sort);

    void updateSegmentRange(int end, int encryptedIvCount);

    /**
     * Receives a second manifest and three integer limits besides the main one. Failures come back
     * as AssetCreationFailedException, with progress reported through the callback.
     */
    void createFromManifest(MpdManifest manifest, MpdManifest closest, int maxLow, int maxHigh, int maxReachable, SegmentFileCallback callback) throws AssetCreationFailedException;

    void createFromStream(MpdManifest manifest, int maxLow, int maxHigh, SegmentFileCallback callback) throws AssetCreationFailedException;

    void flushSegments();

    int getSegmentBytes();

    int getSegmentTotal();

    boolean isSegmentComplete(Context context, SegmentRecord sr);

    List<ISegment> parseSegments(ManifestStream stream, int maxLow, List<ManifestStream> drmStreams) throws AssetCreationFailedException;

    void downloadSegments(ManifestStream stream, int maxLow, SegmentFileCallback callback, HlsParseState hlsState) throws AssetCreationFailedException;

    void setManifestUrl(String baseUrl);

    void initialize(EngSettings settings, SettingsRegistry registry, Context context);

    void clearSegments();

    /**
     * Like findSegment, countSegments, deleteSegmentsWhere and getSegmentsWhere, this takes a
     * where string with separate whereArgs. They differ in whether they return a cursor, one
     * segment, a count, a list or nothing.
     */
    SegmentCursor querySegments(Context context, String where, String[] whereArgs);

    SegmentRecord getSegmentStatus(Context context);

    ISegment getSegmentAt(Context context, int segmentToStart);

    void refreshSegments(Context context);

    boolean refreshLicense(Context context);

    boolean isSegmentValid(SegmentRecord sr, Context context);

    void resetSegments();

    void updateSegmentStatus(int index, int finalSegmentIndex);

    void setResolution(int first, int second);

    void setSegmentIndex(int i);

    boolean hasSegments(Context context);

    ISegment findSegment(Context context, String where, String[] whereArgs);

    void finishSegments();

    int getDownloadedCount();

    void setRetryCount2(int retryCount);

    int getErrorCount();

    boolean isDownloadComplete();

    int countSegments(Context context, String where, String[] whereArgs);

    /**
     * Returns the same selection as an EngIterator of VariantInfo, which has its own close,
     * position and limit controls.
     */
    EngIterator querySegmentIds(Context context, String where, String[] whereArgs);

    String getBaseUrl2();

    int getPendingCount();

    /**
     * Takes the set of integer keys to check and returns the result as a single SegmentRecord.
     */
    SegmentRecord getMissingSegments(Context context, Set<Integer> keys);

    /**
     * Opens a cursor at the given segment position; forward picks the direction.
     */
    SegmentCursor getSegmentCursorAt(Context context, int segmentCursor, boolean forward);

    void loadSegments(ManifestStream videoVariant, SegmentFileCallback callback) throws AssetCreationFailedException;

    void setHeader(String key, String value);

    int getSegmentCount2();

    void registerSegments(Context context, ManifestStream best);

    void deleteSegmentsWhere(Context context, String where, String[] whereArgs);

    List<ISegment> getSegmentsWhere(Context context, String where, String[] whereArgs);

    int getDownloadStatus();

    void setDownloadStatus(int status);

    void setDownloadEnabled(boolean enabled);

    String getLocalBaseDir();

    int getSegmentedFileType();

    String getUuid();

    void setQueueTolerance(int tolerance);

    void setAdRefreshCount(int count);

    void setContentHash(String hash);

    int getTotalSegmentCount();

    int getCompletedSegmentCount();

    int getErroredSegmentCount();

    int getCompletedVideoCount();

    int getRemainingSegmentCount();

    int getTotalSegments();

    int getSegmentIndex();

    /**
     * Records the HTTP status of a segment request that succeeded as the asset's HTTP status (held
     * through setQuality), as the engine records each response of a plain file.
     */
    default void markSegmentDone(int httpStatusCode) {
        // Success writes the code through setQuality.
        setQuality(httpStatusCode);
    }

    /**
     * Records the HTTP status of a segment request that failed as the asset's HTTP status.
     */
    default void markFailed(int httpStatusCode) {
        // Failure writes through the same setQuality as markSegmentDone, so the stored value does
        // not tell the two apart; whichever call comes last wins.
        setQuality(httpStatusCode);
    }

    double getEstimatedSize();

    int getFailureLimit();

    String getSessionId();

    int getStatus();

    void release();

    void setCurrentSize(long size);

    /**
     * Callback that the manifest and stream building methods use: onReady, a skip test and a key
     * for each segment.
     */
    public interface SegmentFileCallback {
        void onReady();

        boolean shouldSkip();

        String getSegmentKey(ISegment s);
    }
}
