/*
 * Represents one ad media download stored as a row of the ad video content provider. It is built
 * either from a VAST linear media file or from a provider cursor row that restores its saved
 * fields. toContentValues gives the full column set and toUpdateValues the changing subset plus a
 * modify time; both the listener's saves and handleMissingMedia use toUpdateValues.
 * handleMissingMedia resets a file with download status 10 so it is pending again.
 */
package com.briridor.virtuososdk.ads.vast;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.briridor.virtuososdk.ads.vast.parser.VastAd;
import com.briridor.virtuososdk.database.impl.provider.AdVideoColumns;
import com.briridor.virtuososdk.di.SdkHolder;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoFile;
import com.briridor.virtuososdk.utility.CommonUtil;

import app.clock.Logger;

public class VirtuosoAdMediaFile extends VirtuosoFile
{
    public VirtuosoAdMediaFile(String clientId, VastAd.Linear.MediaFile mediaFile, String metaData)
    {
        super(mediaFile.url, clientId, -1d, mediaFile.type, metaData);
        // Sub type 9 is set again in readFromCursor, so both construction paths agree.
        setSubType(9);
    }

    /*
    Returns a ContentValues map of the fields stored in the database for this file.
     */
    @Override
    public ContentValues toContentValues()
    {
        // Includes assetUrl, metadata and contentState, which toUpdateValues leaves out, and has
        // no modifyTime.
        ContentValues values = new ContentValues();
        values.put("assetUrl", getAssetUrl());
        values.put("metadata", getMetadata());
        values.put("errorType", getErrorType());
        values.put("errorCount", getErrorCount());
        values.put("expectedSize", getExpectedSize());
        values.put("contentLength", getContentLength());
        values.put("currentSize", getCurrentSize());
        values.put("filePath",  getFilePath());
        values.put("mimeType", getMimeType());
        values.put("pending", isPending());
        values.put("completeTime", getCompleteTime());
        values.put("contentState", getContentState());
        values.put("httpStatusCode", getHttpStatusCode());
        return values;
    }

    /*
    Creates the file from the values of a database cursor.
     */
    VirtuosoAdMediaFile(Cursor cursor) {
        // Passes the _id string to the base constructor, then readFromCursor overwrites the fields
        // from the same row. The cursor must be positioned on a row that has every column read
        // there.
        super(cursor.getString(cursor.getColumnIndex("assetUrl")), cursor.getString(cursor.getColumnIndex("_id")));
        readFromCursor(cursor);
    }

    /*
    Package protected helper method to initialize values of VirtuosoFile from specific items in a cursor.
     */
    void readFromCursor(Cursor cursor)
    {
        // Description, priority and extras are not stored, so they are reset to empty, 0 and null.
        // pending is read as a short where only 1 means true.
        setAssetUrl(cursor.getString(cursor.getColumnIndex("assetUrl")));
        setAssetId(cursor.getString(cursor.getColumnIndex("_id")));
        setMetadata(cursor.getString(cursor.getColumnIndex("metadata")));
        setMimeType(cursor.getString(cursor.getColumnIndex("mimeType")));
        setCurrentSize((long)cursor.getLong(cursor.getColumnIndex("currentSize")));
        setExpectedSize(cursor.getLong(cursor.getColumnIndex("expectedSize")));
        setContentLength((long)cursor.getLong(cursor.getColumnIndex("contentLength")));
        setErrorType((int) cursor.getLong(cursor.getColumnIndex("errorType")));
        setFilePath(cursor.getString(cursor.getColumnIndex("filePath")));
        setDescription("");
        setErrorCount((long) cursor.getLong(cursor.getColumnIndex("errorCount")));
        setPending(cursor.getShort(cursor.getColumnIndex("pending")) == 1);
        setSubType(9);
        // The numeric id comes from the same _id column as the asset id.
        setId(cursor.getInt(cursor.getColumnIndex("_id")));
        setCompleteTime((long)cursor.getLong(cursor.getColumnIndex("completeTime")));
        setContentState(cursor.getInt(cursor.getColumnIndex("contentState")));
        setHttpStatusCode(cursor.getInt(cursor.getColumnIndex("httpStatusCode")));
        setPriority(0);
        setExtras(null);
    }

    @Override
    public boolean isResumable() {
        return false;
    }

    /*
    Returns a ContentValues map of the fields that change while the file downloads, used to update its database row.
     */
    public ContentValues toUpdateValues()
    {
        // Each call stamps modifyTime with the core's current timestamp, so every save through
        // this map refreshes it.
        ContentValues values = new ContentValues();
        values.put("errorType", getErrorType());
        values.put("errorCount", getErrorCount());
        values.put("currentSize", getCurrentSize());
        values.put("expectedSize", getExpectedSize());
        values.put("contentLength", getContentLength());
        values.put("filePath",  getFilePath());
        values.put("mimeType", getMimeType());
        values.put("pending", isPending());
        values.put("completeTime", getCompleteTime());
        values.put("httpStatusCode", getHttpStatusCode());
        values.put("modifyTime",Long.valueOf(new SdkHolder().getCore().getTimestamp()));
        return values;
    }

    /**
     * Called when an ad's media is wanted and has no local file. A media file recorded as complete
     * whose local copy is gone is queued for download again.
     */
    public void handleMissingMedia()
    {
        Logger.warn("Missing local media for ad media file " + getId() + ": " + getAssetUrl());
        // Only a file with download status 10 and a saved row (id above 0) is reset; any other
        // file is only logged. The reset clears the error type and current size and sets pending.
        // It then writes through toUpdateValues, which keeps the existing error count and
        // completeTime.
        if (getDownloadStatus() == 10 && getId() > 0)
        {
            setErrorType(0);
            setCurrentSize(0L);
            setPending(true);
            Context context = CommonUtil.getAppContext();
            context.getContentResolver().update(ContentUris.withAppendedId(AdVideoColumns.AdVideoUris.getContentUri(CommonUtil.getClientPackage(context)), getId()), toUpdateValues(), null, null);
        }
    }
}
