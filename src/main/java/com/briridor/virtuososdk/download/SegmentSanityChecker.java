package com.briridor.virtuososdk.download;

import android.content.Context;
import android.text.TextUtils;

import com.briridor.virtuososdk.client.ISegment;
import com.briridor.virtuososdk.internal.interfaces.IEngVFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.SegmentCursor;
import com.briridor.virtuososdk.utility.CommonUtil;

import app.drm.DrmStatus.DownloadState;
import app.download.model.DownloadableAsset;
import app.download.model.SegmentRecord;
import app.clock.Logger;

import java.io.File;

/**
 *Class to control the integrity checks for a downloadable asset during the download process.
 *
 */
public class SegmentSanityChecker {

    private DownloadableAsset asset;

    //Bytes of content found complete during validation
    private double completedSize;

    private DownloadEngine.DownloadState downloadContext;
    private DownloadEngine.DownloadThread listener;
    /**
     * Context
     */
    private final Context appContext;
    /**
     * error code
     */
    int errorCode;

    /**
     * Constructor
     * @param asset The asset
     * @param downloadContext The download context
     * @param listener The download listener
     */
    public SegmentSanityChecker(DownloadableAsset asset, DownloadEngine.DownloadState downloadContext, DownloadEngine.DownloadThread listener){
        this.asset = asset;
        this.completedSize = 0;
        this.downloadContext = downloadContext;
        this.listener = listener;
        appContext = CommonUtil.getAppContext();
    }

    private void resetFragment(SegmentRecord frag, DownloadEngine engine) {
        File fragFile;
        String path = frag.getLocalPath();
        boolean deleteWasSuccessful;
        if (TextUtils.isEmpty(path)) {
            Logger.error("Invalid File Path cannot delete file");
        } else {
            fragFile = new File(path);
            if (Logger.isLoggable(4)) {
                Logger.info("Deleting fragment: " + path);
            }
            deleteWasSuccessful = fragFile.delete();
            if (Logger.isLoggable(4)) {
                Logger.info("Delete successful? " + (deleteWasSuccessful ? "true" : "false"));
            }
        }
        // The reset always goes ahead, even when the path is empty or the delete failed. Size and
        // duration are zeroed, and the fragment goes back to pending and active before being
        // queued.
        frag.setDurationSecondsValue(0);
        if (Logger.isLoggable(4)) {
            Logger.info("Set size of deleted fragment to 0");
        }
        // 1: download pending
        frag.setIndex(1);
        frag.setActive(true);
        if (Logger.isLoggable(4)) {
            Logger.info("Set status back to AssetStatus.DOWNLOAD_PENDING");
        }
        frag.setSize(0);

        if (Logger.isLoggable(4)) {
            Logger.info("Set  deleted fragment to 0");
        }
        // The asset is cast to IEngVSegmentedFile, so this must only run for segmented assets.
        engine.queueSegmentMessage((IEngVSegmentedFile) asset, frag, listener);

        if (Logger.isLoggable(4)) {
            Logger.info("Called update() on fragment");
        }
    }

    private boolean recoverFragment(DownloadEngine engine, SegmentRecord frag, double contentLength, double currentSize) {
        String path = frag.getLocalPath();
        if (TextUtils.isEmpty(path)) {
            Logger.error("bad fragment: id = " + frag.getId() + ", parent UUID =  " + frag.getFileName() + ", url = " +
                    frag.getSegmentUrl() + ", contentLength = " + contentLength + ", currentSize: " + currentSize + "- INVALID FILE PATH");
            resetFragment(frag, engine);
        } else {
            File file = new File(path);
            // The long file length is compared exactly with the double size. A missing file reads
            // as length 0, so it matches only when currentSize is 0.
            if ( file.length() == currentSize) {
                //If the file on disk matches the current size, change the fragment status to complete (10).
                frag.setIndex(10);
                frag.setActive(false);
                engine.queueSegmentMessage((IEngVSegmentedFile) asset, frag, listener);
                if (Logger.isLoggable(3))
                    Logger.debug("Recovering fragment: id = " + frag.getId() + ", parent UUID = " +
                            frag.getFileName() + ", contentLength = " + contentLength + ", currentSize: " + currentSize);
                return true;
            }
            resetFragment(frag, engine);
        }
        return false;
    }

    /**
     * Checks if the asset instance can be retried for download
     * @return true if yes retry
     */
    public boolean canRetry(){
        // Retries are allowed while getProgressPercent() is below 3. Values 0, 1 and 2 retry, and
        // 3 or more do not. incrementAttempts raises the stored value by one.
        return (asset.getProgressPercent() < 3);
    }

    /**
     * Checks and corrects the segment count
     * associated with a segmented asset instance. This is a determinant factor in the retry
     * logic for segmented
     * @param errLimit The maximum number of errors allowed in a segmented download
     * @return true if we can proceed to the next download operation, false otherwise
     */
    public boolean checkFragmentCount(int errLimit) {
        boolean checkCount = true;

        // cases to count segments: segmented types 4 and 10
        if(asset.getType() == 4 ||
                asset.getType() == 10 ){

            IEngVSegmentedFile sf = (IEngVSegmentedFile)asset;

            // Segments are deleted before the counts are read, so both totals reflect the state
            // after deletion.
            sf.deleteSegments(downloadContext.context);

            int total = sf.getTotalSegmentCount();
            int completed = sf.getCompletedSegmentCount();

            downloadContext.context.getContentResolver();

            if(total != completed) {
                sf.refreshSegments(downloadContext.context);
                // After a refresh the completed figure comes from getDownloadedCount, not
                // getCompletedSegmentCount.
                completed = sf.getDownloadedCount();
            }

            if(total != completed) {
                int errored = ((IEngVSegmentedFile)asset).getErroredSegmentCount();
                if(Logger.isLoggable(3))
                    Logger.debug("checkCount total = "+ total + " completed = "+ completed + " errored = "+ errored + "permitted errs = "+errLimit);
                // The check fails when errors exceed errLimit or completed plus errored does not
                // reach total. For example, total 100, completed 95, errored 3 and limit 5 gives
                // false, while errored 5 of 100 with 95 completed passes. More errors than
                // errLimit also fails.
                if((errLimit < errored) || ((completed + errored) != total)) {
                    checkCount = false;
                }
            }
        } else {
            // singleton or singleton video (1, 9) are by definition count-neutral; other types fail
            checkCount = asset.getType() == 1 || asset.getType() == 9;
        }
        return checkCount;
    }

    /**
     * Accessor for the number of completed bytes
     * @return number of bytes
     */
    public double getCompletedSize() {
        return completedSize;
    }

    /**
     * Determines the appropriate error code after performing Sanity checks for an asset. Actions taken
     * include removing corrupt files if a download is incomplete or retrying the download for a small
     * amount of incomplete segments.
     * @param engine the engine object to use
     * @return appropriate error code
     */
    public int handleSanityFailure(DownloadEngine engine) {
        /* Manifest not sane */
        int returnCode;
        // Attempts are incremented before content is removed, so the retry counts even if nothing
        // is fixed.
        if(canRetry()) {
            Logger.warn("Not sane but more attempts remain: EDownloadSanityCheckedFailed");
            incrementAttempts();
            returnCode = 514;
        } else {
            Logger.warn("Manifest not sane -- attempts exhausted: EDownloadBlockedErrorFileExpectedSize");
            returnCode = 10;
        }

        /* Flush and adjust for incomplete segments */
        Logger.warn("Removing bad fragments");
        if(removeBadContent(engine)) {
            if(returnCode == 514) {
                // The asset is marked pending only when a retry remains and bad content was acted
                // upon.
                asset.setPending(true);
                // errorCode was set by removeBadContent just above. It is 514 for type 4 assets
                // and for files shorter than expected, and 10 when a file was larger than expected
                // and deleted. So an oversized file turns a retry into the exhausted code 10. If
                // no content was acted upon, 514 is kept.
                returnCode = errorCode;
            }
        }
        return returnCode;
    }

    /**
     * Increments the number of times an asset download has been attempted.
     */
    public void incrementAttempts() {
        // updateAsset is called right after so the new attempt count is persisted.
        asset.setDownloadState(asset.getProgressPercent() + 1);
        downloadContext.storage.getAssetManager().updateAsset(asset, true);
    }

    /**
     * Removes segments and/or files that prevent the download from being considered complete. Handles
     * both segmented and file based content.
     * @param engine the engine object to use
     * @return true if content acted upon false otherwise
     */
    public boolean removeBadContent(DownloadEngine engine) {
        Logger.warn("removeBadContent");
        boolean returnVal = false;
        // Only types 4 and 1 are handled. Other types return false and leave errorCode at its
        // previous value, which is 0 before any assignment.
        if(asset.getType() == 4) {
            errorCode = 514;
            int fixedCount = removeBadFragments(engine);
            if(fixedCount > 0) {
                returnVal = true;
            }
        } else if(asset.getType() == 1) {

            IEngVFile um = (IEngVFile)asset;
            String filePath = um.getFilePath();
            File assetFile = new File(filePath);

            // The expected size is truncated to whole bytes before comparing.
            long expectedLength = (long)um.getExpectedSize();
            long actualLength = assetFile.length();
            if(actualLength != expectedLength) {
                returnVal = true;
                // report some info
                Logger.warn("Content size for file: "+um.getAssetId()+" is invalid [reported: "+expectedLength+", actual:"+actualLength+"]" );
                // A file larger than expected cannot be resumed, so it is deleted. A shorter one
                // is kept and marked pending so the download continues. Equal lengths leave
                // returnVal false.
                if(actualLength > expectedLength) {
                    boolean deleteWasSuccessful;
                    if(Logger.isLoggable(4))
                        Logger.info("Deleting file: "+filePath);
                    deleteWasSuccessful = assetFile.delete();
                    if(Logger.isLoggable(4))
                        Logger.info("Delete successful? "+(deleteWasSuccessful ? "true" : "false"));
                    // set the errors and failure information
                    um.setCurrentSize(0);
                    errorCode = 10;
                } else {
                    errorCode = 514;
                    um.setDownloadStatus(1);
                    // should retry this asset from the start
                    um.setPendingDownload(true);
                    // The asset is persisted only in the shorter-file branch. The oversized branch
                    // updates currentSize in memory only.
                    downloadContext.storage.getAssetManager().updateAsset(asset, true);
                }
            }
        }
        return returnVal;
    }

    /**
     * Removes bad fragments if the download and update state doesn't match the actual file.
     * @param engine the engine instance to use
     * @return number of fragments removed
     */
    public int removeBadFragments(DownloadEngine engine) {
        int removedCount = 0;
        SegmentCursor c = null;
        int removedVideo = 0;
        // The completed count must be captured before any fragment is reset.
        int total = ((IEngVSegmentedFile)asset).getCompletedSegmentCount();

        try {

            // The cursor is closed in finally whether the scan ends normally, at a null segment,
            // or by an exception.
            c = ((IEngVSegmentedFile)asset).getSegmentCursor(appContext);
            for ( removedVideo = removedCount = 0; c.hasNext(); )
            {
                ISegment frag = c.next();
                if ( frag == null ) {
                    break;
                }

                // 10: download complete
                if ( frag.getSequence() == 10 )
                {
                    double contentLength = frag.getDuration();
                    double currentSize = frag.getOffset();
                    // A segment marked complete whose size is not approximately its content length
                    // is treated as bad, whatever its file holds.
                    if(!CommonUtil.DoubleUtil.approxEquals(currentSize, contentLength))
                    {
                        SegmentRecord r = (SegmentRecord) frag;
                        String path = r.getLocalPath();
                        if(TextUtils.isEmpty(path))
                        {
                            Logger.error("bad fragment: id = " + frag.getId() + ", parent UUID =  " + frag.getFileName() + ", url = " +
                                    frag.getKeyUri() + ", contentLength = " + contentLength + ", currentSize: " + currentSize + "- INVALID FILE PATH");

                        }
                        else
                        {
                            File file = new File(path);
                            Logger.warn("bad fragment: id = " + frag.getId() + ", parent UUID =  " + frag.getFileName() + ", url = " +
                                    frag.getKeyUri() + ", contentLength = " + contentLength + ", currentSize: " + currentSize + ", fileLength " + file.length());
                        }

                        // reset
                        resetFragment( r, engine );
                        // fragment type 2: video
                        if ( r.getType() == 2) {
                            removedVideo++;
                        }
                        removedCount++;
                    }
                }
                // 2: downloading; recover the fragment if its sizes match, otherwise reset it
                else if (frag.getSequence() == 2)
                {
                    double contentLength = frag.getDuration();
                    double currentSize = frag.getOffset();
                    SegmentRecord r = (SegmentRecord) frag;

                    // If the sizes match but recovery fails (empty path or a file length that
                    // differs), recoverFragment has already reset it, and it falls through to be
                    // counted.
                    if(CommonUtil.DoubleUtil.approxEquals(currentSize, contentLength))
                    {
                        if ( recoverFragment( engine, r, contentLength, currentSize) ) {
                            // A recovered fragment is marked complete and must not be counted as
                            // removed.
                            continue;
                        }
                    }
                    else
                    {
                        Logger.warn("bad fragment: id = " + frag.getId() + ", parent UUID =  " + frag.getFileName() + ", url = " +
                                frag.getKeyUri() + ", contentLength = " + contentLength + ", currentSize: " + currentSize + ", status: DOWNLOADING");
                        resetFragment(r, engine);
                    }

                    if (r.getType() == 2) {
                        removedVideo++;
                    }
                    removedCount++;
                }
                // 1: download pending
                else if((frag.getSequence() == 1))
                {
                    // Active pending fragments are left untouched. Only inactive ones are
                    // recovered or re-queued.
                    if(frag.isDiscontinuous() == false)
                    {
                        SegmentRecord frag2 = (SegmentRecord) frag;
                        double contentLength = frag2.getDuration();
                        double currentSize = frag2.getOffset();
                        // Both sizes must be positive, so a zero-length pending fragment is never
                        // recovered. It is re-queued as pending instead and is not counted.
                        if(currentSize > 0 && contentLength > 0 && CommonUtil.DoubleUtil.approxEquals(currentSize, contentLength)) {
                            // a failed recovery has already reset the fragment
                            if(!recoverFragment(engine, frag2, contentLength, currentSize)) {
                                if (frag2.getType() == 2) {
                                    removedVideo++;
                                }
                                removedCount++;
                            }
                        } else {
                            if(Logger.isLoggable(3))
                                Logger.debug("Reseting fragment to pending: " + frag2.getId() + ", parent = " +
                                        frag2.getFileName() + ", contentLength = " + contentLength + ", currentSize: " + currentSize);
                            frag2.setIndex(1);
                            frag2.setActive(true);
                            engine.queueSegmentMessage((IEngVSegmentedFile) asset, frag2, listener);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // An exception ends the scan early, but the counts gathered so far are still applied
            // to the asset below.
            Logger.warn("Issue in removing bad fragments: " + e.getMessage());
        } finally {
            if(c != null) {
                c.close();
            }
        }

        // reconfigure asset index
        ((IEngVSegmentedFile) asset).setSegmentIndex(total - removedCount);
        ((IEngVSegmentedFile) asset).setRetryCount2(((IEngVSegmentedFile)asset).getCompletedVideoCount() - removedVideo);

        if(Logger.isLoggable(4))
            Logger.info("removeBadFragments: removed " + removedCount + " bad fragments and " + removedVideo + "bad video fragments");
        // return total removed
        return removedCount;
    }

    /**
     * Delete incomplete segments from a segmented asset
     * @param engine The engine object to use
     * @return total number of deleted segments
     */
    public int deleteIncompleteSegments(DownloadEngine engine){
        int total = 0;
        SegmentCursor c = null;
        try {
            c = ((IEngVSegmentedFile) asset).getSegmentCursor(appContext);
            while (c.hasNext()) {
                ISegment i = c.next();
                // A null segment ends the scan, and the count of resets so far is returned.
                if (i == null) {
                    break;
                }
                // anything not complete (10) is reset
                if (i.getSequence() != 10) {
                    resetFragment((SegmentRecord) i, engine);
                    ++total;
                }
            }
        } catch (Exception e) {
            // stop and report the segments reset so far
        } finally {
            if(c != null){
                c.close();
            }
        }
        return total;
    }

    /**
     * Validates that the estimated content length metadata lines up with the actual size of
     * files and downloaded segments. This method helps to detect whether the source can be considered
     * complete or not i.e. no files or segments are missing or corrupt.
     * @param errLimit maximum number of errors acceptable to be encountered during the validation stage
     * @return true if content is sound, false otherwise
     */
    public boolean validateContentLengths(int errLimit) {
        boolean ok = true;

        // completedSize is reset only in the constructor. The file branch overwrites it, but the
        // segmented branch adds to whatever earlier calls left.
        if(asset.getType() == 1 || asset.getType() == 9)
        {
            Logger.trace("validateContentLengths for file");
            IEngVFile um = (IEngVFile)asset;
            String filePath = um.getFilePath();
            // File.length() returns 0 for a missing file, so a missing file passes only if the
            // expected size truncates to 0.
            File assetFile = new File(filePath);
            long expectedLength = (long)um.getExpectedSize();
            long actualLength = assetFile.length();
            ok = (actualLength == expectedLength);
            completedSize = actualLength;
        }
        else if(asset.getType() == 4 || asset.getType() == 10)
        {
            Logger.trace("validateContentLengths for segmented");
            int errorCount = 0;
            SegmentCursor c = null;
            try {
                c = ((IEngVSegmentedFile)asset).getSegmentCursor(appContext);

                while ( c.hasNext() ) {

                    ISegment frag = c.next();
                    if ( frag == null ) {
                        break;
                    }
                    SegmentRecord r = (SegmentRecord) frag;
                    double contentLength = r.getDuration();
                    double currentSize = r.getOffset();
                    int status = r.getSequence();

                    // every segment is checked; failures do not stop the scan
                    if (status != 10)
                    {
                        ++errorCount;
                        Logger.warn( "validateContentLengths for segmented failure - fragment not complete " +
                                "errorCount:" + errorCount + " acceptable:" + errLimit +
                                 " segment id = " + r.getId() + " status = " + DownloadState.statusName(status) +
                                " [ contentLength: " + contentLength + ", currentSize: " + currentSize +
                                " ]" + " equal = " + CommonUtil.DoubleUtil.approxEquals(currentSize, contentLength));

                        //Incomplete segments are tolerated up to the limit unless the segment is required
                        if((r.isRequired() == true) || (errorCount > errLimit))
                        {
                            ok = false;
                        }
                    }
                    else
                    {
                        if(CommonUtil.DoubleUtil.approxEquals(currentSize, contentLength))
                        {
                            completedSize += currentSize;
                        }
                        else
                        {
                            Logger.warn("Current size does not match content length: current size: " + currentSize + ", content length: " + contentLength);
                            // A complete segment with mismatched sizes fails regardless of
                            // errLimit and does not add to errorCount.
                            ok = false;
                        }
                    }
                }
            }
            catch(Exception e)
            {
                // A failure partway leaves completedSize holding the partial sum of segments
                // scanned so far.
                ok = false;
                Logger.warn("Issue in sanity checking fragments: " + e.getMessage());
            }
            finally
            {
                if(c != null) {
                    c.close();
                }
            }
        }
        return ok;
    }
}
