package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.text.TextUtils;

import app.clock.Logger;

import com.briridor.virtuososdk.internal.interfaces.EngSettings;
import com.briridor.virtuososdk.internal.interfaces.IEngVFile;
import com.briridor.virtuososdk.internal.interfaces.SettingsRegistry;
import com.briridor.virtuososdk.utility.CommonUtil;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * A single downloadable file (identifier type 1): one remote URL, one local file. Its row keeps the download
 * status ("errorType"), the sizes, the local path, the MIME type, whether it is pending and when it completed.
 * Ad media files are files of this kind.
 */
public class VirtuosoFile extends VirtuosoAsset implements IEngVFile {

    String mimeType;
    String metadata;
    /** The local file the download writes. */
    String filePath;
    boolean pending;
    long completeTime;
    int contentState;
    String signature;
    boolean requiresCellularData;

    public VirtuosoFile(Parcel in) {
        super();
        readFromParcel(in);
    }

    VirtuosoFile(Cursor c) {
        this(column(c, "assetUrl"), column(c, "assetId"));
        loadFromCursor(c);
    }

    public VirtuosoFile(String assetUrl, String assetId) {
        super(1, 0);
        this.url = assetUrl;
        this.assetId = assetId;
    }

    public VirtuosoFile(String assetUrl, String assetId, double expectedSize, String mimeType, String metadata) {
        this(assetUrl, assetId);
        this.expectedSize = expectedSize;
        this.mimeType = mimeType;
        this.metadata = metadata;
    }

    private static String column(Cursor c, String name) {
        int i = c.getColumnIndex(name);
        return i < 0 ? null : c.getString(i);
    }

    private void loadFromCursor(Cursor c) {
        int i;
        if ((i = c.getColumnIndex("_id")) >= 0) id = c.getInt(i);
        if ((i = c.getColumnIndex("uuid")) >= 0 && !c.isNull(i)) uuid = c.getString(i);
        if ((i = c.getColumnIndex("subContentType")) >= 0) subtype = c.getInt(i);
        if ((i = c.getColumnIndex("description")) >= 0) fileName = c.getString(i);
        if ((i = c.getColumnIndex("currentSize")) >= 0) currentSize.set(c.getLong(i));
        if ((i = c.getColumnIndex("expectedSize")) >= 0) expectedSize = c.getLong(i);
        if ((i = c.getColumnIndex("contentLength")) >= 0) contentLength = c.getLong(i);
        if ((i = c.getColumnIndex("errorType")) >= 0) state = c.getInt(i);
        if ((i = c.getColumnIndex("errorCount")) >= 0) errorCount = c.getLong(i);
        if ((i = c.getColumnIndex("filePath")) >= 0) filePath = c.getString(i);
        if ((i = c.getColumnIndex("mimeType")) >= 0) mimeType = c.getString(i);
        if ((i = c.getColumnIndex("pending")) >= 0) pending = c.getShort(i) == 1;
        if ((i = c.getColumnIndex("completeTime")) >= 0) completeTime = c.getLong(i);
        if ((i = c.getColumnIndex("contentState")) >= 0) contentState = c.getInt(i);
        if ((i = c.getColumnIndex("httpStatusCode")) >= 0) httpStatusCode = c.getInt(i);
        if ((i = c.getColumnIndex("customHeaders")) >= 0) headersJson = c.getString(i);
    }

    @Override
    protected void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        mimeType = readNullableString(in);
        metadata = readNullableString(in);
        filePath = readNullableString(in);
        pending = in.readInt() == 1;
        completeTime = in.readLong();
        contentState = in.readInt();
        signature = readNullableString(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        writeNullableString(dest, mimeType);
        writeNullableString(dest, metadata);
        writeNullableString(dest, filePath);
        dest.writeInt(pending ? 1 : 0);
        dest.writeLong(completeTime);
        dest.writeInt(contentState);
        writeNullableString(dest, signature);
    }

    /** The values of the file's row. */
    @Override
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("assetId", assetId);
        cv.put("uuid", getKey());
        cv.put("assetUrl", url);
        cv.put("description", fileName);
        cv.put("currentSize", getCurrentSize());
        cv.put("expectedSize", expectedSize);
        cv.put("contentLength", contentLength);
        cv.put("errorType", state);
        cv.put("errorCount", errorCount);
        cv.put("filePath", filePath);
        cv.put("mimeType", mimeType);
        cv.put("pending", pending);
        cv.put("completeTime", completeTime);
        cv.put("contentState", contentState);
        cv.put("httpStatusCode", httpStatusCode);
        cv.put("contentType", type);
        cv.put("subContentType", subtype);
        cv.put("customHeaders", headersJson);
        return cv;
    }

    // MARK: the row's values

    public String getAssetUrl() {
        return url;
    }

    public void setAssetUrl(String assetUrl) {
        this.url = assetUrl;
    }

    public String getMetadata() {
        return metadata;
    }

    public void setMetadata(String metadata) {
        this.metadata = metadata;
    }

    public void setDescription(String description) {
        this.fileName = description;
    }

    /** The download status (the row's errorType). */
    public int getErrorType() {
        return state;
    }

    public void setErrorType(int status) {
        this.state = status;
    }

    public long getErrorCount() {
        return errorCount;
    }

    public void setErrorCount(long errorCount) {
        this.errorCount = errorCount;
    }

    public void setCurrentSize(long size) {
        currentSize.set(size);
    }

    public void setExpectedSize(long size) {
        this.expectedSize = size;
    }

    public double getContentLength() {
        return contentLength;
    }

    public void setContentLength(long length) {
        this.contentLength = length;
    }

    /** The local file of the download. */
    @Override
    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String path) {
        this.filePath = path;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public boolean isPending() {
        return pending;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public long getCompleteTime() {
        return completeTime;
    }

    public void setCompleteTime(long completeTime) {
        this.completeTime = completeTime;
    }

    public int getContentState() {
        return contentState;
    }

    public void setContentState(int contentState) {
        this.contentState = contentState;
    }

    public void setHttpStatusCode(int httpStatusCode) {
        this.httpStatusCode = httpStatusCode;
    }

    /** The request headers, kept as JSON under "headers"; null clears them. */
    public void setExtras(Bundle extras) {
        this.headersJson = extras == null ? null : CommonUtil.bundleToJson(extras, "headers");
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    /** The download status of the file. */
    @Override
    public int getState() {
        return state;
    }

    public void setState(int status) {
        this.state = status;
    }

    public int getDownloadStatus() {
        return state;
    }

    /** A file URL of the downloaded file; null while there is no local file. */
    public String getLocalUrl() {
        if (TextUtils.isEmpty(filePath)) {
            return null;
        }
        File file = new File(filePath);
        return file.exists() ? Uri.fromFile(file).toString() : null;
    }

    /**
     * The file is wanted but has no local media: one recorded as complete is set back to pending (status 1), so
     * that it is downloaded again.
     */
    public void handleMissingMedia() {
        if (state == 10) {
            Logger.warn("Media file " + getKey() + " is complete but its local file is missing: downloading it again");
            state = 1;
            pending = true;
            completeTime = 0;
            currentSize.set(0);
        }
    }

    /** Whether an interrupted download may continue from the bytes already written. */
    public boolean isResumable() {
        return true;
    }

    // MARK: IAsset, DownloadableAsset and IEngVFile

    /** A file has no ads. */
    @Override
    public int getErrorCode() {
        return 0;
    }

    @Override
    public long getSize() {
        return (long) getCurrentSize();
    }

    @Override
    public long getFileSize() {
        return (long) expectedSize;
    }

    @Override
    public double getScore() {
        return getExpectedSize();
    }

    /** The remote URL of the file. */
    @Override
    public URL getUrl() throws MalformedURLException {
        return new URL(url);
    }

    @Override
    public boolean isComplete() {
        return state == 10;
    }

    @Override
    public int getRetryCount2() {
        return (int) errorCount;
    }

    @Override
    public void setRequiresCellularData(boolean requiresCellularData) {
        this.requiresCellularData = requiresCellularData;
    }

    @Override
    public void setPlayable(boolean playable) {
        this.fastPlayReady = playable;
    }

    @Override
    public void setTotalSize(long totalSize) {
        this.expectedSize = totalSize;
    }

    /** The MIME type the download expects; empty when any will do. */
    @Override
    public String getLocalPath2() {
        return mimeType;
    }

    /** The local file of the download. */
    @Override
    public String getRemotePath() {
        return filePath;
    }

    @Override
    public void initialize(EngSettings engSettings, SettingsRegistry engRegistry, Context context) {
        if (TextUtils.isEmpty(filePath)) {
            filePath = com.briridor.virtuososdk.utility.MediaFileSigner.buildLocalPath(this, engSettings, engRegistry, context);
        }
    }

    @Override
    public String getFilePath2() {
        return filePath;
    }

    @Override
    public void setTempPath(String path) {
        this.filePath = path;
    }

    /** Sets the MIME type the download expects when none is set. */
    @Override
    public void setFinalPath(String mimeType) {
        this.mimeType = mimeType;
    }
}
