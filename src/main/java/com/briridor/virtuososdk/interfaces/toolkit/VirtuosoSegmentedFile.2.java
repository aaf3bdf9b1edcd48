package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.client.IAssetPermission;
import com.briridor.virtuososdk.client.ISegment;
import com.briridor.virtuososdk.client.drm.LicenseManager;
import com.briridor.virtuososdk.client.drm.UUIDS;
import com.briridor.virtuososdk.exceptions.AssetCreationFailedException;
import com.briridor.virtuososdk.internal.impl.manifeststream.KeyedSegment;
import com.briridor.virtuososdk.internal.impl.manifeststream.ManifestStream;
import com.briridor.virtuososdk.internal.impl.manifeststream.ManifestType;
import com.briridor.virtuososdk.internal.impl.manifeststream.MediaSegment;
import com.briridor.virtuososdk.internal.impl.manifeststream.VideoStream;
import com.briridor.virtuososdk.internal.impl.manifeststream.VideoStreamBase;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.SegmentCursor;
import com.briridor.virtuososdk.utility.CommonUtil;

import app.download.model.PushSessionState;
import app.download.model.SegmentRecord;
import app.download.model.VariantInfo;
import app.clock.Logger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

@SuppressWarnings("unused")
public class VirtuosoSegmentedFile extends VirtuosoAsset implements IEngVSegmentedFile {
    
    private static final long AUDIO_BITRATE_DEFAULT = 64000;
    private static final long TEXT_BITRATE_DEFAULT = 1024;
    private static final long INVALID_BITRATE = Integer.MAX_VALUE;
    
    /** Set when the manifest declares drm protection */
    @SuppressWarnings("InstanceVariableMayNotBeInitialized")
    boolean drmEnabled;
    
    /** Set when the manifest declares a protection scheme that is not supported */
    boolean isComplete;
    
    /** Set when all licenses are present */
    boolean hasAllLicenses2;
    
    /** Codecs of the track */
    String codecs;
    
    @SuppressWarnings("InstanceVariableMayNotBeInitialized")
    String keyUrl;
    
    /** Default behavior for the file to check for built in encryption keys on construction */
    boolean downloadEncryptionKeys = true;
    
    /** Manifest text, empty by default */
    String language = "";
    
    @SuppressWarnings("InstanceVariableMayNotBeInitialized")
    String assetIdentifier;
    
    /** Cached gzipped manifest data */
    byte[] cachedBytes = null;
    
    /** Bitrate of track for download info */
    long bitrate = 0;
    
    /** Bitrate of audio track for download info */
    long audioBitrate = 0;
    
    /** Resolution of track for download info */
    String resolution = null;
    
    /** Target duration of track for download info */
    long targetDuration = 0;
    
    /** Duration of track for download info */
    long durationSeconds = -1;
    
    /** Width of track for download info */
    int width = -1;
    
    /** Height of track for download info */
    int height = -1;

    @SuppressWarnings("InstanceVariableMayNotBeInitialized")
    List<SegmentRecord> segments = null;
    
    private static class FragDescriptor {
        String url;
        long duration;
        boolean encrypted;
        String encMethod;
        String encData;
        boolean raw = false;
        boolean encrypted2 = false;
        String rawTag;
        String rawData;
        String rawAttribs;
        int rawParent;
        int rawId;
        int fastplay = 0;
        int fileType;
        String fileSubtype;
        int count = 0;
        long expectedSize = -1;
        int sequence = 0;
    }
    

    /**
     * Creates an HLS File from a url
     * @param createKeys Set to true if encrypted content keys should be downloaded and saved
     * @param fg      True if the file has been added to the queue
     * @return  The newly created file
     */
    public static VirtuosoSegmentedFile createHlsFile(String url, String uuid, boolean createKeys, boolean fg) {
        VirtuosoSegmentedFile h = new VirtuosoSegmentedFile(url, uuid, 6);
        h.downloadEncryptionKeys = createKeys;
        h.addedToQueue = fg;
        return h;
    }

    @Override
    public String getBaseUrl2() {
        return assetType2;
    }

    
    /** record keeping */
    final public static class SegmentedFileState {
        int fileCount = 0;					/// total number of fragments under this file
        int completedSegments = 0;		/// number of video specific fragments
        AtomicInteger activeRequests = new AtomicInteger(0);	/// total fragments completed
        AtomicInteger failedCount = new AtomicInteger(0);	/// video fragments completed
        AtomicInteger retryCount = new AtomicInteger(0);	/// segment errors in a file
        CommonUtil.AtomicDouble downloadRate = new CommonUtil.AtomicDouble();
        CommonUtil.AtomicDouble averageRate = new CommonUtil.AtomicDouble();
    }
    
    SegmentedFileState state2;
    String assetType2;
    PushSessionState assetManager;
    String authToken;
    
    
    /** Builds a list of fragment descriptors
     * @param srcStream Manifest Stream containing info about the stream of descriptors
     * @param aSrcURL Url for the original manifest file
     * @param fileType determines how the file and its fragments are processed
     * @param isSeparateStream if separate from base playlist
     * @return The list of fragment descriptors
     */
    private List<FragDescriptor> buildFragDescriptors(final ManifestStream srcStream, final String aSrcURL, final int fileType,
                                                      final boolean isSeparateStream) {
        final List<FragDescriptor> frags = new ArrayList<FragDescriptor>();
        float totalDuration = 0f;
        // The subtype stays null when the stream's uuid equals this asset's key, so only
        // separately keyed streams tag their fragments with a stream uuid.
        final String retVal = getKey().equalsIgnoreCase(srcStream.getUuid()) ? null : srcStream.getUuid();
        List<ISegment> segments = null;

        // Three states so the license manager is asked at most once per call, however many keyed
        // elements name this key format.
        int doDRMCheck = 0; // 0=Not initialized, -1 = checked and unavailable, 1 = checked and available
        for (final MediaSegment srcFragment : srcStream.getSegments()) {

            /* if this fragment is flagged it is an encryption element */
            if (srcFragment.isFlagged()) {
                if (srcFragment instanceof KeyedSegment) {
                    final KeyedSegment keySegment = (KeyedSegment)srcFragment;
                    if (Logger.isLoggable(Log.DEBUG)) {
                        Logger.debug("AssetUuid" + this.getKey().toString() + " Manifest contains drm encryption");
                    }
                    // Set for every keyed element, even one whose key format is empty or
                    // unsupported.
                    drmEnabled = true;
                    // If drm is enabled we want to try and find the pssh and insert it into a key fragment
                    if (!TextUtils.isEmpty(keySegment.getKeyFormat())) {
                        final Context context = CommonUtil.getAppContext();
                        if (segments == null) {
                            segments = getDrmSegments(context);
                        }
                        // Only this key format can add a key fragment; any other declared format
                        // sets isComplete, the unsupported protection flag.
                        if (keySegment.getKeyFormat().toLowerCase(Locale.US).contains("urn:uuid:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed")) {
                            if (doDRMCheck == 0) {
                                boolean wasInit = false;

                                // If Build version is not at least 18 - Fail right away
                                if (Build.VERSION.SDK_INT >= 18) {
                                    int v = LicenseManager.getLicenseManager(context, this).getVersion();
                                    // Only the low bit of the version counts, so 3 passes and 2
                                    // fails.
                                    wasInit = (v & 1) > 0;
                                }
                                doDRMCheck = wasInit ? 1 : -1;
                            }
                            if (doDRMCheck == 1) {
                                keyUrl = UUIDS.WIDEVINE.toString();
                                // The pssh comes inline in the key uri; with the data uri prefix
                                // removed, the rest is stored as the key fragment's url and
                                // compared with stored key uris.
                                final String psshURI = keySegment.getUri().replace("data:text/plain;base64,", "");
                                if (!TextUtils.isEmpty(psshURI)) {
                                    boolean newKey = true;
                                    // check segments to see if pssh already exists
                                    for (final ISegment seg : segments) {
                                        if (seg.getKeyUri().equals(psshURI)) {
                                            newKey = false;
                                            break;
                                        }
                                    }
                                    if (newKey) {
                                        // Key fragments are raw, of type 7, with rawId -1.
                                        // rawParent is left at 0, so toContentValues stores
                                        // errorType 0 for them because encrypted2 is false.
                                        FragDescriptor f = new FragDescriptor();
                                        f.raw = true;
                                        f.fileType = 7;
                                        f.url = psshURI;
                                        f.encrypted2 = false;
                                        f.rawId = -1;
                                        f.rawData = UUIDS.WIDEVINE.toString();
                                        f.sequence = keySegment.getSequence();
                                        frags.add(f);
                                    }
                                } else {
                                    if (Logger.isLoggable(Log.WARN)) {
                                        Logger.warning("Missing pssh for widevine declaration in HLS manifest: " + keySegment.getUri());
                                    }
                                }
                            }
                        } else {
                            isComplete = true;
                        }
                    }
                } else {
                    final String aURI = srcFragment.getUri();
                    if (Logger.isLoggable(Log.DEBUG)) {
                        Logger.debug("AssetUuid" + this.getKey().toString() + " Manifest Element is encrypted");
                    }
                    // Key elements are resolved against the manifest url with resolveUrl, unlike
                    // media segments below, which are joined as plain strings.
                    final String resolved = resolveUrl(aURI, aSrcURL);
                    final FragDescriptor f = new FragDescriptor();
                    f.url = resolved;
                    f.encrypted = true;
                    f.fileType = fileType;
                    f.fileSubtype = retVal;
                    f.sequence = srcFragment.getSequence();
                    frags.add(f);
                }
            } else {
                final String aURI = srcFragment.getUri();
                float fp = srcFragment.getDuration();
                String loadUrl = aURI;
                if (!loadUrl.startsWith("http")) {
                    loadUrl = aSrcURL;
                    if (!aURI.startsWith("/") && !loadUrl.endsWith("/")) {
                        loadUrl += "/";
                    }
                    loadUrl += aURI;
                }
                if (Logger.isLoggable(Log.DEBUG)) {
                    Logger.debug("AssetUuid" + this.getKey() + " Manifest Element" + " : u[" +
                            loadUrl + "] d[" + fp + "]" +
                            " ei:{u[]" + " }" + " t[" +
                            srcStream.getManifestType() + "]" + " s[" + srcStream.getUuid() + "]");
                }
                final FragDescriptor f = new FragDescriptor();
                f.url = loadUrl;
                // Stored in whole milliseconds, truncated, so 4.5 s becomes 4500.
                f.duration = (long) (fp * 1000);
                f.fileType = fileType;
                f.fileSubtype = retVal;
                f.sequence = srcFragment.getSequence();
                // Only type 2 fragments add to the total, so other tracks never set the asset
                // duration.
                if (f.fileType == 2)
                    totalDuration += fp;
                frags.add(f);
            }
        }
        // video is master duration
        if (totalDuration > durationSeconds && !isSeparateStream)
            durationSeconds = (long) totalDuration;
        return frags;
    }
    

    
    /** Add segments for a list of fragment descriptors
     *
     * @param fragments list of fragment descriptors
     * @param includeRaw true if raw fragments are to be added too
     * @return The list of added segments
     */
    private List<ISegment> addSegmentDescriptors(final List<FragDescriptor> fragments, final boolean includeRaw) {
        // Null is rejected; an empty list adds nothing and leaves the counters as they are.
        if (fragments == null)
            throw new IllegalArgumentException("aFragments cannot be null");

        int fCount = 0;
        int fActual = 0;
        final ArrayList<ISegment> ret = new ArrayList<ISegment>();

        for (int i = 0; i < fragments.size(); ++i) {
            final FragDescriptor frag = fragments.get(i);
            // Raw fragments are skipped unless includeRaw is set, and the counts below cover only
            // the segments actually created.
            if (includeRaw || (!frag.raw)) {
                ret.add(new VirtuosoFileSegment(frag, this));
                ++fCount;
                if(frag.fileType == 2)
                    ++fActual;
            }
        }
        // The counters are added to rather than reset, so adding the same list twice counts its
        // fragments twice.
        state2.fileCount += fCount;
        state2.completedSegments += fActual;
        if (Logger.isLoggable(Log.DEBUG)) {
            Logger.debug("AssetUuid" + this.getKey().toString() + " addSegmentDescriptors: Added total frags " + fCount + " of which video are " + fActual);
        }
        return ret;
    }


    /** Builds the local playlist path for a url
     * @param url the url to use
     * @return A string containing the built path, empty for other file types.
     */
    private String resolvePath(final String url) {
        String ret = "";
        
        // Only kinds 6 and 8 get a path; any other value returns the empty string. For 6 the last
        // flag is false when assetType2 starts with "U"; for 8 it is always true.
        final int minBitrate = getMinBitrate();
        if (minBitrate == 6)
            ret = CommonUtil.buildPlaylistPath(url, assetIdentifier, getKey(), 6, !assetType2.startsWith("U"));
        else if (minBitrate == 8)
            ret = CommonUtil.buildPlaylistPath(url, assetIdentifier, getKey(), 8, true);
        
        return (ret);
    }
    
    /** unzip a gzip byte array
     *
     * @param compressed the zipped array
     * @return a string containing the extracted file
     * @throws IOException if the data cannot be read
     */
    public static String gunzip(final byte[] compressed) throws IOException {
        // 32 bytes is used both as the GZIPInputStream buffer size and as the read chunk size.
        // Input that is not gzip data throws IOException.
        int DEFAULT_BUFFER_SIZE = 32;
        final ByteArrayInputStream byteStream = new ByteArrayInputStream(compressed);
        final GZIPInputStream           gzipStream = new GZIPInputStream ( byteStream, DEFAULT_BUFFER_SIZE );
        int                             count = 0;
        byte                            data[] = new byte [ DEFAULT_BUFFER_SIZE ];
        
        final StringBuilder sb = new StringBuilder();
        
        while ((count = gzipStream.read ( data ) ) != -1)
            sb.append(new String(data, 0, count));
        
        gzipStream.close ();
        byteStream.close ();
        
        return (sb.toString ());
    }

    
    /** Set the video track info
     *
     * @param s    The master stream
     * @param audio The other streams
     * @throws AssetCreationFailedException if there was a problem creating the file
     */
    private void setVideoTrackInfo(final ManifestStream s, List<? extends ManifestStream> audio) throws AssetCreationFailedException {
        // Anything but a VideoStream aborts asset creation before any size is set.
        if (!(s instanceof VideoStream))
            throw new AssetCreationFailedException("Video track stored in incorrect format");

        VideoStreamBase vs = (VideoStream) s;
        updateResolution(vs.getResolution());
        bitrate = vs.getBitrate();

        long bitrate8Bits;
        // With no usable bitrate, 50 KiB per second is assumed; otherwise bits per second are
        // divided by 8 to give bytes per second.
        if (bitrate == INVALID_BITRATE) {
            bitrate8Bits = 50 * 1024L;
        } else {
            bitrate8Bits = bitrate / 8;
        }
        // durationSeconds must already be set, since the estimate scales with it. 600 s at
        // 2,000,000 bps gives 150,000,000. One audio track adds 38,400,000 and one subtitle track
        // adds 614,400.
        expectedSize = durationSeconds * bitrate8Bits;
        if(audio != null && audio.size() > 0) {
            // add the sizes of the other tracks
            for(ManifestStream t:audio){
                // Tracks other than captions, subtitles and audio add nothing to the estimate.
                if(t.getManifestType() == ManifestType.ManifestTypeCC ||
                        t.getManifestType() == ManifestType.ManifestTypeSubtitles){
                    expectedSize+= (durationSeconds * TEXT_BITRATE_DEFAULT);
                }else{
                    if(t.getManifestType() == ManifestType.ManifestTypeAudio){
                        expectedSize+= (durationSeconds * AUDIO_BITRATE_DEFAULT);
                    }
                }
            }
        }

        // A 20% margin; the compound assignment truncates back to long, so 189,014,400 becomes
        // 226,817,280.
        expectedSize *= 1.2;
    }

    private ContentValues baseContentValues(String url) {
        ContentValues values = new ContentValues();
        values.put("assetUrl", url);
        // New rows start with no completion time, no bytes, an unknown expected size, errorType 1,
        // and pending set.
        values.put("completeTime", -1);
        values.put("currentSize", 0);
        values.put("expectedSize", -1);
        values.put("errorType", 1);
        values.put("pending", 1);
        values.put("parentUuid", uuid);
        return values;
    }

    private ContentValues toContentValues(FragDescriptor frag, Context ctx, ContentResolver r) {
        ContentValues values = baseContentValues(frag.url);
        values.put("duration", frag.duration);
        values.put("enc_fragment", frag.encrypted?1:0);
        values.put("enc_data", frag.encData);
        values.put("enc_method", frag.encMethod);
        values.put("isRaw", frag.raw ? 1 : 0);
        values.put("rawTag", frag.rawTag);
        values.put("rawData", frag.rawData);
        values.put("fileType", frag.fileType);
        values.put("fileSubtype", frag.fileSubtype);
        values.put("rawAttribs", frag.rawAttribs);
        // Key fragments always store rawParent -1, whatever the descriptor holds.
        if (frag.fileType != 7) {
            values.put("rawParent", frag.rawParent);
        }
        else {
            values.put("rawParent", -1);
        }
        values.put("rawId", frag.rawId);
        values.put("containsAd", 0);
        // Overrides the pending flag set by baseContentValues.
        if (frag.raw) {
            values.put("pending", 0); // raws are never pending
        }
        if (frag.fileType == 7) {
            // Key rows flagged encrypted2 are written as already finished, with errorType 10 and
            // the same assetManager offset as creation and completion time. Other key rows reuse
            // rawParent as errorType.
            if (frag.encrypted2) {
                values.put("errorType", 10);
                long time = assetManager.getOffset();
                values.put("creationTime", time);
                values.put("completeTime", time);
            } else {
                values.put("errorType", frag.rawParent);
            }
        }
        values.put("fastplay", frag.fastplay);
        values.put("fpBitRate", frag.count);
        // The expected size is written only for fast play fragments with a positive size; all
        // others keep -1.
        if (frag.fastplay != 0 && frag.expectedSize > 0) {
            values.put("expectedSize", frag.expectedSize);
        }

        values.put("segIndx", frag.sequence);
        return values;
    }

    /** Build the local path for a segment.
     *
     * @param url
     *            The URL of the segment.
     * @param index
     *            The index of the segment
     * @param basePath
     *            The directory the path starts with.
     * @param subPath
     *            The value the sub directory is derived from.
     * @param isKey
     *            True if the path of a key file is wanted
     * @param fastPlayMode
     *            2 if the segment goes to the fast play directory
     * @param adInsertion
     *            True if the segment is an ad segment
     * @return The path of the segment.
     */
    static String buildSegmentPath(final String url, final int index, final String basePath, final String subPath,
                                   final boolean isKey, final int fastPlayMode, final boolean adInsertion) {
        String path = VirtuosoFileSegment.shortPath(subPath);
        // In mode 2, segments go under "fp", nested by the short path when there is one, so "ab"
        // gives "fp/ab".
        String localPath = fastPlayMode == 2 ? "fp" + (path != null ? "/" + path : "") : path;
        final String f = makeSegmentPath(url, localPath, index, basePath, adInsertion);
        // For keys, the file name is replaced by key<index>.key in the same directory, so
        // ".../3-seg.ts" with index 3 becomes ".../key3.key". A null path stays null.
        return f != null && isKey ? f.substring(0, f.lastIndexOf("/"))+"/key"+index+".key" : f;
    }

    /** Build a path for a fragment
     * @param url the fragments url
     * @param id optional sub directory
     * @param n fragment index
     * @param basePath the directory the path starts with
     * @return The path of the fragment
     */
    private static String makeSegmentPath(final String url, final String id, final int n, final String basePath, final boolean adInsertion) {
        String local = null;
        
        // An empty url returns null before any directory is created.
        if (TextUtils.isEmpty(url))
            return null;
        
        try {
            final StringBuilder localPathBuilder = new StringBuilder();
            localPathBuilder.append(basePath);
            
            // The directory is created as a side effect. A failed mkdirs or a SecurityException is
            // only logged, and the path is still built.
            if (id != null) {
                localPathBuilder.append(id);
                localPathBuilder.append("/");
                final File f = new File(localPathBuilder.toString());
                if (!f.exists()) {
                    if (Logger.isLoggable(Log.DEBUG)) {
                        Logger.debug("Creating directory: " + localPathBuilder.toString());
                    }
                    try {
                        final boolean madeDir = f.mkdirs();
                        if (!madeDir) {
                            if (Logger.isLoggable(Log.DEBUG)) {
                                Logger.debug("Did not create directory: " + localPathBuilder.toString());
                            }
                        }
                    } catch (SecurityException e) {
                        if (Logger.isLoggable(Log.ERROR)) {
                            Logger.error("This exception has been handled gracefully.  Logging for tracking purposes.", e);
                        }
                    }
                }
            }
            
            final String fragCount = (Integer.toString(n));
            String idString = fragCount;
            
            // ad segments get a prefix with a random part ahead of the index
            if (adInsertion)
            {
                // Keeps the last 22 of the 36 uuid characters, so ads that share an index still
                // get distinct file names.
                idString = "ad-" + UUID.randomUUID().toString().substring(14) + "-" + idString;
            }
            
            final URL attributedUrl = new URL(url);
            final String remoteFileName = attributedUrl.getPath();
            // The name ends with the last segment of the url path, with the query left out. Index
            // 5 with ".../v/seg.ts?x=1" gives "5-seg.ts", and a path ending in "/" gives "5.ts".
            final int i = remoteFileName.lastIndexOf("/") + 1;
            final String suffix = (i >= 0) ?
                    remoteFileName.substring(i) : null;
            if (!TextUtils.isEmpty(suffix)) {
                localPathBuilder.append(idString + "-" + suffix);
            }
            else {
                localPathBuilder.append(idString);
                localPathBuilder.append(".ts");
            }
            local = localPathBuilder.toString();
        } catch (Exception e) {
            if (Logger.isLoggable(Log.ERROR)) {
                Logger.error("This exception was eaten with no action.  Logging for tracking purposes.", e);
            }
        }
        return local;
    }

    public static String resolveSegmentPath(VariantInfo variant, IEngVSegmentedFile file){
        final int minBitrate = file.getMinBitrate();
        // Kind 6 with a base url starting with "U" calls makeSegmentPath directly, so there is no
        // "fp" directory and no key file name.
        if (minBitrate == 6 && file.getBaseUrl2().startsWith("U")) {
            return makeSegmentPath(variant.codecs, variant.subtitleGroup, variant.height, file.getBaseUrl(), variant.sequence == 1);
        }
        // Variant fields are passed by position: codecs as the url, bandwidth as the index,
        // subtitleGroup as the sub path, isIFrame as the key flag and programId as the fast play
        // mode.
        return buildSegmentPath(variant.codecs, variant.bandwidth, file.getBaseUrl(), variant.subtitleGroup, variant.isIFrame, variant.programId, variant.sequence == 1);
    }

    // gzip data starts with the magic bytes 0x1f 0x8b
    private boolean isGzipped(final byte[] contents) {
        // Reads the first two bytes, so the array must hold at least two.
        return contents[0] == (byte) 31 && contents[1] == (byte) 139;
    }

    public static VirtuosoSegmentedFile createSegmentedFile(String uuid, String name, boolean queued){
        VirtuosoSegmentedFile file = new VirtuosoSegmentedFile(uuid, name, 8);
        file.addedToQueue = queued;
        return file;
    }

    private void register(){
        CommonUtil.getSdkConfig().getRegistry().register(this);
    }

    public String getPlaylistType(){
        return (authToken);
    }

    @Override
    public SegmentCursor getSegmentCursor(Context context) {
        // Raw rows and rows in fast play mode 2 are left out of the default cursor.
        String whereClause = "isRaw=0 AND fastplay!=2";
        String[] whereArgs = null;
        return querySegments(context, whereClause, whereArgs);
    }

    @Override
    public SegmentCursor getSegmentCursorFor(Context context, String parentUUID, String parentSubType) {
        // A null context is rejected before any query is built.
        if (context == null) {
            throw new IllegalArgumentException("Invalid Context");
        }
        return new SegmentQueryResult(this, context, authorityKey, buildFileSelection(parentUUID, parentSubType), buildSelectionArgs(parentUUID, parentSubType));
    }

    /** Returns the number of video fragments in this file
     *
     * @return number of video fragments
     */
    @Override
    public int getSegmentCount2()
    {
        // Counts type 2 fragments as set by addSegmentDescriptors, loadFromCursor or
        // updateSegmentRange; the count is not a number of completed downloads.
        return state2.completedSegments;
    }

    void loadFromCursor(Cursor c){
        setAssetId(c.getString(c.getColumnIndex("assetId")));
        setCurrentSize(c.getLong(c.getColumnIndex("currentSize")));
        setExpectedSize(c.getLong(c.getColumnIndex("expectedSize")));
        setContentLength(c.getLong(c.getColumnIndex("contentLength")));
        this.fileName = c.getString(c.getColumnIndex("description"));
        this.url = c.getString(c.getColumnIndex("assetUrl"));
        setErrorType((int)c.getLong(c.getColumnIndex("errorType")));
        setManifestUrl(c.getString(c.getColumnIndex("filePath")));
        setUuid(c.getString(c.getColumnIndex("uuid")));
        setPending(c.getShort(c.getColumnIndex("pending")) == 1);
        setId(c.getInt(c.getColumnIndex("_id")));
        setCompleteTime(c.getLong(c.getColumnIndex("completeTime")));
        // Several columns load into fields with different names, such as hlsVersion into
        // assetType2 and playlistType into authToken, so this mapping must match whatever writes
        // the row.
        assetType2 = c.getString(c.getColumnIndex("hlsVersion"));
        authToken = c.getString(c.getColumnIndex("playlistType"));
        state2.fileCount = c.getInt(c.getColumnIndex("hlsFragmentCount"));
        state2.completedSegments = c.getInt(c.getColumnIndex("hlsVideoFragmentCount"));
        priority = c.getInt(c.getColumnIndex("hlsRetryCount"));
        state2.activeRequests.set(c.getInt(c.getColumnIndex("hlsFragmentCompletedCount")));
        state2.failedCount.set(c.getInt(c.getColumnIndex("hlsVideoFragmentCompletedCount")));
        bitrate = c.getLong(c.getColumnIndex("bitrate"));
        audioBitrate = c.getLong(c.getColumnIndex("audio_bitrate"));
        resolution = c.getString(c.getColumnIndex("resolution"));
        targetDuration = c.getLong(c.getColumnIndex("targetDuration"));
        durationSeconds = c.getLong(c.getColumnIndex("durationSeconds"));
        lastUpdated = c.getLong(c.getColumnIndex("creationTime"));
        try {
            // The column holds either gzip bytes, kept compressed in cachedBytes, or plain text,
            // read into language. A read failure is logged and leaves both fields unchanged.
            byte[] bytes = c.getBlob(c.getColumnIndex("manifest_string"));
            if (bytes != null) {
                if (isGzipped(bytes))
                    cachedBytes = bytes;
                else
                    language = c.getString(c.getColumnIndex("manifest_string"));

            }
        } catch (Exception e){
            if(Logger.isLoggable(Log.ERROR)){
                Logger.debug("Could not recover manifest in asset refresh");
            }
        }

        downloadEncryptionKeys = c.getInt(c.getColumnIndex("hlsdownloadEncryptionKeys")) == 1;
        setState(c.getInt(c.getColumnIndex("contentState")));
        setErrorCount(c.getLong(c.getColumnIndex("errorCount")));
        setPlaybackPosition(c.getLong(c.getColumnIndex("startWindow")));
        setDeadline(c.getLong(c.getColumnIndex("endWindow")));
        setFileSize(c.getLong(c.getColumnIndex("eap")));
        setExpiry(c.getLong(c.getColumnIndex("ead")));
        setFirstPlayTime(c.getLong(c.getColumnIndex("firstPlayTime")));
        headersJson = c.getString(c.getColumnIndex("customHeaders"));
        setHttpStatusCode(c.getInt(c.getColumnIndex("httpStatusCode")));
        setFeedUuid(c.getString(c.getColumnIndex("feedUuid")));
        setDrmRequired(c.getInt(c.getColumnIndex("autoCreated")) == 1);
        setHasAllLicenses(c.getInt(c.getColumnIndex("subscribed")) == 1);
        priority = c.getInt(c.getColumnIndex("hlsRetryCount"));
        codecs = c.getString(c.getColumnIndex("hlsCodecs"));
        width = c.getInt(c.getColumnIndex("width"));
        height = c.getInt(c.getColumnIndex("height"));
        state2.retryCount.set(c.getInt(c.getColumnIndex("segmentErrorCount")));
        errorType = c.getInt(c.getColumnIndex("downloadPermissionCode"));
        permissionCode = c.getInt(c.getColumnIndex("assetDownloadLimit"));
        setAdSupport(c.getInt(c.getColumnIndex("adSupport")));
        drmEnabled = c.getInt(c.getColumnIndex("protected")) == 1;
        isComplete = c.getInt(c.getColumnIndex("unsupportedProtection")) == 1;
        keyUrl = c.getString(c.getColumnIndex("protectionUuid"));
        hasAllLicenses2 = c.getInt(c.getColumnIndex("hasAllLicenses")) == 1;
        // The permission is decoded from its stored string form and cast to IAssetPermission.
        permission = (IAssetPermission) Common.ObjectCodec.decode(c.getString(c.getColumnIndex("downloadPermissionResponse")));
        fastPlay = c.getInt(c.getColumnIndex("fastplay")) == 1;
        fastPlayReady = c.getInt(c.getColumnIndex("fastPlayReady")) == 1;
        addedToQueue = c.getInt(c.getColumnIndex("addedToQueue")) == 1;
    }

    @Override
    synchronized public void updateSegmentRange(int count, int completed) {
        if (Logger.isLoggable(Log.DEBUG))
            Logger.debug("Updating total segment counts in downloader for asset " + id + " from " + state2.fileCount + ", " + state2.completedSegments + " to " + count + ", " + completed);
        // Replaces the counts instead of adding to them, and drops any cached segment records.
        state2.fileCount = count;
        state2.completedSegments = completed;
        if (segments != null)
            segments.clear();
    }

}
