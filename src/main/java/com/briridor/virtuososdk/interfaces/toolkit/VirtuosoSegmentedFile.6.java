package com.briridor.virtuososdk.interfaces.toolkit;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import com.briridor.virtuososdk.client.AncillaryFile;
import com.briridor.virtuososdk.client.ISegment;
import com.briridor.virtuososdk.client.drm.ILicenseManager;
import com.briridor.virtuososdk.client.drm.LicenseManager;
import com.briridor.virtuososdk.client.drm.UUIDS;
import com.briridor.virtuososdk.client.drm.UnsupportedDrmException;
import com.briridor.virtuososdk.client.drm.VirtuosoDrmInitData;
import com.briridor.virtuososdk.database.impl.provider.FragmentContract;
import com.briridor.virtuososdk.drm.DrmRefreshWorker;
import com.briridor.virtuososdk.exceptions.AssetCreationFailedException;
import com.briridor.virtuososdk.internal.impl.manifeststream.ManifestStream;
import com.briridor.virtuososdk.internal.impl.manifeststream.VideoStream;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.PlaybackInfoCursor;
import com.briridor.virtuososdk.internal.interfaces.SegmentCursor;
import com.briridor.virtuososdk.manager.PermissionManager;
import com.briridor.virtuososdk.utility.CommonUtil;

import app.core.sdk.download.model.SegmentProvider;
import app.download.model.SegmentRecord;
import app.drm.event.DrmSession;
import app.clock.Logger;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

public class VirtuosoSegmentedFile extends VirtuosoAsset implements IEngVSegmentedFile {

    /**
     * Read once when the class loads, from the default download profile's batch size.
     */
    protected static final int defaultListCapacity = com.briridor.virtuososdk.download.DownloadProfile.getDefault().getMaxBatchSize();

    String assetIdentifier;
    boolean compressed = true;
    boolean drmEnabled;
    boolean hasAllLicenses2;
    String assetType2;
    String authToken;
    /** Real playlist */
    String language = "";
    byte[] cachedBytes = null;
    long bitrate = 0;
    long audioBitrate = 0;
    String resolution = null;
    long targetDuration = 0;
    long durationSeconds = -1;
    int width = -1;
    int height = -1;
    String codecs;
    boolean isComplete;
    String keyUrl;

    List<SegmentRecord> segments =null;
    SegmentSizeStats sizeStats = new SegmentSizeStats();
    SegmentedFileState state2;
    SegmentProvider segmentProvider;


    /**
     * A positive state alone is not enough. The asset permission check must also return exactly 1.
     */
    public boolean isDownloadComplete (){
        if (state <=0){
            if (Logger.isLoggable(4)){
                Logger.info("");
            }
            return false;

        }
        PermissionManager pm = new PermissionManager();
        return pm.checkAssetPermission(this.uuid) == 1;
    }

    @Override
    public boolean isReady() {
        return drmEnabled;
    }

    /**
     * Returns true only when every DRM segment holds a license. Below API 18, or when DRM is off,
     * it returns false without requesting anything.
     */
    public boolean fetchLicenses(Context context) {
            if (android.os.Build.VERSION.SDK_INT < 18) {
                if (Logger.isLoggable(Log.DEBUG)) {
                    Logger.debug("Not retrieving licenses API is less than 18");
                }
                return false;
            }
            if (!this.drmEnabled) {
                return false;
            }


            // before we do anything check if we've done it already
            if (hasAllLicenses2) {
                return true;
            }
            final UUID uuid = UUIDS.WIDEVINE_UUID;
            boolean pm = false, nm = false;
            DrmSession drmSession = null;
            try {
                List<ISegment> fragments = getDrmSegments(context);
                final int size = fragments.size();
                final IntWrapper iw = new IntWrapper();
                final ILicenseManager mgr = LicenseManager.getLicenseManager(context, this);

                // Bit 1 of the license manager version gates Widevine. Without it no requests are
                // made, so the result can only be true if every segment already has sequence 10.
                boolean widevineSupported = (mgr.getVersion() & 1) > 0;
                // Latches are keyed by segment id, so the listener can release the waiting loop
                // for the segment a response belongs to.
                final HashMap<Integer, CountDownLatch> latches = new HashMap<>();
                // Keyed by the base64 init data string. This lets a response that arrives without
                // its segment be matched by its request id.
                final HashMap<String, SegmentRecord> pendingSegments = new HashMap<String, SegmentRecord>();
                drmSession = new DrmSession(CommonUtil.getAppContext(), UUIDS.WIDEVINE_UUID, mgr, new DrmSession.DrmListener() {
                    @Override
                    public void onProvisioned() {
                        if (Logger.isLoggable(Log.DEBUG)) {
                            Logger.debug("onProvisioned");
                        }
                    }

                    @SuppressLint("NewApi")
                    @Override
                    public void onError(String requestId, byte[] responseData, SegmentRecord segment, Exception ex, int reason) {
                        // When the listener gets no segment, it falls back to the pending entry
                        // for this request id.
                        if (segment == null) {
                            segment = pendingSegments.get(requestId);
                        }
                        // If no segment can be matched, every latch is released so the waiting
                        // loop is never stuck on an unmatched response.
                        if (segment == null) {
                            Logger.error("Failed to find segment to unlatch in key response");
                            for (Integer key : latches.keySet()) {
                                latches.get(key).countDown();
                            }
                            return;
                        }

                        if (ex != null) {
                            // Reason 100 marks the whole asset complete, so isDownloadable returns
                            // false from then on. Any other reason is stored on the segment's
                            // index.
                            if (reason == 100) {
                                VirtuosoSegmentedFile.this.isComplete = true;
                            } else {
                                segment.setIndex(reason);
                                segment.deleteLocalFile(context, false);
                            }
                            if (Logger.isLoggable(Log.ERROR)) {
                                Logger.error("onKeyResponse: ", ex);
                            }
                        } else {
                            if (Logger.isLoggable(Log.DEBUG)) {
                                Logger.debug("onKeyResponse: " + new String(responseData) + " for cacheid: " + requestId);
                            }
                            // On success the segment is marked 10 and counted toward the license
                            // total that is compared with the segment count.
                            segment.setIndex(10);
                            segment.deleteLocalFile(context, false);
                            iw.value++;
                        }
                        CountDownLatch latch = latches.get(segment.getId());
                        if (latch != null) {
                            latch.countDown();
                        } else {
                            Logger.error("Failed to unlatch in key refresh");
                        }
                    }

                }, null);

                // Segments are handled one at a time. Each request is awaited before the next
                // starts.
                for (ISegment seg : fragments) {
                    SegmentRecord fr = (SegmentRecord) seg;
                    // A segment with sequence 10 already has its license, so it is counted and no
                    // request is made.
                    if (fr.getSequence() == 10) {
                        iw.value++;
                        continue;
                    }
                    // Only sequence 1 segments whose file name equals the Widevine UUID string
                    // (case ignored) are requested.
                    if (fr.getSequence() == 1 && !TextUtils.isEmpty(fr.getFileName2()) && fr.getFileName2().equalsIgnoreCase(uuid.toString()) && widevineSupported) {
                        CountDownLatch latch = new CountDownLatch(1);
                        latches.put(fr.getId(), latch);
                        try {
                        String uri = fr.getKeyUri();
                        if (!TextUtils.isEmpty(uri)) {
                            // a URL is requested directly, anything else is base64 init data
                            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                                drmSession.initFromMedia(fr);
                            } else {
                                pendingSegments.put(uri, fr);
                                drmSession.initFromDrmData(new VirtuosoDrmInitData(Collections.singletonList(new VirtuosoDrmInitData.SchemeInitData(uuid, "video/mp4", Base64.decode(uri, Base64.NO_WRAP)))));
                            }
                        } else {
                            throw new Exception("Unable to retrieve license without path");
                        }
                        } catch (UnsupportedDrmException e) {
                            if (Logger.isLoggable(Log.ERROR)) {
                                Logger.error("fetchLicenses : ", e);
                            }
                            // Any failure to start the request marks the asset complete and
                            // releases the latch, so the await below returns at once.
                            this.isComplete = true;
                            latch.countDown();
                        } catch (Exception e) {
                            if (Logger.isLoggable(Log.ERROR)) {
                                Logger.error("fetchLicenses : ", e);
                            }
                            this.isComplete = true;
                            latch.countDown();
                        }

                        // If the wait is interrupted, the stack trace is printed and the loop
                        // moves on to the next segment.
                        try {
                            // wait for the key response
                            latch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // The sequence read after the response decides which update is sent: pm
                        // when it is 10, nm otherwise.
                        if (fr.getSequence() == 10) {
                            pm = true;
                        } else {
                            nm = true;
                        }
                    }
                }
                // Example: 3 DRM segments, 2 already at sequence 10 and 1 licensed now, gives 3 ==
                // 3 and true. An exception above leaves the flag unchanged.
                this.hasAllLicenses2 = (iw.value == size);
            } catch (Exception e) {
                if (Logger.isLoggable(Log.ERROR)) {
                    Logger.error("Problem checking Licenses.", e);
                }
            } finally {
                // The session is released whether or not the loop finished.
                if (drmSession != null) {
                    drmSession.release();
                }
            }
            if (pm) {
                sendLicenseUpdate(context, true);
            }
            if (nm) {
                sendLicenseUpdate(context, false);
            }

            // The refresh schedule is renewed after every attempt that got past the early returns,
            // successful or not.
            DrmRefreshWorker.rescheduleRefresh(CommonUtil.getAppContext());

            return hasAllLicenses2;
    }

    @Override
    public long getTotalDuration() {
        return targetDuration;
    }

    /**
     * The language field caches the decompressed manifest. Only an empty value triggers
     * decompression of cachedBytes.
     */
    public String getManifest () {
        if (!TextUtils.isEmpty(language)) {
            return language;
        }
        if (cachedBytes != null) {
            try {
                language = gunzip(cachedBytes);
            } catch (IOException e) {
                if (Logger.isLoggable(Log.ERROR)) {
                    Logger.error("Could not decompress manifest");
                }
            }
        }
        // Null becomes an empty string, so callers never receive null.
        return language == null ? "" : language;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("VirtuosoSegmentedFile:[ ");
        sb.append("asset: ").append(assetId)
                .append(", curr_size: ").append(currentSize.longValue())
                .append(", expected_size: ").append((long)  expectedSize)
                .append(", frags: [ total: ").append(state2.fileCount)
                .append(", complete: ").append(state2.completedSegments.get())
                .append("], videofrags: [ total: ").append(state2.totalVideoSegments)
                .append(", complete: ").append(state2.completedVideoSegments.get())
                .append("]")
                .append("]");
        return sb.toString();
    }

    @Override
    public List<AncillaryFile> getAncillaryFiles(Context context) {
        String base = VirtuosoContentBox.getHttpServiceBase();
        if (base == null) {
            if (Logger.isLoggable(Log.WARN)) {
                Logger.warning("http service base is null, ancillary file urls are empty");
            }
        } else if (base.endsWith("/")) {
            // The trailing slash is removed because each file path is appended directly to the
            // base.
            base = base.substring(0, base.length() - 1);
        }
        ArrayList<AncillaryFile> files = new ArrayList<>();
        // Only type 9 segments are listed as ancillary files.
        for (ISegment segment : queryFragments(context, "9", null)) {
            try {
                // When no service base is set, the playback URL is null but the file is still
                // listed.
                URL playbackUrl = base != null ? new URL(base + segment.getFilePath()) : null;
                files.add(new AncillaryFile(new URL(segment.getRemotePath()), ((VirtuosoFileSegment) segment).description,
                        ((VirtuosoFileSegment) segment).tags.split(","), segment.getFilePath(), playbackUrl));
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
        // An empty result is returned as null, not as an empty list.
        return files.size() <= 0 ? null : files;
    }

    @Override
    public SegmentCursor querySegments(Context context, String where, String[] selectionArgs) {
        if (context == null)
            throw new IllegalArgumentException("Invalid Context");

        return new SegmentQueryResult(this,
                context, authority, where, selectionArgs);
    }

    @Override
    public PlaybackInfoCursor querySegmentIds(Context context, String where, String[] selectionArgs) {
        if (context == null)
            throw new IllegalArgumentException("Invalid Context");

        return new PlaybackInfoQueryResult(this,
                context, authority, where, selectionArgs);
    }

    @Override
    public void setHeader(String authToken, String assetType) {
        this.authToken = authToken;
        this.assetType2 = assetType;
    }

    @Override
    public String getKeyUrl() {
        return keyUrl;
    }

    @Override
    public int getSegmentTotal() {
        return height;
    }

    @Override
    public int getSegmentBytes() {
        return width;
    }

    @Override
    public void clearSegments() {
        // Example: 1,000,000 bytes on disk and an estimate of 900,000 gives an expected size of
        // 1,020,000.
        double size = sizeStats.estimateSize(this);

        if(Logger.isLoggable(Log.DEBUG))
        {
            Logger.debug("update expected size setting cur: " + expectedSize + " to new: " + size);
        }
        // never report less than what is already on disk
        if (size < currentSize.get())
            size = 1.02 * currentSize.get();

        expectedSize = size;
    }

    @Override
    public void setManifestUrl(String url) {
        assetIdentifier = url;
    }


    @Override
    public void loadSegments(ManifestStream stream, IEngVSegmentedFile.SegmentFileCallback listener) throws AssetCreationFailedException {
        Context ctx = CommonUtil.getSdkConfig().getApplicationContext();
        if (Logger.isLoggable(Log.DEBUG)) {
            Logger.debug("AssetUuid: " + this.getIdentifier().toString() + " populate HLS fastplay");
        }
        // A single space is not empty, so later getManifest calls return it without decompressing
        // cachedBytes.
        language = " ";
        // insert manifest

        int id = insertRootManifest(ctx, stream);
        List<FragDescriptor> entries = buildFragDescriptors(stream, stream.getBasePath(), id, true);

        // assign the fastplay flag here and check to see if we marked
        // anything
        boolean isDrm = false;
        // Non-video streams store a count of 0 on every fragment.
        int bitrate = stream instanceof VideoStream ? ((VideoStream) stream).getBitrate() : 0;
        for (FragDescriptor f : entries) {
            // Every fragment from this stream is flagged fastplay 2.
            f.fastplay = 2;
            f.count = bitrate;
            if (f.fileType == 7)
                isDrm = true;
        }
        // A partial insert fails the whole asset creation. The DRM refresh below is reached only
        // after all fragments are stored.
        if (bulkInsertFragments(entries, true, listener) != entries.size()) {
            throw new AssetCreationFailedException(this.getIdentifier(), "Could not add fragments to asset");
        }

        // A refresh is triggered only when some fragment has file type 7.
        if (isDrm)
            DrmRefreshWorker.triggerRefresh(CommonUtil.getAppContext(), this.getIdentifier());
    }

    @Override
    public void finishSegments() {
        if (Logger.isLoggable(Log.DEBUG)) {
            Logger.debug(" INITIALIZING SEGMENT PROVIDER");
        }
        // prep segments
        if (segments == null) {
            // Created only once, sized to the default batch size, and kept across calls.
            segments = new ArrayList<SegmentRecord>(defaultListCapacity);
        }
        // The check below runs only for segmented, fastplay-ready assets of subtype 8.
        if (this.isSegmentedAsset() && fastPlay && fastPlayReady && subtype == 8) {
            Context ctx = CommonUtil.getAppContext();
            if (ctx != null) {
                ContentResolver cr = ctx.getContentResolver();
                Cursor c = null;
                try {
                    Uri assets = Uri.parse(FragmentContract.fragmentUri(this.authority) + "/parent/" + this.uuid);
                    // Counts media fragments that are done (errorType 10, not pending) and are not
                    // fastplay fragments.
                    c = cr.query(assets, new String[]{"_id"}, "isRaw=0 AND fastplay=0 AND errorType=10 AND pending=0", null, null);
                    // no completed media fragments: reset the fastplay fragments and the progress counters
                    if (c != null)
                    {
                        // With no such fragments, the fastplay fragments are set back to pending
                        // with unknown sizes. The progress counters are zeroed and the asset
                        // record is saved.
                        if (c.getCount() == 0)
                        {
                            ContentValues values = new ContentValues();
                            values.put("pending", 1);
                            values.put("errorType", 1);
                            values.put("expectedSize", -1);
                            values.put("contentLength", -1);
                            cr.update(assets, values, "isRaw=0 AND fastplay!=0", null);
                            state2.completedVideoSegments.set(0);
                            state2.completedSegments.set(0);
                            state2.averageRate.set(0.0);
                            state2.downloadRate.set(0.0);
                            CommonUtil.getSdkConfig().getEngine().getAssetManager().updateAsset(this, true);
                        }
                    }
                } catch (Exception e) {
                    if (Logger.isLoggable(Log.WARN)) {
                        Logger.warning("Issue with checking segments on fastplay DASH asset prior to download" + e.getMessage());
                    }
                } finally {
                    // The cursor is closed on every path, including after an exception.
                    if (c != null)
                        c.close();
                }
            }
        }
    }



    /**
     * A mutable holder, because the anonymous listener cannot assign a captured local.
     */
    private static final class IntWrapper {
        private int value = 0;
    }
    private static class FragDescriptor {
        String url;
        long duration;
        boolean encrypted;
        String encMethod;
        String encData;
        String rawTag;
        String rawData;
        int fileType;
        String fileSubtype;
        String rawAttribs;
        int rawParent;
        int rawId;
        boolean encrypted2 = false;
        boolean isRaw = false;
        int fastplay = 0;
        int count = 0;
        long expectedSize = -1;
        int sequence = 0;
    }
    public List<ISegment> queryFragments(Context context, String query, String subtype) {
        // At least one of query and subtype must be non-empty. Otherwise an
        // IllegalArgumentException is thrown.
        if (!TextUtils.isEmpty(query) || !TextUtils.isEmpty(subtype))
            return getSegmentsWhere(context, buildFileSelection(query, subtype), buildSelectionArgs(query, subtype));
        throw new IllegalArgumentException("Invalid types");
    }


    @Override
    public int getVariantCount() {
        return state2.fileCount;
    }

    @Override
    public int getPendingCount() {
        return state2.completedVideoSegments.get();
    }

    public List<ISegment> getDrmSegments(Context context) {
        return queryFragments(context, "7", null);
    }

    @Override
    public boolean isDownloadable(Context context) {
        // An asset marked complete by a license failure is never downloadable again.
        if (isComplete)
            return false;

        if (!drmEnabled) {
            return true;
        } else {
            // The flag is cached once true. Until then, each call recounts the DRM segments with
            // sequence 10.
            if (hasAllLicenses2) {
                return true;
            } else {
                try {
                    List<ISegment> segments = getDrmSegments(context);
                    int size = segments.size();
                    int licensesDownloaded = 0;
                    for (ISegment seg : segments) {
                        if (((SegmentRecord) seg).getSequence() == 10) {
                            licensesDownloaded++;
                        }
                    }
                    hasAllLicenses2 = (licensesDownloaded == size);
                } catch (Exception e) {
                    if (Logger.isLoggable(Log.ERROR)) {
                        Logger.error("Problem checking Licenses.", e);
                    }
                    // On a query error the previous flag is returned unchanged.
                    return hasAllLicenses2;
                }

                return hasAllLicenses2;
            }
        }
    }


    /*****************************************************
     *
     * Parcelable implementation
     *
     ****************************************************/


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel values are read back by position. The order and types written here fix the
        // format, starting after the parent's fields.
        super.writeToParcel(dest, flags);

        writeNullableString(dest, assetIdentifier);

        dest.writeInt(state2.fileCount);
        dest.writeInt(state2.totalVideoSegments);
        dest.writeInt(state2.completedSegments.get());
        dest.writeInt(state2.completedVideoSegments.get());

        dest.writeLong(bitrate);

        dest.writeLong(audioBitrate);

        writeNullableString(dest, resolution);

        // The manifest is compressed lazily on the first write and reused afterwards.
        if (cachedBytes == null) {
            try {
                cachedBytes = gzipCompress(getManifest());
            } catch (IOException e) {
            }
        }

        // The length is written explicitly before the array.
        dest.writeInt(cachedBytes.length);
        dest.writeByteArray(cachedBytes);

        dest.writeLong(targetDuration);
        dest.writeInt(compressed ? 1 : 0);
        writeNullableString(dest, assetType2);
        writeNullableString(dest, authToken);
        writeNullableString(dest, codecs);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeInt(drmEnabled ? 1 : 0);
        dest.writeInt(isComplete ? 1 : 0);
        dest.writeInt(hasAllLicenses2 ? 1 : 0);
        writeNullableString(dest, keyUrl);
        dest.writeLong(durationSeconds);
        dest.writeInt(this.state2.retryCount.get());
    }

}
