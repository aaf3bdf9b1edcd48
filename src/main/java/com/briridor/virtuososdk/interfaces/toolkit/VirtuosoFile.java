/*
 * Holds the state of one remote url downloaded to one local file and moves that state between
 * three forms. The cursor constructor and toContentValues map it to and from an asset row, and
 * readFromParcel and writeToParcel copy it across a Parcel. The engine-facing methods expose it to
 * the downloader. Many fields, such as url, assetId, errorType, errorCount, expectedSize and
 * contentLength, live in VirtuosoAsset and are shared by all three paths. While bytes are written,
 * tempPath is preferred as the working path; filePath is the finished location, and errorType 10
 * marks completion.
 */
package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.text.TextUtils;

import com.briridor.virtuososdk.internal.interfaces.EngSettings;
import com.briridor.virtuososdk.internal.interfaces.IEngVFile;
import com.briridor.virtuososdk.internal.interfaces.SettingsRegistry;
import com.briridor.virtuososdk.utility.MediaFileSigner;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * A single-file download (identifier type 1): one remote url fetched to one local file. The asset
 * row columns it keeps are those of AssetContract (assetUrl, filePath, mimeType, description,
 * contentState, ...); ad media files keep the same ones in the advideo table.
 */
public class VirtuosoFile extends VirtuosoAsset implements IEngVFile {

    String metadata;
    String mimeType;
    /** Local path of the finished file. */
    String filePath;
    /** Local path the file is written to while it downloads. */
    String tempPath;
    int contentState;
    Bundle extras;
    boolean playable;
    /**
     * Defaults to true; the cursor constructor does not read it, so a file loaded from a row keeps
     * true until a parcel or setRequiresCellularData changes it.
     */
    boolean requiresCellularData = true;
    long totalSize;
    /** Set while the file waits to be downloaded. */
    boolean pending;
    long completeTime;
    /** Download state of the file (1 when queued for download). */
    int fileState;
    String signature;

    /**
     * Every non-parcel constructor ends here, fixing the identifier type at 1 and taking the
     * subtype from the caller.
     */
    private VirtuosoFile(int subType) {
        super(1, subType);
    }

    /**
     * A new file to download from url, kept under assetId.
     */
    public VirtuosoFile(String url, String assetId, double expectedSize, String mimeType, String metadata) {
        // Chains through the two-argument constructor, which passes subtype 0 to the private one,
        // so a file created this way always has subtype 0.
        this(url, assetId);
        this.expectedSize = expectedSize;
        this.mimeType = mimeType;
        this.metadata = metadata;
        setPending(true);
    }

    public VirtuosoFile(String url, String assetId) {
        this(0);
        this.url = url;
        this.assetId = assetId;
    }

    public VirtuosoFile(Parcel in) {
        // All fields, including the superclass's, come from the parcel, read in the order
        // writeToParcel wrote them.
        readFromParcel(in);
    }

    /**
     * From an asset row (AssetContract.columnNames).
     */
    VirtuosoFile(Cursor c) {
        // The subtype is read first because the private constructor needs it; every column is then
        // looked up by name, so column order in the row does not matter.
        this(c.getInt(c.getColumnIndex("subContentType")));
        setUuid(c.getString(c.getColumnIndex("uuid")));
        setId(c.getInt(c.getColumnIndex("_id")));
        assetId = c.getString(c.getColumnIndex("assetId"));
        url = c.getString(c.getColumnIndex("assetUrl"));
        fileName = c.getString(c.getColumnIndex("description"));
        filePath = c.getString(c.getColumnIndex("filePath"));
        mimeType = c.getString(c.getColumnIndex("mimeType"));
        setCurrentSize(c.getLong(c.getColumnIndex("currentSize")));
        setExpectedSize(c.getLong(c.getColumnIndex("expectedSize")));
        setContentLength(c.getLong(c.getColumnIndex("contentLength")));
        setErrorType(c.getInt(c.getColumnIndex("errorType")));
        setErrorCount(c.getLong(c.getColumnIndex("errorCount")));
        // A stored value of 1 means pending; any other value reads as not pending.
        setPending(c.getShort(c.getColumnIndex("pending")) == 1);
        setCompleteTime(c.getLong(c.getColumnIndex("completeTime")));
        contentState = c.getInt(c.getColumnIndex("contentState"));
        setHttpStatusCode(c.getInt(c.getColumnIndex("httpStatusCode")));
        headersJson = c.getString(c.getColumnIndex("customHeaders"));
    }

    @Override
    protected void readFromParcel(Parcel in) {
        // The superclass reads its fields first, then this class's fields in a fixed order;
        // reading one field out of step shifts every later read.
        super.readFromParcel(in);
        // The nullable helpers let a null string survive the round trip rather than becoming
        // empty.
        metadata = readNullableString(in);
        mimeType = readNullableString(in);
        filePath = readNullableString(in);
        tempPath = readNullableString(in);
        contentState = in.readInt();
        playable = in.readInt() == 1;
        requiresCellularData = in.readInt() == 1;
        totalSize = in.readLong();
        // This class's loader is passed so any parcelables inside the bundle can be unmarshalled.
        extras = in.readBundle(getClass().getClassLoader());
        pending = in.readInt() == 1;
        completeTime = in.readLong();
        fileState = in.readInt();
        signature = readNullableString(in);
    }

    /** Must stay in step with readFromParcel. */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        writeNullableString(dest, metadata);
        writeNullableString(dest, mimeType);
        writeNullableString(dest, filePath);
        writeNullableString(dest, tempPath);
        dest.writeInt(contentState);
        dest.writeInt(playable ? 1 : 0);
        dest.writeInt(requiresCellularData ? 1 : 0);
        dest.writeLong(totalSize);
        dest.writeBundle(extras);
        dest.writeInt(pending ? 1 : 0);
        dest.writeLong(completeTime);
        dest.writeInt(fileState);
        writeNullableString(dest, signature);
    }

    /** The asset row columns of this file. */
    @Override
    public ContentValues toContentValues() {
        // Only these columns are written; metadata, tempPath, playable, requiresCellularData,
        // totalSize, extras, fileState and signature travel in the parcel only.
        ContentValues values = new ContentValues();
        values.put("uuid", getKey());
        values.put("assetId", assetId);
        values.put("assetUrl", url);
        values.put("description", fileName);
        values.put("filePath", filePath);
        values.put("mimeType", mimeType);
        values.put("currentSize", (long) getCurrentSize());
        // expectedSize is a double, so the cast drops any fraction: 1500.9 is stored as 1500.
        values.put("expectedSize", (long) expectedSize);
        values.put("contentLength", (long) contentLength);
        values.put("errorType", errorType);
        values.put("errorCount", errorCount);
        // The boolean is written here and read back in the cursor constructor as a short compared
        // with 1.
        values.put("pending", isPending());
        values.put("completeTime", getCompleteTime());
        values.put("contentState", contentState);
        values.put("contentType", getType());
        values.put("subContentType", subtype);
        values.put("httpStatusCode", httpStatusCode);
        values.put("customHeaders", headersJson);
        return values;
    }

    /** Whether an interrupted download continues from the bytes already written. */
    public boolean isResumable() {
        return true;
    }

    public String getAssetUrl() {
        return url;
    }

    public void setAssetUrl(String url) {
        this.url = url;
    }

    public String getMetadata() {
        return metadata;
    }

    public void setMetadata(String metadata) {
        this.metadata = metadata;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    @Override
    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setDescription(String description) {
        this.fileName = description;
    }

    public int getErrorType() {
        return errorType;
    }

    public void setErrorType(int errorType) {
        this.errorType = errorType;
    }

    public void setErrorCount(long errorCount) {
        this.errorCount = errorCount;
    }

    public void setCurrentSize(long size) {
        currentSize.set(size);
    }

    public void setExpectedSize(long size) {
        expectedSize = size;
    }

    public void setContentLength(long length) {
        contentLength = length;
    }

    public boolean isPending() {
        return pending;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getCompleteTime() {
        return completeTime;
    }

    public void setCompleteTime(long completeTime) {
        this.completeTime = completeTime;
    }

    public void setHttpStatusCode(int httpStatusCode) {
        this.httpStatusCode = httpStatusCode;
    }

    @Override
    public int getState() {
        return fileState;
    }

    public void setState(int state) {
        fileState = state;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public int getErrorCount() {
        // The stored count is a long, so this narrows it to an int.
        return (int) errorCount;
    }

    public double getContentLength() {
        return contentLength;
    }

    public int getContentState() {
        return contentState;
    }

    public void setContentState(int contentState) {
        this.contentState = contentState;
    }

    public void setSubType(int subType) {
        this.subtype = subType;
    }

    public void setExtras(Bundle extras) {
        this.extras = extras;
    }

    @Override
    public Bundle getExtras() {
        // Falls back to the superclass's extras when none were set or parceled.
        return extras != null ? extras : super.getExtras();
    }

    /** The download status: the error type, 10 once the file is complete. */
    public int getDownloadStatus() {
        return errorType;
    }

    /** The file url of the downloaded file, or null when there is none on disk. */
    public String getLocalUrl() {
        // Existence is checked on each call, so the result becomes null as soon as the file is
        // removed from disk, even if filePath is still set.
        if (TextUtils.isEmpty(filePath) || !new File(filePath).exists())
            return null;
        return Uri.fromFile(new File(filePath)).toString();
    }

    // MARK: IEngVFile

    @Override
    public void initialize(EngSettings settings, SettingsRegistry registry, Context context) {
        // The signature is computed from this file together with the settings, registry and
        // context, then kept so it is written to the parcel.
        setSignature(MediaFileSigner.sign(this, settings, registry, context));
    }

    @Override
    public String getFilePath2() {
        // Returns the temporary path whenever one has been set, otherwise the final path.
        return tempPath != null ? tempPath : filePath;
    }

    @Override
    public void setTempPath(String path) {
        tempPath = path;
    }

    @Override
    public void setFinalPath(String path) {
        filePath = path;
    }

    @Override
    public String getLocalPath2() {
        return filePath;
    }

    @Override
    public String getRemotePath() {
        return url;
    }

    @Override
    public URL getUrl() throws MalformedURLException {
        // A null or empty url yields null instead of throwing; a non-empty url that cannot be
        // parsed throws MalformedURLException.
        return TextUtils.isEmpty(url) ? null : new URL(url);
    }

    @Override
    public int getErrorCode() {
        return errorType;
    }

    @Override
    public double getQuality() {
        // A single file has no quality levels, so this is always 0.
        return 0;
    }

    @Override
    public long getFileSize() {
        // Reports the bytes written so far, while getSize reports the expected total.
        return (long) getCurrentSize();
    }

    @Override
    public long getSize() {
        return (long) expectedSize;
    }

    @Override
    public double getScore() {
        // The score equals the expected size, for example 2000000 for a file expected to be
        // 2000000 bytes.
        return expectedSize;
    }

    @Override
    public int getRetryCount2() {
        return (int) errorCount;
    }

    @Override
    public boolean isComplete() {
        // This is the same errorType value that getDownloadStatus and getErrorCode return, so all
        // three agree once it reaches 10.
        return errorType == 10;
    }

    @Override
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public void setPlayable(boolean playable) {
        this.playable = playable;
    }

    @Override
    public void setRequiresCellularData(boolean requiresCellularData) {
        this.requiresCellularData = requiresCellularData;
    }

    @Override
    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }
}
