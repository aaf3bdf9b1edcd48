/*
 * A file segment that, when fast play is not disabled and its fastplay field equals 2, treats
 * itself as already downloaded. In that case reset marks it complete instead of restoring download
 * state, and both the offset and the duration setter use currentSize. The segment shares the
 * parent file's fileState, and every reset increments that state's activeRequests counter.
 */
package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.ContentValues;
import android.database.Cursor;

import com.briridor.virtuososdk.di.SdkHolder;

public class FastPlayFileSegment extends VirtuosoSegmentedFile.VirtuosoFileSegment {

    VirtuosoSegmentedFile.SegmentedFileState fileState;
    final boolean fastPlayDisabled;

    public FastPlayFileSegment(Cursor c, VirtuosoSegmentedFile f, boolean disabled) {
        super(c, f);
        fastPlayDisabled = disabled;
        // The cast requires f to be a VirtuosoFastPlayFile; passing any other
        // VirtuosoSegmentedFile throws ClassCastException.
        fileState = (((VirtuosoFastPlayFile)f)).fileState;
    }

    @Override
    public void reset()
    {
        boolean fastplayEntry = false;
        // Counted on every reset, whether or not the fast-play branch below is taken.
        fileState.activeRequests.incrementAndGet();

        if (!fastPlayDisabled && fastplay == 2) {

            //set this new entry as complete and set size to match expected
            completeTime = (new SdkHolder()).getCore().getTime();
            errorType = 10;
            pending = false;

            //ensure we set to Complete
            complete = true;

            //ensure the size is set to the expected
            if (expectedSize > -1)
            {
                currentSize = expectedSize;
            }

            fastplayEntry = true;
        }

        if (!fastplayEntry)
        {
            // Reached for segments whose fastplay is not 2, or for every segment when fast play is
            // disabled.
            super.reset();
        }
    }

    @Override
    public ContentValues toContentValues(boolean addId)
    {
        ContentValues cv = new ContentValues();
        cv.put( "currentSize", currentSize);
        cv.put( "expectedSize", expectedSize);
        cv.put( "contentLength", contentLength);
        cv.put( "errorType", errorType);
        cv.put( "httpStatusCode", httpStatusCode);
        cv.put( "filePath", filePath);
        cv.put( "pending", pending ? 1 : 0);
        cv.put( "fileType", fileType);
        cv.put( "fileSubtype", fileSubtype);
        cv.put( "mimeType", mimeType);
        // A completeTime of 0 or 1 is left out of the values, so the stored column is not updated
        // from them.
        if (completeTime > 1) {
            cv.put("completeTime", completeTime);
        }
        cv.put("fastplay", fastplay);
        cv.put("fpBitRate", fpBitRate);
        return cv;
    }

    @Override
    public double getOffset() {
        if (!fastPlayDisabled && fastplay == 2)
        {
            // For fast-play segments currentSize holds the value given to setDurationSecondsValue,
            // so after setDurationSecondsValue(6.0) this returns 6.0.
            return currentSize;
        }

        return super.getOffset();
    }

    @Override
    public void setDurationSecondsValue(double dur) {
        if (!fastPlayDisabled && fastplay == 2)
        {
            currentSize = dur;
        }
        else
        {
            super.setDurationSecondsValue(dur);
        }
    }
}
