package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.briridor.virtuososdk.client.IAssetPermission;
import com.briridor.virtuososdk.client.ISegment;
import com.briridor.virtuososdk.database.impl.provider.FragmentContract;
import com.briridor.virtuososdk.internal.interfaces.SegmentCursor;
import com.briridor.virtuososdk.utility.CommonUtil;

import app.clock.Logger;
import app.download.model.SegmentRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Provides a subclass of {@link VirtuosoSegmentedFile} for Fast Play downloads
 */
public class VirtuosoFastPlayFile extends VirtuosoSegmentedFile{

    //MARK:  Helper classes
    /** A helper class representing a static, permanent permission */
    static class  PermanentPermission implements IAssetPermission{

        /**
         * Fixed answers: always permitted, never denied, permission code 0, result code 1, response code 200.
         */
        @Override
        public int getPermissionCode() {
            return 0;
        }

        @Override
        public boolean isPermitted() {
            return true;
        }

        @Override
        public int getResultCode() {
            return 1;
        }

        @Override
        public boolean isDenied() {
            return false;
        }

        @Override
        public int getResponseCode() {
            return 200;
        }

        @Override
        public String getPermissionName() {
            return "Permitted";
        }

    }
    
    // MARK: Member variables

    private boolean ready;
    
    // Cursor to the segments of the asset. Initialised on demand and closed when
    //no longer needed. Not parcelable as connections cannot persist
    Cursor segmentCursor = null;

    // Segments which need to be downloaded. Not parcelable.
    List<SegmentRecord> pendingSegments = null;
    
    // Local download state, forwarded to the parent class when delegating
    int transitionState = 0;

    /**
     * Set by setDownloadState. Reported by getMaxSize and getProgressPercent.
     */
    private int selectedSegment = 0;

    /**
     * Local counters, kept apart from the parent's state2. The columns in toContentValues
     * show their roles: activeRequests is completed fragments, failedCount is completed video
     * fragments, fileCount is total fragments, and completedSegments is total video fragments.
     */
    SegmentedFileState fileState;

    /**
     * Returned by getExpectedSize until at least one video fragment has completed.
     */
    double defaultExpectedSize = 0.0;

    //if false, use the local one
    boolean delegateToParent = assetType2.startsWith("U");

    // MARK: Initializers and initializer helpers

    /**
     * Constructor
     * 
     * @param context A context to use for the file state initialisation
     * @param cursor the cursor for the download fragment
     */
    public VirtuosoFastPlayFile(Context context, Cursor cursor){
        // Field initialisers, delegateToParent among them, run only after super(cursor) returns,
        // so assetType2 must be set by then. The super calls bypass this class's overrides and
        // push the local ready flag and transitionState into the parent.
        super(cursor);
        initFileState(context);
        super.setPaused(ready);
        super.setDownloadAttempts(transitionState);
    }

    /** Closes the checked out cursor if required */
    private void closeCursor() {
        // Nulling the field makes repeated calls no-ops.
        if (null != segmentCursor) {
            if (!segmentCursor.isClosed()) {
                segmentCursor.close();
            }
            segmentCursor = null;
        }
    }
    
    /**
     * Interrogates the database to initialise the asset state
     */
    private void initFileState(Context context) {
        // initialise the asset state. This sets values which are used throughout
        // the segment evaluation for this asset.
        fileState = new SegmentedFileState();
        // Only fast-play segments are counted. Each one counts toward both totals.
        SegmentCursor cursor = null;
        try {
            cursor = querySegments(context, "fastplay!=0", null);

            // A null segment ends the scan early, and the counts reached so far are kept.
            while (cursor.hasNext()) {
                ISegment seg = cursor.next();
                if (null == seg) {
                    break;
                }
                VirtuosoFileSegment s = (VirtuosoFileSegment) seg;
                // Ad segments count toward nothing.
                if (s.isStarted()) {
                    continue;
                }
                fileState.fileCount++;
                fileState.completedSegments++;

                // Discontinuous segments count toward the totals but not toward the completed
                // counters.
                if (!s.isDiscontinuous()) {
                    fileState.activeRequests.incrementAndGet();
                    fileState.failedCount.incrementAndGet();
                }
            }
        } catch(Exception e) {
            // On failure, fileState keeps whatever counts were reached, possibly all zero.
            Logger.warn("Issue fetching segments on FP file state initialisation: " + e.getMessage());
        }finally{
            if (null != cursor) {
                cursor.close();
            }
        }
    }

    // MARK: Segment Management

    /** Refreshes the list of segments for this asset 
     * @param exclude Exclude these IDs when refreshing the list
     */
    private void refreshSegments(Context context, Set<Integer> exclude) {
        // The old cursor is closed before segmentCursor is replaced. This happens even when
        // context is null and the method then throws.
        closeCursor();
        if(null == context){
            throw new IllegalArgumentException("Invalid Context");
        }
        ContentResolver cr = context.getContentResolver();

        //make sure the pending segments have been set up
        if (null == pendingSegments) {
            initPendingSegments();
        }

        // the cache is expected to be empty here; clear it if it is not
        if (pendingSegments.size() > 0) {
            if (Logger.isLoggable(3)) {
                Logger.debug("ERROR ERROR ERROR FastPlay Cache should be empty!!!!!!!!!! ");
            }
            pendingSegments.clear();
        }

        try {
            // LIMIT appended to the sort order caps each batch at defaultListCapacity rows. Lower
            // errorType comes first, then lower _id.
            String sorting = "errorType ASC, _id ASC LIMIT 0, " + VirtuosoSegmentedFile.defaultListCapacity;

            // Only pending, non-raw, fast-play segments whose errorType is not 10.
            String whereVars = "isRaw=0 AND fastplay!=0 AND errorType<>10 AND pending=1";

            // query the database and pick up the list of segments to refresh the cursor
            segmentCursor = cr.query(Uri.parse(FragmentContract.fragmentUri(hashedKey) + "/parent/" + uuid),
                    null, whereVars, null, sorting);

            // The cursor stays open after the loop. closeCursor releases it, called from the next
            // refresh or from flushSegments.
            if ((null != segmentCursor) && (segmentCursor.moveToFirst())) {
                do {
                    FastPlayFileSegment seg = new FastPlayFileSegment(segmentCursor, this, delegateToParent);
                    // exclude must not be null. A null set throws on the first row, and the catch
                    // below leaves pendingSegments empty.
                    if (exclude.contains(seg.getId())) {
                        if (Logger.isLoggable(2)) {
                            Logger.verbose("segment : " + seg.getId() + " for [" + uuid + "] already loaded!! discarding...");
                        }
                    } else {
                        //Add it to the array list
                        pendingSegments.add(seg);
                    }
                } while(segmentCursor.moveToNext());
            }
        } catch(Exception ex) {
            Logger.error("problem refreshCursor for [" + uuid + "]", ex);
        }
    }

    @Override
    public List<ISegment> getSegments(Context context) {
        // Covers every non-raw fast-play segment, whatever its state.
        return getSegmentsWhere(context, "isRaw=0 AND fastplay!=0", null);
    }

    @Override
    public SegmentCursor getSegmentCursor(Context context) {
        return querySegments(context, "isRaw=0 AND fastplay!=0", null);
    }

    /**
     * Updates only the local totals; the parent's state2 is unchanged.
     */
    @Override
    public void updateSegmentRange(int fileCount, int completedSegments) {
        fileState.fileCount = fileCount;
        fileState.completedSegments = completedSegments;
    }

    /**
     * Counts non-raw segments of any kind with errorType 10, fast-play or not, and stores that
     * count through setSegmentIndex. This query builds its URI from the client package, not from
     * hashedKey.
     */
    @Override
    public void refreshSegments(Context context) {
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = null;
        try {
            cursor = cr.query(Uri.parse(FragmentContract.fragmentUri(CommonUtil.getClientPackage(context))
                            + "/parent/" + getKey()),
                    new String[]{"_id"}, "errorType=10 AND isRaw=0",
                    null, null);
            if (null != cursor) {
                int dbcompleted = cursor.getCount();
                if (Logger.isLoggable(2)) {
                    Logger.verbose("setting completed to value from db. old =  " + this.getDownloadedCount() + " dbcompleted = " + dbcompleted);
                }
                this.setSegmentIndex(dbcompleted);
            }
        } catch (Exception e) {
            Logger.warn("Failed to update completed counts: " + e.getMessage());
        } finally {
            if ((null != cursor) && (!cursor.isClosed())) {
                cursor.close();
            }
        }
    }

    /**
     * Refills only when nothing is pending; refreshSegments also creates the list, so it is
     * non-null afterwards. After a non-empty refill, deleteSegments raises the totals. Returns
     * null when no segment is pending.
     */
    @Override
    public SegmentRecord getMissingSegments(Context context, Set<Integer> exclude) {
        SegmentRecord result = null;

        //check if we need to refresh
        if ((null == pendingSegments) || (pendingSegments.isEmpty())) {
            refreshSegments(context, exclude);
            // update the segment totals
            if (!pendingSegments.isEmpty()) {
                deleteSegments(context);
            }
        }

        if (!pendingSegments.isEmpty()) {
            // Takes from the head, keeping the query's errorType-then-_id order.
            result = pendingSegments.remove(0);
            if (Logger.isLoggable(2) && Logger.isEnabled(2)) {
                Logger.verbose("Fastplay sending segment with ID [" + result.getId() + "]");
            }
        }
        return result;
    }

    @Override
    public boolean isSegmentComplete(Context context, SegmentRecord rec) {
        // Only records where isEncrypted2 is true touch the counters. Every record still ends with
        // deleteLocalFile(context, false), and that result is returned.
        if (rec.isEncrypted2()) {
            if(!rec.isFinal()) {
                // Type 2 records add to failedCount, the completed-video counter.
                if (2 == rec.getType()) {
                    fileState.failedCount.getAndIncrement();
                }
                super.isSegmentComplete(context, rec);
            }else {
                // Final records skip the superclass handling; they are only marked not skipped and
                // counted.
                rec.setSkipped(false);
                if (2 == rec.getType()) {
                    fileState.failedCount.getAndIncrement();
                }
            }
        }

        return rec.deleteLocalFile(context, false);
    }

    public void initPendingSegments() {
        if (null == pendingSegments) {
            pendingSegments = new ArrayList<>(VirtuosoSegmentedFile.defaultListCapacity);
        }
    }

    /**
     * Recounts the fast-play segment totals; no rows are removed. The totals are only ever raised.
     */
    @Override
    public void deleteSegments(Context context) {
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = null;
        try {
            cursor = cr.query(Uri.parse(FragmentContract.fragmentUri(hashedKey) + "/parent/" + uuid),
                                    null,
                                    "isRaw=0 AND fastplay!=0",
                                    null,
                                    null);

            if ((null != cursor) && (cursor.moveToFirst())) {
                // count all the segments and the video segments among them
                int segmentCount = cursor.getCount();
                int videoCount = 0;

                // fileType 2 is counted as video, matching the type 2 check in isSegmentComplete.
                int idx = cursor.getColumnIndex("fileType");
                do {
                    if (cursor.getInt(idx) == 2) {
                        videoCount++;
                    }
                } while (cursor.moveToNext());

                // only ever raise the totals, both in the parent state and the local state
                if (segmentCount > state2.fileCount) {
                    state2.fileCount = segmentCount;
                }

                if (segmentCount > this.fileState.fileCount) {
                    this.fileState.fileCount = segmentCount;
                }

                if (videoCount > state2.completedSegments) {
                    state2.completedSegments = videoCount;
                }

                if (videoCount > this.fileState.completedSegments) {
                    this.fileState.completedSegments = videoCount;
                }
            }
        } catch (Exception e) {
            Logger.warn("Failed to update count totals for asset in sanity checker: " + e.getMessage());
        } finally {
            if ((null != cursor) && (!cursor.isClosed())) {
                cursor.close();
            }
        }
    }

    @Override
    public void resetSegments() {
        // Resets only the retry counter; pending segments are left as they are.
        fileState.retryCount.set(0);
    }

    @Override
    public int getErrorCount() {
        return fileState.retryCount.incrementAndGet();
    }

    @Override
    public void flushSegments() {
        // Setting the list to null makes the next getMissingSegments rebuild it through
        // initPendingSegments.
        closeCursor();
        if (null != pendingSegments) {
            pendingSegments.clear();
            pendingSegments = null;
        }
    }

    // MARK: The IVirtuosoFile etc interface

    @Override
    public ContentValues toContentValues() {
        if (delegateToParent) {
            // copy the local counts to the parent state before delegating
            this.state2.activeRequests.set(fileState.activeRequests.get());
            this.state2.failedCount.set(fileState.failedCount.get());
            this.state2.fileCount = fileState.fileCount;
            this.state2.completedSegments = fileState.completedSegments;
            ContentValues cv = super.toContentValues();
            // Replaces the parent's error and permission columns with 0 and null, as this file
            // carries no permission of its own.
            cv.put("errorType", 0);
            cv.put("downloadPermissionCode", 0);
            cv.put("downloadPermissionResponse", (String) null);
            return cv;
        }
        // Writes only these columns. The counts come from state2, not from fileState.
        ContentValues cv = new ContentValues();
        cv.put("currentSize", getCurrentSize());
        cv.put("expectedSize", getExpectedSize());
        cv.put("contentLength", getProgress());
        cv.put("filePath", getBaseUrl());
        cv.put("hlsFragmentCompletedCount", state2.activeRequests.get());
        cv.put("hlsVideoFragmentCompletedCount", state2.failedCount.get());
        cv.put("hlsFragmentCount", state2.fileCount);
        cv.put("hlsVideoFragmentCount", state2.completedSegments);
        cv.put("httpStatusCode", httpStatusCode);
        cv.put("protected", drmEnabled);
        cv.put("unsupportedProtection", isComplete);
        cv.put("protectionUuid", keyUrl);
        cv.put("hasAllLicenses", hasAllLicenses2);
        // Stored as the raw bits of the double, so it must be read back with
        // Double.longBitsToDouble. For example, 0.5 is stored as 0x3FE0000000000000.
        cv.put("activePercentOfDownloads", Double.doubleToRawLongBits(this.getSpeed()));
        cv.put("fastplay", isDownloaded());
        cv.put("fastPlayReady", getFastPlayReady());
        cv.put("downloadPermissionCode", 0);
        cv.put("downloadPermissionResponse", (String) null);
        return cv;
    }

    @Override
    public int getRetryCount() {
        return fileState.retryCount.get();
    }

    @Override
    public int getMaxBitrate() {
        return fileState.activeRequests.get();
    }

    @Override
    public long getMaxSize() {
        return this.selectedSegment;
    }

    @Override
    public int getPendingCount() {
        return this.fileState.failedCount.get();
    }

    @Override
    int getCompleted() {
        return this.fileState.activeRequests.get();
    }

    @Override
    public double getExpectedSize() {
        double result = -1;

        // transitionState 10 reports currentSize itself as the expected size.
        if (10 == transitionState) {
            result = this.currentSize.get();
        } else {
            int completed = this.fileState.failedCount.get();
            if (0 == completed) {
                result = this.defaultExpectedSize;
            } else {
                double current = this.currentSize.get();
                double estDurationPerFragment = current / completed;
                if (Logger.isLoggable(3)) {
                    Logger.debug("cur(" + current + ") comp(" + completed +") exp(" + (this.state2.completedSegments * estDurationPerFragment) + ")");
                }

                // Extrapolates from the local completed-video count to the parent's video total.
                // For example, 6,000,000 over 3 fragments is 2,000,000 each; with
                // state2.completedSegments at 10, the estimate is 20,000,000.
                result = (this.state2.completedSegments * estDurationPerFragment);
            }
        }
        return result;
    }

    /**
     * No floor or rounding, unlike the parent. An expected size of 0 gives 0.
     */
    @Override
    public double getSpeed() {
        double expected = this.getExpectedSize();
        if (0 == expected) {
            return 0;
        }
        return (this.getCurrentSize() / expected);
    }

    /**
     * Local only; the parent's priority field is not touched.
     */
    @Override
    public void setDownloadState(int selectedSegment) {
        this.selectedSegment = selectedSegment;
    }

    @Override
    public void setQuality(int transcodeState) {
        // Ignored unless delegating.
        if (delegateToParent) {
            super.setQuality(transcodeState);
        }
    }

    @Override
    public void setRetryCount2(int state) {
        // The local counter is always set; the parent is set only when delegating.
        if (delegateToParent) {
            super.setRetryCount2(state);
        }
        fileState.failedCount.set(state);
    }

    @Override
    public void setSegmentCount(int state) {
        // transitionState is stored as given. Any mapping the parent applies happens only when
        // delegating, while getDownloadAttempts reports the local value.
        this.transitionState = state;
        if (delegateToParent) {
            super.setSegmentCount(state);
        }
    }

    @Override
    public void setSegmentIndex(int state) {
        // The local completed count is always set; the parent is set only when delegating.
        if (delegateToParent) {
            super.setSegmentIndex(state);
        }
        this.fileState.activeRequests.set(state);
    }

    @Override
    public int getVariantCount() {
        return this.fileState.fileCount;
    }

    @Override
    public int getDownloadAttempts() {
        return this.transitionState;
    }

    @Override
    public int getType() {
        return 10;
    }

    @Override
    public int getProgressPercent() {
        return this.selectedSegment;
    }

    @Override
    public IAssetPermission getPermission() {
        // A new instance on each call. setPermission is ignored, so the parent's permission field
        // is never used here.
        return new PermanentPermission();
    }

    @Override
    public void setPermission(IAssetPermission perm) {
        // this method intentionally empty
    }

    @Override
    public String getLocalPath() {
        // Null, as there is no stored permission to encode.
        return null;
    }

    @Override
    public void setErrorCode(int code) {
        // this method intentionally empty
    }

    @Override
    public int getFailureCount() {
        return 0;
    }

    @Override
    public void setCreatedTime(long time) {
        // this method intentionally empty
    }

    @Override
    public boolean isExpired2() {
        return false;
    }

    @Override
    public void setPaused(boolean paused) {
        // After construction this updates only the local flag. The parent's active field keeps the
        // value pushed in the constructor.
        this.ready = paused;
    }

}
