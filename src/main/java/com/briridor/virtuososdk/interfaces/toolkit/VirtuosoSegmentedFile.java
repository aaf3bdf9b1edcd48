/*
 * Keeps one segmented asset and its fragment rows in a content provider addressed by hashedKey and
 * the asset uuid. HLS streams and DASH manifests are turned into FragDescriptor lists, which
 * bulkInsertFragments stores in chunks while adding to the shared state2 totals. Downloaders pull
 * pending rows through getMissingSegments. Each VirtuosoFileSegment shares state2 and the parent's
 * currentSize, so finishing a row moves the asset's counts and progress. fetchLicenses resolves
 * license rows (fileType 7), and toContentValues, loadFromCursor and the Parcel methods persist
 * the asset, so they must stay in step.
 */
package com.briridor.virtuososdk.interfaces.toolkit;

import android.annotation.SuppressLint;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.client.AncillaryFile;
import com.briridor.virtuososdk.client.IAssetPermission;
import com.briridor.virtuososdk.client.ISegment;
import com.briridor.virtuososdk.client.drm.ILicenseManager;
import com.briridor.virtuososdk.client.drm.LicenseManager;
import com.briridor.virtuososdk.client.drm.UUIDS;
import com.briridor.virtuososdk.client.drm.UnsupportedDrmException;
import com.briridor.virtuososdk.client.drm.VirtuosoDrmInitData;
import com.briridor.virtuososdk.database.impl.provider.AssetContract;
import com.briridor.virtuososdk.database.impl.provider.FragmentContract;
import com.briridor.virtuososdk.database.impl.provider.ManifestColumns;
import com.briridor.virtuososdk.di.SdkHolder;
import com.briridor.virtuososdk.download.DownloadProfile;
import com.briridor.virtuososdk.drm.DrmRefreshWorker;
import com.briridor.virtuososdk.exceptions.AssetCreationFailedException;
import com.briridor.virtuososdk.internal.impl.manifeststream.AlternateStream;
import com.briridor.virtuososdk.internal.impl.manifeststream.AudioStream;
import com.briridor.virtuososdk.internal.impl.manifeststream.KeyedSegment;
import com.briridor.virtuososdk.internal.impl.manifeststream.ManifestStream;
import com.briridor.virtuososdk.internal.impl.manifeststream.ManifestType;
import com.briridor.virtuososdk.internal.impl.manifeststream.MediaSegment;
import com.briridor.virtuososdk.internal.impl.manifeststream.VideoStream;
import com.briridor.virtuososdk.internal.impl.manifeststream.VideoStreamBase;
import com.briridor.virtuososdk.internal.impl.workmanager.WorkScheduler;
import com.briridor.virtuososdk.internal.interfaces.EngIterator;
import com.briridor.virtuososdk.internal.interfaces.EngSettings;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.SegmentCursor;
import com.briridor.virtuososdk.internal.interfaces.SettingsRegistry;
import com.briridor.virtuososdk.manager.PermissionManager;
import com.briridor.virtuososdk.manifestparsing.HlsParseState;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.MediaFileSigner;
import com.google.android.exoplayer2.util.UriUtil;

import app.clock.Logger;
import app.clock.NetworkConfig;
import app.download.model.PushSessionState;
import app.download.model.SegmentRecord;
import app.download.model.VariantInfo;
import app.drm.event.DrmSession;
import dash.manifest.AdaptationSet;
import dash.manifest.AttributeReader;
import dash.manifest.Initialization;
import dash.manifest.ManifestElement;
import dash.manifest.MpdManifest;
import dash.manifest.MpdSegmentUrl;
import dash.manifest.Period;
import dash.manifest.Representation;
import dash.manifest.SegmentInfo;
import okio.BufferedSink;
import okio.Okio;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Segmented asset implementing {@link IEngVSegmentedFile}.
 * A queueable asset whose content is split into segments, each stored as a fragment row in the provider.
 * Asset backed by a segmented DASH download: it builds the fragment lists and the local fastplay
 * manifest from an MPD and keeps the segment count totals.
 */
public class VirtuosoSegmentedFile extends VirtuosoAsset implements IEngVSegmentedFile
{

    /**
     * Each entry is either a manifest element stored as a tree through rawId and rawParent, or a
     * file to fetch, described by url, fileType, fileSubtype folder and sequence.
     * fileType is 6 for initialization, 7 for license or placeholder entries, otherwise the
     * adaptation set's contentType.
     * Per-fragment input that the descriptor constructor copies into a new segment.
     */
    private static class FragDescriptor {
        /**
         * Remote address of the file to fetch, stored in the assetUrl column. For fileType 7 rows
         * it holds the pssh text or a license source URL instead, which fetchLicenses later reads
         * back through getKeyUri.
         */
        String url;
        /**
         * Milliseconds: buildFragDescriptors stores the segment's float seconds times 1000, so
         * 6.006 s becomes 6006.
         */
        long duration;
        /**
         * Raw rows are written with pending=0, and every download query here filters on isRaw=0,
         * so a raw descriptor is stored but never fetched.
         */
        boolean raw = false;
        /**
         * Written as enc_fragment; updateFastplaySegments matches encrypted rows on url plus
         * enc_data rather than on url alone.
         */
        boolean encrypted = false;
        String rawData;
        String encData;
        String encMethod;
        String rawTag;
        /**
         * Copied to the fileType column. 2 is counted as video by bulkInsertFragments and
         * addSegmentDescriptors, 7 marks license rows, 6 init files and 9 ancillary files.
         */
        int fileType;
        /**
         * Folder the file is stored under. The text before and after the TEMPLATED_CNC_SUBFOLDER
         * marker is split apart later by VirtuosoFileSegment.splitSubfolders.
         */
        String fileSubtype;
        String rawAttribs;
        /**
         * rawId and rawParent link manifest element rows into a tree: createFromStream gives the
         * root 0 and each child the id of its parent, and license entries use rawId -1.
         */
        int rawId;
        int rawParent;
        /**
         * Only read for fileType 7. True inserts the row as already done (errorType 10, with
         * creation and complete times); false takes errorType from rawParent.
         */
        boolean encrypted2 = false;
        /**
         * 2 keeps the row out of getSegmentCursor, getSegments and the download batch, which all
         * filter on fastplay!=2, and sends its path under an fp folder. createFromManifest uses 1
         * for rows that already exist in the base manifest.
         */
        int fastplay = 0;
        /**
         * Written to the fpBitRate column; loadSegments fills it with the stream's bitrate.
         */
        int count = 0;
        /**
         * -1 means unknown. toContentValues and updateFastplaySegments only write a positive
         * value, so otherwise the column keeps its -1 default.
         */
        long expectedSize = -1;
        /**
         * Stored as segIndx, the first sort key of the paged queries, so it sets the order in
         * which rows are read back.
         */
        int sequence = 0;
    }

    /**
     * Only getKeyUri, getUrl, getFileName and getParentUuid carry data. Every other member returns
     * a fixed value.
     */
    static class FDWrapper implements ISegment
    {
        /**
         * Swapped for each descriptor in bulkInsertFragments, so a single wrapper can be handed to
         * the callback's getSegmentKey for every fragment.
         */
        protected FragDescriptor descriptor;
        /**
         * Set to the owning asset's uuid; getFileName and getParentUuid both return it.
         */
        protected String assetId;
        @Override
        public double getOffset()
        {
            return 0;
        }
        @Override
        public String getKeyUri() {
            return descriptor.url;
        }
        @Override
        public int getId()
        {
            return 0;
        }
        @Override
        public boolean isDiscontinuous()
        {
            return false;
        }
        @Override
        public String getPath2()
        {
            return null;
        }
        @Override
        public int getSequence()
        {
            return 1;
        }
        @Override
        public String getFileName() {
            return assetId;
        }
        @Override
        public double getDuration() {
            return 0;
        }
        @Override
        public int getIndex()
        {
            return 0;
        }
        @Override
        public double getLength()
        {
            return 0;
        }
        @Override
        public Bundle getSegmentExtras()
        {
            return null;
        }
        @Override
        public boolean isEncrypted()
        {
            return false;
        }
        @Override
        public String getUrl() {
            return descriptor.url;
        }
        @Override
        public String getParentUuid() {
            return assetId;
        }
        @Override
        public int getStatus()
        {
            return 0;
        }
        @Override
        public double getContentLength()
        {
            return 0;
        }
        @Override
        public double getCurrentSize()
        {
            return 0;
        }
        @Override
        public boolean isActive()
        {
            return false;
        }
    }

    /**
     * Running total that setDuration adds to and getScore reads.
     */
    static final class RunningTotal
    {
        /**
         * Sum of every value passed to setDuration; getScore returns it for a complete asset and
         * compares expectedSize with it otherwise.
         */
        private double total;

        /**
         * Synchronized together with getTotal, so concurrent adds from several download threads
         * are not lost.
         */
        synchronized void add(double value)
        {
            total += value;
        }

        synchronized double getTotal()
        {
            return total;
        }
    }
    
    /**
     * Counters shared by reference between the asset and every VirtuosoFileSegment built from it.
     * By the code, fileCount totals non-raw fragments and completedSegments the video ones
     * (fileType 2). activeRequests counts completed fragments (reset increments it,
     * setSegmentIndex sets it). failedCount counts completed video fragments (setRetryCount2,
     * isSegmentComplete). retryCount counts segment errors (getErrorCount increments it).
     */
    public final static class SegmentedFileState
    {
        int fileCount = 0;					/// total number of fragments under this file
        int completedSegments = 0;		/// number of video specific fragments
        AtomicInteger activeRequests = new AtomicInteger(0);	/// total fragments completed
        AtomicInteger failedCount = new AtomicInteger(0);	/// video fragments completed
        AtomicInteger retryCount = new AtomicInteger(0);	/// segment errors in a file
        /**
         * Per-fragment share of overall progress. getFileProgress sets it lazily to 1/fileCount,
         * and createFromStream and finishSegments clear it to 0 so it is recomputed.
         */
        CommonUtil.AtomicDouble downloadRate = new CommonUtil.AtomicDouble();
        /**
         * Caches downloadRate/100 for updateDownloadProgress; finishSegments clears it.
         */
        CommonUtil.AtomicDouble averageRate = new CommonUtil.AtomicDouble();
    }

    /**
     * Added to expectedSize for each second of duration for each audio track in setVideoTrackInfo.
     * Unlike the video bitrate, it is not divided by 8 first.
     */
    private static final long AUDIO_BITRATE_DEFAULT = 64000;
    /**
     * Per-second amount added for each closed-caption or subtitle track in setVideoTrackInfo.
     */
    private static final long TEXT_BITRATE_DEFAULT = 1024;
    /**
     * A video bitrate equal to this is treated as unknown, and setVideoTrackInfo assumes 50 * 1024
     * per second instead.
     */
    private static final long INVALID_BITRATE = Integer.MAX_VALUE;

    /**
     * Size of each download batch in refreshDownloadCursor and the initial capacity of segments;
     * read once from the default profile when the class loads.
     */
    protected static final int defaultListCapacity = DownloadProfile.getDefault().getMaxBatchSize();

    boolean ready = true;
    /** Manifest text, empty by default */
    String language = "";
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
    /**
     * Set to the UUIDS.WIDEVINE string whenever a supported protected track is found; persisted as
     * protectionUuid and returned by getKeyUrl.
     */
    String keyUrl;
    /** Set when the manifest declares a protection scheme that is not supported */
    boolean isComplete;
    /** Width of track for download info */
    int width = -1;
    /** Height of track for download info */
    int height = -1;
    /**
     * Cached batch of pending rows handed out by getMissingSegments. It is null until
     * getMissingSegments or finishSegments allocates it and again after flushSegments;
     * updateSegmentRange empties it.
     */
    List<SegmentRecord> segments = null;
    /**
     * Refines expectedSize whenever clearSegments is called.
     */
    SegmentSizeStats sizeStats = new SegmentSizeStats();
    /**
     * Fed by setDuration; getScore compares it with expectedSize.
     */
    RunningTotal sizeEstimate = new RunningTotal();
    CommonUtil.AtomicDouble progress = new CommonUtil.AtomicDouble(0);
    /**
     * Local base directory of the asset. setManifestUrl writes it, and getBaseUrl appends a
     * trailing slash to it in place.
     */
    String assetIdentifier;
    /** Codecs of the track */
    String codecs;
    /** Set when the manifest declares drm protection */
    boolean drmEnabled;
    /**
     * Returned by getPlaylistType and persisted as playlistType. It is "VOD" unless setHeader or
     * loadFromCursor replaces it.
     */
    String authToken;
    SegmentedFileState state2;
    /**
     * Source of the timestamps written as creationTime and completeTime for rows marked done.
     */
    PushSessionState assetManager;
    /**
     * Persisted as hlsVersion and returned by getBaseUrl2. It is "3" by default and "2" for assets
     * built with an id. A value starting with "U" changes how segment and playlist paths are built
     * (resolvePath, resolveSegmentPath, useLegacyPath).
     */
    String assetType2;
    /** Set when all licenses are present */
    boolean hasAllLicenses2;
    /** Default behavior for the file to check for built in encryption keys on construction */
    boolean downloadEncryptionKeys = true;
    /**
     * Holds the value passed to setContentHash, which getSessionId returns.
     */
    String manifest;
    /**
     * Cleared when the asset is built with an explicit id.
     */
    boolean needsAssetId = true;
    boolean enabled = true;
    int minBitrate;
    int maxBitrate;
    boolean pending;
    long completeTime;
    String feedUuid;
    /**
     * Written by setState. It is separate from the inherited state field that getSpeed, isComplete
     * and getScore test.
     */
    int contentState;
    String signature;

    /**
     * Uses subtype 4, which getMinBitrate reports as 6.
     */
    VirtuosoSegmentedFile()
    {
        this(4);
    }

    /**
     * Construct a segmented file object
     */
	private VirtuosoSegmentedFile(int aSubtype)
	{
		// Content type 4 is the value isSegmentedAsset checks for.
		super(4, aSubtype);
		// Sizes start empty: expected 0, content length -1 as unknown, current size 0.
		expectedSize = 0.0;
		contentLength = -1.0;
		this.currentSize.set(0.0);
		authToken = "VOD";
        assetType2 = "3";
        state2 = new SegmentedFileState();
        // Each asset built through this constructor gets its timestamp source from a new
        // SdkHolder; the Parcel constructor fetches its own the same way.
        assetManager = new SdkHolder().getCore();
	}
	
	/**
     * Makes a Segmented file object
     * @param  aAssetId - unique id of the asset
     * @param aTitle - optional title
  	 * @param aSubtype subcontent type for the file
     */
	private VirtuosoSegmentedFile(String aAssetId, String aTitle, int aSubtype)
    {
	    this(aSubtype);

        // An empty or null id is rejected before any field is set.
        if (TextUtils.isEmpty(aAssetId))
        {
            throw new IllegalArgumentException("aAssetId must be provided");
        }

        assetId = aAssetId;
        fileName = aTitle;
        needsAssetId = false;
        // Assets created with an explicit id carry type "2" instead of the default "3", and
        // needsAssetId is cleared.
        assetType2 = "2";
        state2 = new SegmentedFileState();
    }

    /**
     * Construct from parcel
     * @param bundle
     */
    public VirtuosoSegmentedFile(Parcel bundle) {
        // readFromParcel writes into state2's counters, so state2 must exist before the call.
        state2 = new SegmentedFileState();
        readFromParcel(bundle);
        assetManager = new SdkHolder().getCore();

    }

	/**
     * Construct from database cursor
     * @param c
     */
    VirtuosoSegmentedFile(Cursor c) {
        // The subtype column is read first because the chained constructor needs it before
        // loadFromCursor fills in the rest.
        this(c.getInt(c.getColumnIndex("subContentType")));
        state2 = new SegmentedFileState();
        loadFromCursor(c);
    }

    /**
     * Builds the where clause that buildSelectionArgs pairs with: type fills the fileType
     * parameter and subType the fileSubtype one. For type "9" and no subtype the result is
     * "fileType=?" with {"9"}. With both empty it still returns "fileType=?", but queryFragments
     * throws before reaching that case.
     */
    private static String buildFileSelection(String type, String subType)
    {
        if(!TextUtils.isEmpty(type) && !TextUtils.isEmpty(subType))
        {
            return "fileType=? AND fileSubtype=?";
        }
        else if(!TextUtils.isEmpty(subType))
            return "fileSubtype=?";
        else
            return "fileType=?";
    }

    /**
     * Refills segments with up to defaultListCapacity pending rows, ordered by errorType, then
     * segIndx, then _id, and skips ids in ignoreErrorSegments. Only rows that are non-raw, not
     * fastplay-only, not done (errorType 10) and pending qualify. A query failure is logged and
     * leaves whatever was already collected.
     */
    private void refreshDownloadCursor(Context context, Set<Integer> ignoreErrorSegments)
    {
        if (context == null)
        {
            throw new IllegalArgumentException("Invalid Context");
        }

        ContentResolver cr = context.getContentResolver();
        // The caller is expected to drain the list first. A non-empty list is only logged, because
        // the loop below clears it anyway.
        if(segments.size() > 0 && Logger.isLoggable(3))
        {
            Logger.d("ERROR ERROR ERROR Download Cache should be empty!!!!!!!!!! ");
        }
        Cursor c = null;
        boolean done = false;
        int retryCount = 1;
        int rejectedCount = 0;
        try
        {
            do
            {
                // Cleared on every pass, so a widened retry does not keep rows from the narrower
                // query.
                segments.clear();
            	// The LIMIT grows with retryCount: with a capacity of 20, the first query reads 20
            	// rows, the second 40, and the eighth 160.
            	String sortOrder = "errorType ASC, segIndx ASC, " + BaseColumns._ID + " ASC LIMIT 0, "
                        + (defaultListCapacity * retryCount);
                c = cr.query(Uri.parse(FragmentContract.fragmentUri(hashedKey) + "/parent/" + uuid), null,
                		"isRaw=0 AND fastplay!=2 AND errorType<>10 AND pending=1", null, sortOrder);

                if (null != c && c.moveToFirst())
                {
                    rejectedCount = 0;
                    int columnIndex = 0;
                    columnIndex = c.getColumnIndex(BaseColumns._ID);
                    while(true)
                    {
                        int segmentId = c.getInt(columnIndex);
                        if(ignoreErrorSegments.contains(segmentId))
                        {
                            ++rejectedCount;
                            if(Logger.isLoggable(2))
                            {
                                Logger.v("segment : " + segmentId + " for [" + uuid + "] already loaded!! discarding...");
                            }
                        }
                        else
                        {
                            VirtuosoFileSegment s = new VirtuosoFileSegment(c, this);
                            segments.add(s);
                        }
                        // Stops when the cursor runs out or the batch is full, whichever comes
                        // first.
                        if(!c.moveToNext() || segments.size() >= defaultListCapacity)
                        {
                            // Every returned row was already loaded: widen the limit and query again
                            if (rejectedCount == c.getCount() && retryCount < 8)
                            {
                                ++retryCount;
                                // Closed here because c is reassigned by the next query; the
                                // finally block only sees the last cursor.
                                c.close();
                            }
                            else
                            {
                                // Reached when at least one row was kept or all eight tries are
                                // used up. With capacity 20 and 160 ignored ids, the eighth query
                                // still yields nothing and the list stays empty.
                                done = true;
                            }
                            if(Logger.isLoggable(3))
                            {
                                Logger.d("Reject count / returned on download cursor: " + rejectedCount + " / " + segments.size());
                            }
                            break;
                        }
                    }
                }
                else
                {
                	// An empty or null cursor ends the loop with the list left empty.
                	done = true;
                }
            }while(!done);
        }
        catch (Exception e)
        {
        	if (Logger.isLoggable(6))
            {
                Logger.e("problem refreshCursor for [" + uuid + "]", e);
            }
        }
        finally
        {
        	if (null != c && !c.isClosed())
            {
                c.close();
            }
        }
    }

    private String resolveUrl(String url, String base)
    {
        if(url != null && !url.startsWith("http"))
        {
            String line;
            if (url.startsWith("/") || base.endsWith("/"))
            {
                line = base;
            }
            else
            {
                line = base + "/";
            }
            url = line + url;
        }
        return url;
    }
    
    /**
     * When license refresh is switched off in settings and the asset has no media rows yet, marks
     * it with error code 19 and re-registers it. Otherwise asks DrmRefreshWorker to refresh this
     * asset's licenses.
     */
    private void refreshLicense()
    {
    	if(CommonUtil.getSdkConfig().getSettings().skipLicenseRefresh())
        {
    		if(!hasSegments(CommonUtil.getAppContext()))
    		{
	    		setErrorCode(19);
				register();
    		}
        }
    	else
    	{
    		DrmRefreshWorker.triggerRefresh(CommonUtil.getAppContext(), getKey());
    	}
    }

    /**
     * Returns the cached averageRate if set; otherwise computes getFileProgress/100 and caches it.
     * With 50 fragments that is 0.02/100 = 0.0002. With no fragments it returns 0 and caches
     * nothing.
     */
    private static double updateDownloadProgress(SegmentedFileState state)
    {
        if(state.averageRate.get() > 0)
            return state.averageRate.get();
        if(state.fileCount == 0)
            return 0;
        double rate = getFileProgress(state) / 100.0;
        state.averageRate.set(rate);
        return rate;
    }

    /**
     * Weight of one fragment in the asset's progress: 1/fileCount, cached in downloadRate until
     * something resets it to 0. For 200 fragments this is 0.005, and it stays 0.005 even if more
     * fragments are added later.
     */
    protected static double getFileProgress(SegmentedFileState state)
    {
        if(state.fileCount == 0)
            return 0;
        double completed = state.downloadRate.get();
        if(completed > 0)
            return completed;
        final double offset = 1.0 / state.fileCount;
        // Only stores a value while downloadRate is still 0, so concurrent callers agree on a
        // single value; the method returns whatever compareAndExchange reports.
        completed = state.downloadRate.compareAndExchange(0,  offset);
        return completed;
    }

    /**
     * Broadcasts a license result to ClientMessageReceiver. The action is prefixed with hashedKey
     * so it stays scoped to this provider, and the bundle carries this asset (through
     * writeToParcel) and the did_fail flag.
     */
    private void sendLicenseUpdate(Context c, boolean didFail)
    {
        Bundle bundle = new Bundle();
        bundle.putParcelable("notification_file", this);
        bundle.putBoolean("did_fail", didFail);
        NetworkConfig.BroadcastSender.sendBroadcastTo(
            hashedKey + ".virtuoso.intent.action.ASSET_LICENSE_UPDATE",
            bundle,
            c,
            VirtuosoContentBox.ClientMessageReceiver.class
        );
    }


	/**
	 * Resolves URLs against the fixed token base, top-down: the manifest first, then each period,
	 * each adaptation set with its segmentInfo when present, and each representation.
	 * createFromManifest calls this before serialising the manifest.
	 */
	private void replaceLocalhostPaths(MpdManifest sourceManifest) {
		String localReplace = "{{REPLACE_WITH_LOCALHOST_PATH}}/";
		sourceManifest.resolveUrl(localReplace);
		List<Period> sourcePeriods = sourceManifest.periods;
		
		for(Period period : sourcePeriods)
		{
			period.resolveUrl(localReplace);
			
			List<AdaptationSet> sourceSets = period.adaptationSets;
			for(AdaptationSet set: sourceSets)
			{
				set.resolveUrl(localReplace);
				ManifestElement seg = set.segmentInfo;
				if(seg != null)
				{
					seg.resolveUrl(localReplace);
				}
				
				List<Representation> sourceReps = set.representations;
				for(Representation rep : sourceReps)
				{
					rep.resolveUrl(localReplace);
				}
			}
		}
	}

    /**
     * Reloads the asset's errorType from its row into state, or sets 0 if the row is gone.
     * getMissingSegments relies on this to leave its wait once parsing moves the asset off -1.
     */
    private void updateErrorStatus(Context context) {
	    Cursor c = null;
	    try
	    {
            c = context.getContentResolver().query(Uri.parse(AssetContract.AssetContentContract.contentUri(hashedKey) + "/cid/" + uuid), new String[]{"_id", "errorType"}, null, null, null);
            if (c != null && c.moveToFirst())
            {
                // The status lives in the errorType column, read as a long and narrowed to int.
                state = (int)c.getLong(c.getColumnIndex("errorType"));
            }
            else
            {
                state = 0;
            }
	    }
	    catch (Exception e)
	    {
            if (Logger.isLoggable(6))
            {
                Logger.e("Could not update download status",e);
            }
	    }
	    finally
	    {
		    if (null != c && !c.isClosed())
		    {
			    c.close();
		    }
	    }
	}

	/**
	 * Updates existing rows with the fastplay flag, fpBitRate and, when positive, the expectedSize
	 * carried by each descriptor. Non-raw descriptors are matched by url, plus enc_data when
	 * encrypted. Raw ones are matched by url only when fileType is 7, and other raw descriptors
	 * are skipped. Returns the number of rows changed.
	 */
	private int updateFastplaySegments(List<FragDescriptor> fragments)
    {
        ContentResolver cr = CommonUtil.getSdkConfig().getContext().getContentResolver();
        int count= 0;
        String[] args;
        String selection;

        Uri uri = FragmentContract.fragmentUri(hashedKey);
        // Set the where clause arguments
        for (FragDescriptor frag : fragments)
        {
            if(!frag.raw)
            {
                if (frag.encrypted)
                {
                    args = new String[]{uuid, frag.url, frag.encData};
                    selection = "parentUuid=? AND enc_fragment=1 AND assetUrl=? AND enc_data=?";
                }
                else
                {
                    args = new String[]{uuid, frag.url};
                    selection = "parentUuid=? AND isRaw=0 AND assetUrl=?";
                }
            }
            else if(frag.fileType == 7)
            {
                args = new String[] { uuid, frag.url };
                selection = "parentUuid=? AND isRaw=1 AND assetUrl=?";
            }
            else continue;

            ContentValues cv = new ContentValues();
            cv.put("fastplay", frag.fastplay);
            cv.put("fpBitRate", frag.count);
            if(frag.expectedSize > 0)
            {
                cv.put("expectedSize", frag.expectedSize);
            }
            int c = cr.update(uri, cv, selection, args);
            count+=c;
            // Logged whenever a descriptor did not match exactly one row, including when it
            // matched none.
            if(c != 1 && Logger.isLoggable(5))
            {
                Logger.w("Fastplay segment update matched more than one segment!");
            }
        }
        // Any change notifies observers of the assets/fastplay URI and schedules a background
        // download, so the newly flagged rows are picked up.
        if(count > 0)
        {
            cr.notifyChange(Uri.parse("content://" + hashedKey + "/assets/fastplay"), null);
            WorkScheduler s = new WorkScheduler(true);
            s.scheduleDownloadInBackground();
        }
        return count;
    }



    /**
     * True only when the asset row exists and its errorType is one of the listed statuses. A
     * missing row, a null cursor or any exception gives false, and bulkInsertFragments then
     * inserts nothing.
     */
    private boolean verifyCanAdd2(ContentResolver cr)
    {
        Cursor c = null;
        boolean ret = false;
		try
		{
            c = cr.query(Uri.parse(AssetContract.AssetContentContract.contentUri(hashedKey) + "/cid/" + uuid), new String[]{"_id", "errorType"}, null, null, null);
            int status = 0;
            if (c != null && c.moveToFirst())
            {
                status = (int) c.getLong(c.getColumnIndex("errorType"));
                if(Logger.isLoggable(3))
                {
                    Logger.d("Current asset status is: " + status);
                }

            }
            else
            {
                if (c == null)
                {
                    if (Logger.isLoggable(6))
                    {
                        Logger.e("Error in verifyCanAdd: returned cursor was null");
                    }
                }
                else
                {
                    if (Logger.isLoggable(6))
                    {
                        Logger.e("Error in verifyCanAdd: returned cursor was empty.");
                    }
                }
                return false;
            }

			// These statuses allow fragments to be added; any other, such as 10, refuses them.
			switch(status)
			{
				case 19:
				case -3:
				case -2:
				case -1:
				case 0:
				case 12:
				case 13:
				case 14:
				case 15:
				case 16:
				case 17:
					ret = true;
					break;
			}
		}
		catch (Exception e)
		{
			if (Logger.isLoggable(6))
			{
                Logger.e("error verifying HLS file instance", e);
			}
		}
		finally
		{
			if (null != c && !c.isClosed())
			{
				c.close();
			}
		}

		return(ret);
    }

    /**
     * Writes the pending batch as new rows without touching the counters, and applies the fastplay
     * updates in fastPlayFragments to existing rows. Each list is cleared on success so the caller
     * can keep filling it; any shortfall aborts asset creation.
     */
    private void flushFragments(List<FragDescriptor> batch, List<FragDescriptor> fastPlayFragments, SegmentFileCallback cb) throws AssetCreationFailedException
    {
        if(batch.size() > 0)
        {
            if (bulkInsertFragments(batch, false, cb) != batch.size())
            {
                throw new AssetCreationFailedException(getKey(), "Could not add fastplay fragments to asset");
            }
            else
            {
                batch.clear();
            }
        }
        if(fastPlayFragments.size() > 0)
        {
            if (updateFastplaySegments(fastPlayFragments) != fastPlayFragments.size())
            {
                throw new AssetCreationFailedException(getKey(), "Could not update fastplay assets on asset");

            }
            {
                fastPlayFragments.clear();
            }
        }
    }

    /**
     * Appends the second and third lists, interleaved, onto batch, which already holds the raw
     * manifest rows. Everything is then inserted with the counters updated, and all three lists
     * are cleared. Returns the number of rows inserted, raw ones included; createFromStream adds
     * this number to its rawId offset.
     */
    private int addMediaSegments(List<FragDescriptor> batch, List<FragDescriptor> audio, List<FragDescriptor> video, SegmentFileCallback cb) throws AssetCreationFailedException
    {
        final int videoSize = video.size();
        final int audioSize = audio.size();
        boolean isLoggable = Logger.isLoggable(3);
        if(isLoggable)
        {
            Logger.d("Adding " + (videoSize+audioSize) +  " media segments.");
        }
        // Interleave video and audio segments, aligning the shorter list to the end of the longer one
        int sizeDiff = videoSize-audioSize;
        // Third list shorter: its items pair with the first items of the second list. With 2 and 4
        // items the order is v0,a0,v1,a1,a2,a3, where v comes from the third list and a from the
        // second.
        if(sizeDiff < 0)
        {
            for(int i=0; i<audioSize; i++)
            {
                if(i < videoSize)
                    batch.add(video.get(i));
                batch.add(audio.get(i));
            }
        }
        else if(sizeDiff > 0)
        {
            // Third list longer: the second list is aligned to its end. With 5 and 3 items the
            // order is v0,v1,v2,a0,v3,a1,v4,a2.
            for(int i=0; i<videoSize;i++)
            {
                batch.add(video.get(i));
                if(i>=sizeDiff)
                    batch.add(audio.get(i-sizeDiff));
            }
        }
        else
        {
            for(int i=0; i<videoSize;i++)
            {
                batch.add(video.get(i));
                batch.add(audio.get(i));
            }
        }
        int c = 0;
        if(batch.size() > 0)
        {
            // A shortfall means verifyCanAdd2 refused the asset or a chunk stored fewer rows, and
            // it aborts creation.
            c = bulkInsertFragments(batch, true, cb);
            if (c != batch.size())
            {
                throw new AssetCreationFailedException(getKey(), "Could not add fragments to asset");
            }
        }
        batch.clear();
        audio.clear();
        video.clear();
        return c;
    }

    /**
     * Inserts the manifest row for a stream, using the stream uuid as both line and sub_folder,
     * and returns its type: 3 for audio, 4 for subtitle alternates, 5 for other alternates, 2 for
     * anything else. Callers use the returned type as the fileType of the stream's fragments, so
     * main-stream fragments count as video. Insert failures are only logged.
     */
    private int insertRootManifest(Context context, ManifestStream s)
    {
        ContentResolver cr = context.getContentResolver();
        int type;
        String lang = null;
        if(s instanceof AudioStream)
        {
            type = 3;
            lang = ((AudioStream) s).getLanguageTag();
        }
        else if(s instanceof AlternateStream)
        {
            type = 5;
            AlternateStream a = (AlternateStream) s;
            lang = a.getLanguageTag();
            if(a.getManifestType() == ManifestType.ManifestTypeSubtitles)
                type = 4;
        }
        else
        {
            type = 2;
        }

        ContentValues newManifest = new ContentValues();
        newManifest.put("uuid", uuid);
        newManifest.put("line", s.getUuid());
        newManifest.put("lang", lang);
        newManifest.put("sub_folder", s.getUuid());
        newManifest.put("type", type);

        try
        {
            if(Logger.isLoggable(3))
            {
                Logger.d("Inserting root manifest into " + uuid + " info for: "+ s.getUuid() + " type: " + type );
            }
            cr.insert(ManifestColumns.buildManifestUri(hashedKey), newManifest);
        }
        catch(Exception e)
        {
            if (Logger.isLoggable(6))
            {
                Logger.e("Root Manifest insertion failed", e);
            }
        }
        return type;
    }

    /**
     * Inserts descriptors as fragment rows in chunks of at most 250 through one provider client,
     * once verifyCanAdd2 approves the asset. Returns the number of rows stored; a chunk that
     * stores fewer rows than it held ends the insert. With doCallback, the non-raw and video
     * counts of every chunk sent are added to state2 and the asset is re-registered, even when the
     * check refused the insert.
     */
    private int bulkInsertFragments(List<FragDescriptor> aFragments, boolean doCallback, SegmentFileCallback cb)
    {
        if(aFragments == null)
        {
            throw new IllegalArgumentException("aFragments cannot be null");
        }
        Context context = CommonUtil.getSdkConfig().getContext();
        if (context == null)
        {
            throw new IllegalArgumentException("Invalid Context");
        }
        ContentResolver cr = context.getContentResolver();
        int added = 0;
        int frags = 0;
        int video = 0;
        if(verifyCanAdd2(cr))
        {
            int total = aFragments.size();
            // The first chunk ends at 250 or at the list end. For 600 descriptors the chunks are
            // [0,250), [250,500) and [500,600).
            int maxInsertSize = Math.min(250,total);
            int currentIdx=0;
            // When the callback's shouldSkip() returns true, the callback may replace each non-raw
            // descriptor's URL before it is stored.
            final boolean shouldCheckKeys = (cb != null && cb.shouldSkip());
            ContentProviderClient cpc = null;
            FDWrapper wrapper = new FDWrapper();
            wrapper.assetId = uuid;
            try
            {
                // One client serves all chunks and is released in finally, even if a chunk throws.
                cpc = cr.acquireContentProviderClient(hashedKey);
                while(currentIdx < total)
                {
                    List<FragDescriptor> currentInsert = aFragments.subList(currentIdx, maxInsertSize);
                    int maxSize = currentInsert.size();
                    ContentValues[] values = new ContentValues[maxSize];
                    int videoCount = 0;
                    int frag = 0;
                    FragDescriptor frag2;
                    for (int i =0; i < currentInsert.size(); i++)
                    {
                        frag2 =  currentInsert.get(i);
                        if(!frag2.raw && shouldCheckKeys)
                        {
                            wrapper.descriptor = frag2;
                            String newUrl = cb.getSegmentKey(wrapper);
                            // Only a non-empty, different URL replaces the original. The
                            // descriptor itself is changed, so the caller's list sees the new URL
                            // too.
                            if(!TextUtils.isEmpty(newUrl) && !newUrl.equals(frag2.url))
                            {
                               frag2.url = newUrl;
                            }
                        }
                        // The possibly replaced URL is what gets stored.
                        values[i] = toContentValues(frag2, context, cr);

                        if (Logger.isLoggable(2))
                        {
                            Logger.v("AssetUuid" + getKey().toString() + " addSegmentDescriptors: Adding Segment Values: " + values[i].toString());
                        }
                        // Only non-raw rows count toward the totals, and only fileType 2 counts
                        // toward the video total.
                        if (!currentInsert.get(i).raw)
                        {
                            frag++;
                            if(currentInsert.get(i).fileType == 2)
                                videoCount++;
                        }
                    }

                    int toAdd = cpc.bulkInsert(FragmentContract.fragmentUri(hashedKey), values);
                    currentIdx += toAdd;
                    added += toAdd;
                    frags += frag;
                    video += videoCount;
                    // A partial chunk moves currentIdx to the end, so later chunks are not
                    // attempted.
                    if (toAdd != maxSize)
                    {
                        currentIdx = total;
                        if(Logger.isLoggable(4))
                        {
                            Logger.i("Could not add fragments for asset");
                        }
                    }
                    // End of the next chunk. On this path currentIdx advanced by the chunk size,
                    // since every row was stored.
                    maxInsertSize = Math.min(currentIdx+250, total);
                }
            }
            catch(Exception e)
            {
                if(Logger.isLoggable(6))
                {
                    Logger.e("failure bulk insert on fragment list", e);
                }
            }
            finally
            {
                if(cpc != null)
                {
                    cpc.release();
                }
            }
        }
        else if(Logger.isLoggable(3))
        {
            Logger.d("Failed to pass verifyCanAdd() check!");
        }

        if(doCallback)
        {
            state2.fileCount += frags;
            state2.completedSegments += video;

            if (Logger.isLoggable(3))
            {
                Logger.d("AssetUuid" + getKey().toString() + " addSegmentDescriptors: Added total frags " + frags + " of which video are " + video);
            }
            register();
        }

        return added;
    }

    /**
     * Parameter values in the same order buildFileSelection writes them; the two methods must
     * change together.
     */
    private static String[] buildSelectionArgs(String type, String subType)
    {
        if(!TextUtils.isEmpty(type) && !TextUtils.isEmpty(subType))
        {
            return new String[] {type, subType};
        }
        else if(!TextUtils.isEmpty(subType))
        {
            return new String[] {subType};
        }
        else
        {
            return new String[] {type};
        }
    }

    /**
     * Compresses the string's bytes in the platform default charset; gunzip decodes with the same
     * default. loadFromCursor tells the result apart from plain text by its gzip header.
     */
    private static byte[] gzipCompress(String data) throws IOException
    {
        ByteArrayOutputStream byteArrayStream =  new ByteArrayOutputStream(data.length());
        GZIPOutputStream gzip = new GZIPOutputStream(byteArrayStream);
        byte[] bytes = data.getBytes();
        gzip.write(bytes);
        gzip.close();
        bytes = byteArrayStream.toByteArray();
        byteArrayStream.close();
        return bytes;
    }
    

    /**
     * Creates an HLS File from a url
     * @param createKeys Set to true if encrypted content keys should be downloaded and saved
     * @param fg      True if the file has been added to the queue
     * @return  The newly created file
     */
    public static VirtuosoSegmentedFile createHlsFile(String url, String uuid, boolean createKeys, boolean fg) {
        // The arguments go to the (id, title, subtype) constructor, so url becomes the asset id
        // and uuid the title. Subtype 6 selects the HLS path rules.
        VirtuosoSegmentedFile h = new VirtuosoSegmentedFile(url, uuid, 6);
        h.downloadEncryptionKeys = createKeys;
        // fg is kept as canDelete and persisted in the addedToQueue column.
        h.canDelete = fg;
        return h;
    }

    /**
     * Returns the header type (assetType2), not a URL; toContentValues stores it as hlsVersion.
     */
    @Override
    public String getBaseUrl2() {
        return assetType2;
    }

    
    
    
    /** Builds a list of fragment descriptors
     * @param srcStream Manifest Stream containing info about the stream of descriptors
     * @param aSrcURL Url for the original manifest file
     * @param fileType determines how the file and its fragments are processed
     * @param isSeparateStream if separate from base playlist
     * @return The list of fragment descriptors
     */
    private List<FragDescriptor> buildFragDescriptors(final ManifestStream srcStream, final String aSrcURL, final int fileType,
                                                      final boolean isSeparateStream) {
        // Turns each segment of a stream into a descriptor. Flagged KeyedSegments become license
        // descriptors when the device supports the key format. Other flagged segments become
        // encrypted key-file descriptors, and the rest become media descriptors with a duration.
        // Relative URLs are joined to aSrcURL, and a non-separate stream may also raise
        // durationSeconds.
        final List<FragDescriptor> frags = new ArrayList<FragDescriptor>();
        float totalDuration = 0f;
        // Fragments of the asset's own stream get a null subtype; fragments of other streams are
        // filed under their stream uuid.
        final String retVal = getKey().equalsIgnoreCase(srcStream.getUuid()) ? null : srcStream.getUuid();
        List<ISegment> segments = null;

        int doDRMCheck = 0; // 0=Not initialized, -1 = checked and unavailable, 1 = checked and available
        for (final MediaSegment srcFragment : srcStream.getSegments()) {

            /* if this fragment is flagged it is an encryption element */
            if (srcFragment.isFlagged()) {
                if (srcFragment instanceof KeyedSegment) {
                    final KeyedSegment keySegment = (KeyedSegment)srcFragment;
                    if (Logger.isLoggable(Log.DEBUG)) {
                        Logger.debug("AssetUuid" + this.getKey().toString() + " Manifest contains drm encryption");
                    }
                    drmEnabled = true;
                    // If drm is enabled we want to try and find the pssh and insert it into a key fragment
                    if (!TextUtils.isEmpty(keySegment.getKeyFormat())) {
                        final Context context = CommonUtil.getAppContext();
                        // DRM rows already stored are fetched once per call and reused for every
                        // key tag.
                        if (segments == null) {
                            segments = getDrmSegments(context);
                        }
                        // A key format that is non-empty but does not match marks the asset as
                        // using unsupported protection below.
                        if (keySegment.getKeyFormat().toLowerCase(Locale.US).contains("urn:uuid:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed")) {
                            // Device support is checked once per call: it needs API 18 or later
                            // and bit 0 of the license manager version.
                            if (doDRMCheck == 0) {
                                boolean wasInit = false;

                                // If Build version is not at least 18 - Fail right away
                                if (Build.VERSION.SDK_INT >= 18) {
                                    // The license manager is obtained for this asset.
                                    int v = LicenseManager.getLicenseManager(context, this).getVersion();
                                    wasInit = (v & 1) > 0;
                                }
                                doDRMCheck = wasInit ? 1 : -1;
                            }
                            if (doDRMCheck == 1) {
                                keyUrl = UUIDS.WIDEVINE.toString();
                                // Strips the data-URI prefix, leaving the base64 init data that
                                // fetchLicenses decodes.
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
                                        // Raw license row: fileType 7, rawId -1, rawData naming
                                        // the scheme, and url holding the init data.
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
                            // isComplete is this class's unsupported-protection flag: once set,
                            // isLive reports false and isDownloadable refuses the asset.
                            isComplete = true;
                        }
                    }
                } else {
                    // A flagged segment that is not a KeyedSegment is stored as an encrypted
                    // fragment, with the same fileType and subfolder as the media.
                    final String aURI = srcFragment.getUri();
                    if (Logger.isLoggable(Log.DEBUG)) {
                        Logger.debug("AssetUuid" + this.getKey().toString() + " Manifest Element is encrypted");
                    }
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
                // Same joining rule as resolveUrl, done inline.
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
                // Duration in milliseconds: 4.5 s becomes 4500.
                f.duration = (long) (fp * 1000);
                f.fileType = fileType;
                f.fileSubtype = retVal;
                f.sequence = srcFragment.getSequence();
                // Only fileType 2 durations count toward the asset duration.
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
        // Builds in-memory segments from descriptors without writing them anywhere, optionally
        // leaving raw ones out. The count of segments built, and of video ones among them, is
        // added to state2.
        if (fragments == null)
            throw new IllegalArgumentException("aFragments cannot be null");

        int fCount = 0;
        int fActual = 0;
        final ArrayList<ISegment> ret = new ArrayList<ISegment>();

        for (int i = 0; i < fragments.size(); ++i) {
            final FragDescriptor frag = fragments.get(i);
            if (includeRaw || (!frag.raw)) {
                ret.add(new VirtuosoFileSegment(frag, this));
                ++fCount;
                if(frag.fileType == 2)
                    ++fActual;
            }
        }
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
        // Local playlist URL for this asset under the given service base. Subtypes 4 and 6 (both
        // reported as 6) use rule 6, passing false as the last flag when the header type starts
        // with "U". Subtype 8 uses rule 8 with the flag true. Any other subtype yields an empty
        // string.
        String ret = "";
        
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
        // Reads in 32-byte chunks until end of stream, decoding each chunk with the platform
        // default charset.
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
        // Must run after buildFragDescriptors, because the size estimate uses the durationSeconds
        // it sets. Example: 600 s at 2,000,000 bps gives 600 * 250,000 = 150,000,000. One audio
        // track adds 600 * 64,000 = 38,400,000 and one subtitle track 600 * 1,024 = 614,400. The
        // sum, 189,014,400, times 1.2 is 226,817,280.
        if (!(s instanceof VideoStream))
            throw new AssetCreationFailedException("Video track stored in incorrect format");

        VideoStreamBase vs = (VideoStream) s;
        updateResolution(vs.getResolution());
        bitrate = vs.getBitrate();

        long bitrate8Bits;
        // Converts bits per second to bytes per second, or assumes 51,200 when the bitrate is
        // unknown.
        if (bitrate == INVALID_BITRATE) {
            bitrate8Bits = 50 * 1024L;
        } else {
            bitrate8Bits = bitrate / 8;
        }
        // expectedSize is replaced, not added to, so a second call does not accumulate.
        expectedSize = durationSeconds * bitrate8Bits;
        if(audio != null && audio.size() > 0) {
            // add the sizes of the other tracks
            for(ManifestStream t:audio){
                // Closed captions and subtitles add the text allowance, audio adds the audio
                // allowance, and other types add nothing.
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

        // Adds a 20% margin to the total.
        expectedSize *= 1.2;
    }

    /**
     * Defaults for a new row: pending, errorType 1, no complete time, no bytes yet and an unknown
     * expected size.
     */
    private ContentValues baseContentValues(String url) {
        ContentValues values = new ContentValues();
        values.put("assetUrl", url);
        values.put("completeTime", -1);
        values.put("currentSize", 0);
        values.put("expectedSize", -1);
        values.put("errorType", 1);
        values.put("pending", 1);
        values.put("parentUuid", uuid);
        return values;
    }

    /**
     * Maps a descriptor to a fragment row on top of baseContentValues. License rows (fileType 7)
     * get rawParent -1. Unless encrypted2 marks them done, they take errorType from the
     * descriptor's rawParent, which the license descriptors built in this class leave at 0.
     */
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
        if (frag.fileType != 7) {
            values.put("rawParent", frag.rawParent);
        }
        else {
            values.put("rawParent", -1);
        }
        values.put("rawId", frag.rawId);
        values.put("containsAd", 0);
        if (frag.raw) {
            values.put("pending", 0); // raws are never pending
        }
        if (frag.fileType == 7) {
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
        // An expected size is recorded only for fastplay rows; other rows keep the -1 default.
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
        // Path of a segment under basePath. The subfolder is shortPath of subPath, prefixed with
        // "fp" in fastplay mode 2; for a key, the file name is swapped for key<index>.key in the
        // same folder. Example: subPath "0/audio-enTEMPLATED_CNC_SUBFOLDERseg" in mode 2 gives the
        // folder "fp/0/audio-en/seg", and as a key with index 7 the path
        // "<base>fp/0/audio-en/seg/key7.key".
        String path = VirtuosoFileSegment.shortPath(subPath);
        String localPath = fastPlayMode == 2 ? "fp" + (path != null ? "/" + path : "") : path;
        final String f = makeSegmentPath(url, localPath, index, basePath, adInsertion);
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
        
        if (TextUtils.isEmpty(url))
            return null;
        
        try {
            final StringBuilder localPathBuilder = new StringBuilder();
            localPathBuilder.append(basePath);
            
            if (id != null) {
                localPathBuilder.append(id);
                localPathBuilder.append("/");
                final File f = new File(localPathBuilder.toString());
                // A directory that cannot be created is only logged; the path is still returned.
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
                // Ad files get a random part in their prefix, so each call yields a different name
                // for the same segment.
                idString = "ad-" + UUID.randomUUID().toString().substring(14) + "-" + idString;
            }
            
            // new URL needs an absolute URL; a relative one throws, and the method returns null.
            final URL attributedUrl = new URL(url);
            final String remoteFileName = attributedUrl.getPath();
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

    /**
     * Local path for a row read through PlaybackInfoQueryResult. Subtype 6 (or 4) assets whose
     * header type starts with "U" use makeSegmentPath directly, with no fp prefix, no subfolder
     * shortening and no key name; all others go through buildSegmentPath. The same split decides
     * useLegacyPath in VirtuosoFileSegment. variant.sequence == 1 is passed as the ad flag.
     */
    public static String resolveSegmentPath(VariantInfo variant, IEngVSegmentedFile file){
        final int minBitrate = file.getMinBitrate();
        if (minBitrate == 6 && file.getBaseUrl2().startsWith("U")) {
            return makeSegmentPath(variant.codecs, variant.subtitleGroup, variant.height, file.getBaseUrl(), variant.sequence == 1);
        }
        return buildSegmentPath(variant.codecs, variant.bandwidth, file.getBaseUrl(), variant.subtitleGroup, variant.isIFrame, variant.programId, variant.sequence == 1);
    }

    // gzip data starts with the magic bytes 0x1f 0x8b
    private boolean isGzipped(final byte[] contents) {
        return contents[0] == (byte) 31 && contents[1] == (byte) 139;
    }

    public static VirtuosoSegmentedFile createSegmentedFile(String uuid, String name, boolean queued){
        // Subtype 8 selects rule 8 in resolvePath and the fastplay reset in finishSegments.
        VirtuosoSegmentedFile file = new VirtuosoSegmentedFile(uuid, name, 8);
        file.canDelete = queued;
        return file;
    }

    private void register(){
        // Hands the asset to the SDK registry; called after fragments are added and when error 19
        // is set.
        CommonUtil.getSdkConfig().getRegistry().register(this);
    }

    public String getPlaylistType(){
        // Returns authToken, which is persisted as playlistType.
        return (authToken);
    }

    /**
     * All media rows except fastplay-only ones, paged by SegmentQueryResult.
     */
    @Override
    public SegmentCursor getSegmentCursor(Context context) {
        String whereClause = "isRaw=0 AND fastplay!=2";
        String[] whereArgs = null;
        return querySegments(context, whereClause, whereArgs);
    }

    @Override
    public SegmentCursor getSegmentCursorFor(Context context, String parentUUID, String parentSubType) {
        if (context == null) {
            throw new IllegalArgumentException("Invalid Context");
        }
        // parentUUID fills the fileType parameter and parentSubType the fileSubtype one, as
        // buildFileSelection lays them out.
        return new SegmentQueryResult(this, context, hashedKey, buildFileSelection(parentUUID, parentSubType), buildSelectionArgs(parentUUID, parentSubType));
    }

    /** Returns the number of video fragments in this file
     *
     * @return number of video fragments
     */
    /** Returns the total number of fragments under this file */
    @Override
    public int getSegmentCount()
    {
        return state2.fileCount;
    }

    /**
     * @return true when the fragment table holds media fragments for this file
     */
    @Override
    public boolean hasSegments(Context context)
    {
        // True when at least one non-raw row exists for this asset. A failed count reads as 0, so
        // the result is false.
        return countSegments(context, "isRaw=0", null) > 0;
    }

    /**
     * Stores the fragment totals in this asset's row.
     */
    private void updateCounts()
    {
        // Written to the asset row by its id, so the id must already be loaded.
        ContentValues cv = new ContentValues();
        cv.put("hlsFragmentCount", state2.fileCount);
        cv.put("hlsVideoFragmentCount", state2.completedSegments);
        CommonUtil.getAppContext().getContentResolver().update(ContentUris.withAppendedId(AssetContract.AssetContentContract.contentUri(hashedKey), getId()), cv, null, null);
    }

    /**
     * Playable once complete (state 10) or once its fastplay segments are ready.
     */
    boolean isReadyForPlayback()
    {
        return state == 10 || fastPlayReady;
    }

    /**
     * @return true for an asset of the segmented type (4)
     */
    boolean isSegmentedAsset()
    {
        return type == 4;
    }

    @Override
    public int getSegmentCount2()
    {
        return state2.completedSegments;
    }

    /**
     * Fills the asset from an asset-table row. Column names and setter names do not line up.
     * toContentValues writes the same columns back, so a column added on one side needs the other
     * side too.
     */
    void loadFromCursor(Cursor c){
        setAssetId(c.getString(c.getColumnIndex("assetId")));
        setDurationSeconds(c.getLong(c.getColumnIndex("currentSize")));
        setPosition(c.getLong(c.getColumnIndex("expectedSize")));
        setDownloadRate(c.getLong(c.getColumnIndex("contentLength")));
        this.fileName = c.getString(c.getColumnIndex("description"));
        this.url = c.getString(c.getColumnIndex("assetUrl"));
        setDownloadAttempts((int)c.getLong(c.getColumnIndex("errorType")));
        setManifestUrl(c.getString(c.getColumnIndex("filePath")));
        setUuid(c.getString(c.getColumnIndex("uuid")));
        setPending(c.getShort(c.getColumnIndex("pending")) == 1);
        setId(c.getInt(c.getColumnIndex("_id")));
        setCompleteTime(c.getLong(c.getColumnIndex("completeTime")));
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
            // The manifest column may hold gzipped bytes or plain text. A gzip header keeps the
            // bytes in cachedBytes for getManifest to expand later; otherwise the text is read
            // directly. Any failure only loses the cached manifest.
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
        setCreatedTime(c.getLong(c.getColumnIndex("errorCount")));
        setPlaybackPosition(c.getLong(c.getColumnIndex("startWindow")));
        setDeadline(c.getLong(c.getColumnIndex("endWindow")));
        setFileSize(c.getLong(c.getColumnIndex("eap")));
        setExpiry(c.getLong(c.getColumnIndex("ead")));
        setDuration(c.getLong(c.getColumnIndex("firstPlayTime")));
        headersJson = c.getString(c.getColumnIndex("customHeaders"));
        setQuality(c.getInt(c.getColumnIndex("httpStatusCode")));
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
        setErrorCode(c.getInt(c.getColumnIndex("adSupport")));
        // Flags are stored as 0/1 integers, which is how the Boolean values from toContentValues
        // are kept.
        drmEnabled = c.getInt(c.getColumnIndex("protected")) == 1;
        isComplete = c.getInt(c.getColumnIndex("unsupportedProtection")) == 1;
        keyUrl = c.getString(c.getColumnIndex("protectionUuid"));
        hasAllLicenses2 = c.getInt(c.getColumnIndex("hasAllLicenses")) == 1;
        // The permission response is stored encoded and is decoded here with the same codec
        // toContentValues uses.
        permission = (IAssetPermission) Common.ObjectCodec.decode(c.getString(c.getColumnIndex("downloadPermissionResponse")));
        fastPlay = c.getInt(c.getColumnIndex("fastplay")) == 1;
        fastPlayReady = c.getInt(c.getColumnIndex("fastPlayReady")) == 1;
        canDelete = c.getInt(c.getColumnIndex("addedToQueue")) == 1;
    }

    @Override
    synchronized public void updateSegmentRange(int count, int completed) {
        if (Logger.isLoggable(Log.DEBUG))
            Logger.debug("Updating total segment counts in downloader for asset " + id + " from " + state2.fileCount + ", " + state2.completedSegments + " to " + count + ", " + completed);
        state2.fileCount = count;
        state2.completedSegments = completed;
        if (segments != null)
            segments.clear();
    }



    /**
     * Builds the fastplay fragment set from mpd by comparing it with baseMpd. Adaptation sets and
     * representations found in baseMpd (by equals) count as already present: their fragments go to
     * initList and only update existing rows, with fastplay 1. New ones go to fragList and are
     * inserted with fastplay 2, along with license rows. Lists are flushed as they grow, the
     * rewritten manifest is saved as fastplay_manifest in the base directory, and a license
     * refresh follows when needed.
     */
    @Override
    public void createFromManifest(MpdManifest mpd, MpdManifest baseMpd, int segmentBatchSize, int segmentOffset, int segmentLimit, SegmentFileCallback callback)
            throws AssetCreationFailedException {

        List<Period> periods = mpd.periods;

        // A manifest with no periods writes nothing and leaves the asset untouched.
        if (periods== null || periods.isEmpty()) {
            if (Logger.isLoggable(5)) {
                Logger.warn("MPD fastplay requested but no periods in manifest");
            }
            return;
        }

        boolean drm_suported = true;
        boolean replace_paths = false;
        boolean add_baseurl = false;
        boolean set_license_headers = false;
        List<FragDescriptor> initList = new ArrayList<>();
        List<FragDescriptor> fragList = new ArrayList<>();

        for (int iperiod = 0; iperiod < mpd.periods.size(); iperiod++) {
            Period period = mpd.periods.get(iperiod);
            // Periods are paired by position, so baseMpd needs at least as many periods as mpd.
            Period base_period = baseMpd.periods.get(iperiod);

            for (AdaptationSet as : period.adaptationSets) {
                AdaptationSet base_as = null;
                for (Iterator iterator = base_period.adaptationSets.iterator(); iterator.hasNext(); ) {
                    AdaptationSet test_as = (AdaptationSet) iterator.next();

                    if (test_as.equals(as)) {
                        base_as = test_as;
                        break;
                    }
                }

                boolean templated_as = as.hasUnsupportedProtection();
                boolean widevine = as.isWidevineProtected();

                String psset_cont = as.getPssh();

                // One folder per period and track kind: period 0 video is "0" and period 0 audio
                // in "en" is "0/audio-en". The marker that splitSubfolders later splits on is then
                // appended.
                String subfolder = "" + iperiod;
                if (as.contentType != 2)
                    subfolder += "/" + ((as.contentType == 3) ? "audio" : (as.contentType == 5) ? "text" : "unknown") + ((TextUtils.isEmpty(as.language) ? "" : ("-" + as.language)));

                subfolder += "TEMPLATED_CNC_SUBFOLDER";



                // License handling requires API 18 or later, and rows are only added for
                // representations new to this manifest.
                drm_suported = Build.VERSION.SDK_INT>=18;

                for (Representation representation : as.representations) {

                    Representation base_rep = null;
                    if (base_as != null) {
                        for (Representation test_rep : base_as.representations) {
                            if (test_rep.equals(representation)) {
                                base_rep = test_rep;
                                break;
                            }
                        }
                    }

                    // The segment info receives its representation id and bandwidth before any URL
                    // is read from it.
                    SegmentInfo segmentInfo = representation.segmentInfo;

                    segmentInfo.setRepresentationId(representation.id);
                    segmentInfo.setBandwidth(representation.bandwidth);

                    Initialization init = representation.segmentInfo.getInitialization();
                    String init_url = representation.segmentInfo.getInitializationUrl();

                    if (drm_suported && (widevine || representation.isWidevineProtected()) && base_rep == null) { // only new reps
                        drmEnabled = true;
                        UUID drmUuid;
                        drmUuid = UUIDS.WIDEVINE_UUID;

                        keyUrl = drmUuid.toString();

                        if (Logger.isLoggable(3)){
                            Logger.debug("Content is widevine protected AS level: " + widevine);

                            Logger.debug("init url : " + init_url);
                        }

                        // Falls back to the initialization element's source URL when no init URL
                        // was given.
                        String drm_url = init_url;
                        if (init != null && TextUtils.isEmpty(init_url)) {
                            drm_url = init.getSourceUrl();

                            if (Logger.isLoggable(3)){
                                Logger.debug("Should use : " + drm_url);
                            }
                        }

                        ILicenseManager lic_man = LicenseManager.getLicenseManager(CommonUtil.getAppContext(), this);


                        // Needs a URL and bit 0 of the license manager version. Otherwise no
                        // license row is added, though the asset is still marked protected.
                        if (!TextUtils.isEmpty(drm_url) && (lic_man.getVersion() & 1)>0) {
                            FragDescriptor frag = new FragDescriptor();
                            frag.raw = true;
                            frag.fileType = 7; // pseudo type
                            frag.url = drm_url;
                            frag.encrypted2 = false;
                            frag.rawId = -1;
                            frag.rawData = drmUuid.toString();
                            frag.fastplay = 2;
                            fragList.add(frag); // add to playlist

                            set_license_headers = true;
                        }
                    }
                    else if (templated_as || (representation.hasUnsupportedProtection() && base_rep == null)) { // only new reps
                        if (Logger.isLoggable(5))Logger.warn("Content uses unsupported protection 1 drm_supported:" + drm_suported);

                        drmEnabled = true;
                        isComplete = true;

                        FragDescriptor frag = new FragDescriptor();
                        frag.raw = true;
                        frag.fileType = 7; // pseudo type
                        frag.encrypted2 = false;
                        frag.rawId = -1;
                        frag.fastplay = 2;
                        fragList.add(frag); // add to playlist
                    }

                    if (!TextUtils.isEmpty(init_url)) {

                        if (Logger.isLoggable(3))Logger.debug("Got Initialization URL: " + init_url);

                        FragDescriptor frag = new FragDescriptor();
                        frag.fileType = 6; // pseudo type

                        if (representation.segmentInfo.isTemplated()) {
                            if (Logger.isLoggable(3))Logger.debug("isTemplated");
                            frag.fileSubtype = subfolder + relativeSubfolder(representation.segmentInfo.getBaseUrl(), init_url);
                        }
                        else
                            frag.fileSubtype = subfolder;

                        frag.raw = false;
                        frag.encrypted = false;
                        frag.url = init_url;
                        // 2 for new representations, which are fetched for fastplay; 1 for
                        // existing ones, which are only flagged.
                        frag.fastplay = (base_rep == null) ? 2 : 1;

                        // Non-templated init elements are pointed at the URL used for the row.
                        if (!representation.segmentInfo.isTemplated() && init!=null)
                            init.setResolvedUrl(frag.url);

                        if (base_rep != null) {
                            initList.add(frag); // don't download, set as existing
                        }
                        else {
                            fragList.add(frag); // add to playlist
                        }
                    }

                    if (!representation.segmentInfo.hasSegmentList()) {

                        String template = representation.segmentInfo.getBaseUrl();

                        // Template: numbers run from startNumber to the last number for the period
                        // duration, inclusive, so start 1 and last 300 give 300 fragments.
                        int segments = representation.segmentInfo.getLastSegmentNumber(period.getDurationMillis());

                        int startNumber = representation.segmentInfo.getStartNumber();

                        int scount = 0;

                        for (int i = startNumber; i <= segments; i++) {

                            String source = representation.segmentInfo.getMediaPath(i);
                            // Each generated media path is resolved against the template base with
                            // ExoPlayer's UriUtil.
                            String source_url = UriUtil.resolve(template, source) ;

                            if (Logger.isLoggable(3)){
                                Logger.debug("Got Segment URL: " + source_url);
                            }

                            FragDescriptor frag = new FragDescriptor();
                            frag.fileType = as.contentType;

                            if (representation.segmentInfo.isTemplated()) {
                                if (Logger.isLoggable(3)){
                                    Logger.debug("isTemplated");
                                }
                                frag.fileSubtype = subfolder + relativeSubfolder(representation.segmentInfo.getBaseUrl(), source_url);
                            }
                            else {
                                frag.fileSubtype = subfolder;
                                // Non-templated fragments get a rough expected size of five times
                                // the bandwidth, plus the init range length when the init has no
                                // URL of its own.
                                frag.expectedSize = representation.bandwidth*5;

                                if (init!=null && init_url==null) {
                                    if (init.rangeLength >=0)
                                        frag.expectedSize+= init.rangeLength;
                                }
                                // Non-templated fragments also make sure the manifest has a base
                                // URL.
                                mpd.addBaseUrlIfMissing();
                            }

                            frag.raw = false;
                            frag.encrypted = false;
                            frag.url = source_url;

                            frag.fastplay = (base_rep == null) ? 2 : 1;

                            scount++;
                            // Flagged here means raw: the row is stored with pending 0 and skipped
                            // by every download query. With a limit of 3, fragments 1 and 2 stay
                            // downloadable. Existing representations stop adding rows at the
                            // limit.
                            if (base_rep == null) {
                                // new segments past the limit are still listed, but flagged
                                if (scount >= segmentLimit)
                                    frag.raw = true;
                                fragList.add(frag); // add to playlist
                            } else {
                                initList.add(frag); // don't download, set as existing
                                if (scount >= segmentLimit)
                                    break;
                            }
                        }
                        replace_paths = true;
                    } else {
                        // Segment list: each distinct URL is added once, and the limit counts
                        // distinct URLs.
                        int segments = representation.segmentInfo.getSegmentCount(period.getDurationMillis());

                        List<String> add_segment = new ArrayList<String>();
                        int scount = 0;
                        FragDescriptor currentFrag = null;


                        int startNumber = 0;
                        for (int i = startNumber; i < segments + startNumber; i++) {
                            MpdSegmentUrl segurl = representation.segmentInfo.getSegmentUrl(i);
                            String url = segurl.getMediaUrl();



                            // The first entry with a byte range and a URL becomes an extra
                            // descriptor, which is finished after the loop with a size estimate.
                            if ((segurl.rangeStart > 0 || (segurl.rangeEnd > 0 && !TextUtils.isEmpty(url))) && currentFrag == null) {
                                currentFrag = new FragDescriptor();
                                currentFrag.fileType = as.contentType;
                                currentFrag.fileSubtype = subfolder + relativeSubfolder(representation.segmentInfo.getBaseUrl(), url);
                                currentFrag.raw = false;
                                currentFrag.encrypted = false;
                                currentFrag.url = url;
                                currentFrag.fastplay = (base_rep == null) ? 2 : 1;
                            }

                            if (!add_segment.contains(url)) {

                                add_segment.add(url);

                                if (Logger.isLoggable(3)){
                                    Logger.debug("Adding Segment URL: " + url);
                                }

                                FragDescriptor frag = new FragDescriptor();
                                frag.fileType = as.contentType;
                                frag.fileSubtype = subfolder + relativeSubfolder(representation.segmentInfo.getBaseUrl(), url);
                                frag.raw = false;
                                frag.encrypted = false;
                                frag.url = url;
                                frag.fastplay = (base_rep == null) ? 2 : 1;
                                if (base_rep != null)
                                    initList.add(frag); // don't download, set as existing
                                else
                                    fragList.add(frag); // add to playlist
                                // The manifest entry is pointed at the URL used for the row.
                                segurl.setResolvedUrl(frag.url);

                                scount++;
                                if (scount >= segmentLimit) {
                                    break;
                                }
                            }
                        }

                        // The byte-range descriptor is added last, with the same size estimate as
                        // non-templated fragments.
                        if (currentFrag != null) {
                            currentFrag.expectedSize = representation.bandwidth*5;

                            if (init!=null && init_url==null) {
                                if (init.rangeLength >=0)
                                    currentFrag.expectedSize+= init.rangeLength;
                            }
                            mpd.addBaseUrlIfMissing();
                            if (base_rep != null)
                                initList.add(currentFrag); // don't download, set as existing
                            else
                                fragList.add(currentFrag); // add to playlist
                            replace_paths = true;
                        }

                        // Segment-list manifests always get a base URL added before saving.
                        add_baseurl = true;
                    }

                    String pssh = representation.getPssh();

                    // Representation-level pssh, again only for new representations.
                    if (!TextUtils.isEmpty(pssh) && drm_suported && (widevine || representation.isWidevineProtected()) && base_rep == null) {
                        if (Logger.isLoggable(3)){
                            Logger.debug("Representation set pssh: " + pssh);
                        }
                        ILicenseManager lic_man = LicenseManager.getLicenseManager(CommonUtil.getAppContext(), this);
                        UUID drmUuid;
                        drmUuid = UUIDS.WIDEVINE_UUID;

                        drmEnabled = true;
                        keyUrl = drmUuid.toString();


                        if ((lic_man.getVersion() & 1)>0) { // add license request
                            FragDescriptor frag = new FragDescriptor();
                            frag.raw = true;
                            frag.fileType = 7; // pseudo type
                            frag.url = pssh;
                            frag.encrypted2 = false;
                            frag.rawId = -1;
                            frag.rawData = drmUuid.toString();
                            frag.fastplay = 2;
                            CountDownLatch latch = new CountDownLatch(1);
                            fragList.add(frag); // add to playlist
                            set_license_headers = true;
                        }
                    }

                    // Keeps memory bounded: once the two lists hold more than 1000 entries, they
                    // are written out in the middle of the set.
                    if (fragList.size() + initList.size() > 1000) {
                        // flush
                        flushFragments(fragList, initList, callback);
                    }
                }

                // Adaptation-set-level pssh, only for sets new to this manifest.
                if (drm_suported && widevine && !TextUtils.isEmpty(psset_cont) && base_as == null) {
                    if (Logger.isLoggable(3)){
                        Logger.debug("Adaptation set pssh: " + psset_cont);
                    }
                    ILicenseManager lic_man = LicenseManager.getLicenseManager(CommonUtil.getAppContext(), this);
                    UUID drmUuid;
                    drmUuid = UUIDS.WIDEVINE_UUID;

                    drmEnabled = true;
                    keyUrl = drmUuid.toString();

                    if ((lic_man.getVersion() & 1)>0) { // add license request
                        FragDescriptor frag = new FragDescriptor();
                        frag.raw = true;
                        frag.fileType = 7; // pseudo type
                        frag.url = psset_cont;
                        frag.encrypted2 = false;
                        frag.rawId = -1;
                        frag.rawData = drmUuid.toString();
                        frag.fastplay = 2;
                        fragList.add(frag); // add to playlist
                        set_license_headers = true;
                    }
                }

                // Each adaptation set is flushed before the next one starts.
                flushFragments(fragList, initList, callback);
            }
        }

        // Final flush, usually empty because each set was already flushed.
        flushFragments(fragList, initList, callback);

        // Token paths are applied only when template or byte-range fragments were seen.
        if (replace_paths) {
            replaceLocalhostPaths(mpd);
        }

        if (add_baseurl) {
            mpd.addBaseUrlIfMissing();
        }

        String play_list = mpd.toXmlString();

        if (play_list.length()>0) {

            // Written beside the segments, since getBaseUrl ends with a slash. An IOException is
            // only printed, and the stored fragments remain.
            File file = new File(getBaseUrl()+"fastplay_manifest");

            try {
                if (!file.exists())
                    file.createNewFile();

                BufferedSink writer = Okio.buffer(Okio.sink(file));
                try {
                    writer.writeUtf8(play_list);
                    writer.flush();
                } finally {
                    writer.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // A license row was queued, so DrmRefreshWorker is asked to fetch it.
        if (set_license_headers) {
            DrmRefreshWorker.triggerRefresh( CommonUtil.getAppContext(), getKey() );
        }
    }




    /**
     * Raises the stored fragment count totals to the values recorded for this asset.
     *
     * @param context
     */
    @Override
    public void deleteSegments(Context context) {

        // Only raises the in-memory totals to the stored ones and never lowers them; failures are
        // logged.
        ContentResolver resolver = context.getContentResolver();

        Cursor cursor = null;

        try {
            Uri uri = AssetContract.AssetContentContract.contentUri(hashedKey);
            Uri assetUri = ContentUris.withAppendedId(uri, getId());

            cursor = resolver.query(assetUri, new String[]{"hlsFragmentCount", "hlsVideoFragmentCount"}, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                int startcnt = cursor.getInt(0);
                int endcnt = cursor.getInt(1);

                if (startcnt> state2.fileCount)
                    state2.fileCount = startcnt;

                if (endcnt> state2.completedSegments)
                    state2.completedSegments = endcnt;
            }
        } catch (Exception exc) {
            Logger.warn("Failed to update count totals for asset in sanity checker: " + exc.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    @Override
    public void setResolution(int width, int height) {
        if (width > 0 && height > 0) {
            // Stored as "1920x1080" using a US locale; zero or negative sizes leave everything
            // unchanged.
            resolution = String.format(Locale.US, "%dx%d", width, height);
            this.width = width;
            this.height = height;
        }
    }


    /**
     * Stores a whole DASH manifest as fragment rows. The manifest, each period, adaptation set,
     * representation, segment info, initialization and segment-list entry become raw rows linked
     * by rawId and rawParent, so the manifest can be rebuilt from the table. Init files, media and
     * license entries become downloadable rows. Batches are inserted as they fill,
     * callback.onReady is called exactly once, and a license refresh follows when license rows
     * were added.
     */
    @Override
    public void createFromStream(MpdManifest mpd, int maxCheckPerPeriod, int minCheckReqd, SegmentFileCallback callback) throws AssetCreationFailedException {

        expectedSize = 0;

        // mpd.duration is in seconds; the target is kept in milliseconds.
        long targetMillis = mpd.duration * 1000;

        // Process the manifest and create a map of segments and fragments and append attributes
        List<FragDescriptor> descriptors = new ArrayList<>();
        // Video rows and all other rows are kept apart so addMediaSegments can interleave them.
        List<FragDescriptor> videoDescriptors = new ArrayList<>();
        List<FragDescriptor> otherDescriptors = new ArrayList<>();

        long summedDuration = 0;
        for(Period per : mpd.periods)
        {
            summedDuration += per.getDurationMillis();
        }
        // The manifest duration wins whenever it is positive and differs from the sum of the
        // periods. The sum is used when it equals the target or the target is not positive. Target
        // 600000 with sums of 590000 or 610000 gives 600000; target 0 with a sum of 610000 gives
        // 610000.
        long longest = (summedDuration < targetMillis || (summedDuration > targetMillis && targetMillis > 0)) ? targetMillis : summedDuration;
        long maxClockDuration = longest / 1000;
        expectedSize = 0;

        // First pass, estimate the expected size from the bitrates
        for(Period per : mpd.periods)
        {
            long periodSeconds;
            // A period with no duration of its own is estimated over the whole asset duration.
            if (per.duration != 0) {
                periodSeconds = per.duration;
            } else {
                periodSeconds = maxClockDuration;
            }
            for (AdaptationSet ads : per.adaptationSets) {
                for (Representation rep : ads.representations) {
                    // Bytes estimated per representation: video is bandwidth/8 per second, audio
                    // twice that, and text 512 per second. For 600 s, a 3,000,000 bps video adds
                    // 225,000,000, a 128,000 bps audio track 19,200,000 and a text track 307,200.
                    switch (ads.contentType) {
                        case 2:
                            expectedSize += (double) (rep.bandwidth / 8 * periodSeconds);
                            break;
                        case 3:
                            expectedSize += (double) (rep.bandwidth / 8 * periodSeconds * 2L);
                            break;
                        case 5:
                            expectedSize += (double) (periodSeconds * 512L);
                            break;
                    }
                }
            }
        }
        // The asset duration in seconds is fixed here, from the first pass.
        durationSeconds = maxClockDuration;

        // dummy the first entry up with the manifest data
        FragDescriptor mpdD = new FragDescriptor();
        mpdD.raw = true;
        mpdD.encrypted = false;
        mpdD.rawAttribs = mpd.attributes;
        mpdD.rawData = mpd.toXml();
        mpdD.encData = mpd.encData;
        mpdD.rawTag = mpd.tag;
        // The root is rawId 0, and every period row names it as parent.
        mpdD.rawId = 0;
        descriptors.add(mpdD);

        boolean canCallBack = false;
        // Rows inserted so far, raw and media. Adding it to descriptors.size() keeps rawIds unique
        // and increasing after each batch clears descriptors. If the first batch stored 5 raw and
        // 100 media rows, the next raw row gets id 105.
        int offset = 0;
        boolean needsLicense = false;
        // Separate segIndx counters for video, audio, text and everything else (init files,
        // licenses, unknown types), so each kind is numbered from 0.
        int vCount = 0;
        int totalSegments = 0;
        int aCount = 0, oCount = 0, tCount = 0, pCount = 0;
        long maxAudioBitRate = 0;
        long maxVideoBitRate = 0;

        //Second pass, rebuild the cnc path from the urls
        for (Period per : mpd.periods) {

            FragDescriptor perD = new FragDescriptor();
            perD.raw = true;
            perD.encrypted = false;

            perD.rawAttribs = per.attributes;
            perD.rawData = per.toXml();
            perD.encData = per.encData;
            perD.rawTag = per.tag;

            perD.rawId = offset + descriptors.size();
            perD.rawParent = 0;

            descriptors.add(perD);
            // Because durationSeconds was already taken from it, the running total only feeds the
            // log below.
            maxClockDuration += per.duration;

            for(AdaptationSet ads : per.adaptationSets)
            {
                boolean IS_PROT = ads.isEncrypted();
                boolean IS_WIDEVINE = ads.isWidevineProtected();
                String pssh = ads.getPssh();

                // Folder for the set: "0" for period 0 video, "0/audio-en" for English audio,
                // "0/unknown" for other types, followed by the splitSubfolders marker.
                String cncGroup = "" + pCount;

                if(ads.contentType != 2)
                {
                    String type = "unknown";
                    switch(ads.contentType)
                    {
                        case 3:
                            type = "audio";
                            break;
                        case 5:
                            type = "text";
                            break;
                    }

                    String cat = TextUtils.isEmpty(ads.language) ? "" : "-" + ads.language;

                    cncGroup = pCount + "/" + type + cat;
                }

                cncGroup += "TEMPLATED_CNC_SUBFOLDER";

                FragDescriptor groupDescriptor = new FragDescriptor();
                groupDescriptor.raw = true;
                groupDescriptor.encrypted = false;

                groupDescriptor.rawAttribs = ads.attributes;
                groupDescriptor.rawData = ads.toXml();
                groupDescriptor.encData = ads.encData;
                groupDescriptor.rawTag = ads.tag;

                groupDescriptor.rawId = offset + descriptors.size();
                // Parent chain: period, then adaptation set, representation and segment info, then
                // the init element and the segment-list entries.
                groupDescriptor.rawParent = perD.rawId;
                if (!TextUtils.isEmpty(cncGroup))
                    groupDescriptor.fileSubtype = cncGroup;

                descriptors.add(groupDescriptor);

                boolean DRM_SUPPORTED = Build.VERSION.SDK_INT >= 18;

                for(Representation rep : ads.representations)
                {
                    // Highest video and audio bandwidths, used only in the closing log line.
                    switch(ads.contentType) {
                        case 2:
                            if (maxVideoBitRate < rep.bandwidth)
                                maxVideoBitRate = rep.bandwidth;
                            break;
                        case 3:
                            if(maxAudioBitRate < rep.bandwidth)
                                maxAudioBitRate = rep.bandwidth;
                            break;
                    }

                    FragDescriptor repDescriptor = new FragDescriptor();
                    repDescriptor.raw = true;
                    repDescriptor.encrypted = false;

                    repDescriptor.rawAttribs = rep.attributes;
                    repDescriptor.rawData = rep.toXml();
                    repDescriptor.encData = rep.encData;
                    repDescriptor.rawTag = rep.tag;

                    repDescriptor.rawId = offset + descriptors.size();
                    repDescriptor.rawParent = groupDescriptor.rawId;

                    descriptors.add(repDescriptor);

                    SegmentInfo seg = rep.segmentInfo;

                    seg.setRepresentationId(rep.id);
                    seg.setBandwidth(rep.bandwidth);

                    // The segment info row stores its rendered XML; media rows hang below it.
                    FragDescriptor segDescriptor = new FragDescriptor();
                    segDescriptor.raw = true;
                    segDescriptor.encrypted = false;

                    segDescriptor.rawAttribs = rep.segmentInfo.attributes;
                    segDescriptor.rawData = rep.segmentInfo.render(true);
                    AttributeReader segAttributes = rep.segmentInfo;
                    segDescriptor.encData = segAttributes.encData;
                    segDescriptor.rawTag = segAttributes.tag;

                    segDescriptor.rawId = offset + descriptors.size();
                    segDescriptor.rawParent = repDescriptor.rawId;
                    descriptors.add(segDescriptor);

                    Initialization init = rep.segmentInfo.getInitialization();
                    // -1 when there is no initialization element, so the init file row then keeps
                    // rawParent 0.
                    int initParentId = -1;
                    if (init != null) {

                        FragDescriptor initDescriptor = new FragDescriptor();
                        initDescriptor.raw = true;
                        initDescriptor.encrypted = false;

                        initDescriptor.rawAttribs = init.attributes;
                        initDescriptor.rawData = init.render(true);
                        initDescriptor.encData = init.encData;
                        initDescriptor.rawTag = init.tag;

                        initDescriptor.rawId = offset + descriptors.size();
                        initDescriptor.rawParent = segDescriptor.rawId;
                        initParentId = initDescriptor.rawId;

                        descriptors.add(initDescriptor);
                    } else {
                        initParentId = -1;
                    }

                    String initUrl = rep.segmentInfo.getInitializationUrl();
                    // License handling needs API 18 or later and protection on either the set or
                    // the representation.
                    if(DRM_SUPPORTED && (IS_WIDEVINE || rep.isWidevineProtected())) {
                        drmEnabled = true;
                        keyUrl = UUIDS.WIDEVINE.toString();
                        if(Logger.isLoggable(2)) {
                            Logger.debug("Content is widevine protected AS level: " + IS_WIDEVINE);
                            Logger.debug("init url : " + initUrl);
                        }
                        // Fall back to the initialization element's url for the license request
                        String licenseUrl;
                        if (init != null && TextUtils.isEmpty(initUrl)) {
                            licenseUrl = init.getUrl();
                            if(Logger.isLoggable(2)) {
                                Logger.debug("Should use : " + licenseUrl);
                            }
                        } else {
                            licenseUrl = initUrl;
                        }
                        ILicenseManager lm = LicenseManager.getLicenseManager(CommonUtil.getAppContext(), this);
                        // A license row is added only with a URL and bit 0 of the license manager
                        // version; needsLicense then triggers the refresh at the end.
                        if(!TextUtils.isEmpty(licenseUrl) && (lm.getVersion() & 1) > 0)
                        {
                            needsLicense = true;
                            // Add resource
                            FragDescriptor licDescriptor = new FragDescriptor();
                            licDescriptor.raw = true;
                            licDescriptor.fileType = 7;
                            licDescriptor.url = licenseUrl;
                            licDescriptor.encrypted2 = false;
                            licDescriptor.rawId = -1;
                            licDescriptor.rawData = UUIDS.WIDEVINE.toString();
                            licDescriptor.sequence = oCount;
                            otherDescriptors.add(licDescriptor);
                            ++oCount;
                        }
                    } else if (IS_PROT || rep.isEncrypted()) {
                        //This is an unsupported encryption format
                        if(Logger.isLoggable(5)) {
                            Logger.warn("Content uses unsupported protection 1 drm_supported:" + DRM_SUPPORTED);
                        }
                        drmEnabled = true;
                        this.isComplete = true;
                        // Add resource
                        FragDescriptor licDescriptor = new FragDescriptor();
                        licDescriptor.raw = true;
                        licDescriptor.fileType = 7;
                        licDescriptor.encrypted2 = false;
                        licDescriptor.rawId = -1;
                        licDescriptor.sequence = oCount;
                        otherDescriptors.add(licDescriptor);
                        ++oCount;
                    }

                    // The init file row is downloadable (non-raw) and is linked to the
                    // initialization element row when one exists.
                    if (!TextUtils.isEmpty(initUrl)) {

                        if (Logger.isLoggable(2)) {
                            Logger.debug("Got Initialization URL: " + initUrl);
                        }

                        // Add resource
                        FragDescriptor fileDescriptor = new FragDescriptor();

                        fileDescriptor.fileType = 6;

                        if (rep.segmentInfo.isTemplated()) {
                            if (Logger.isLoggable(2))
                            {
                                Logger.debug("isTemplated");
                            }
                            String relativeUrl = relativeSubfolder(rep.segmentInfo.getBaseUrl(), initUrl);

                            fileDescriptor.fileSubtype = cncGroup + relativeUrl;
                        } else {
                            fileDescriptor.fileSubtype = cncGroup;
                        }

                        fileDescriptor.raw = false;
                        fileDescriptor.encrypted = false;
                        fileDescriptor.url = initUrl;
                        if (initParentId > -1)
                            fileDescriptor.rawParent = initParentId;
                        fileDescriptor.sequence = oCount;
                        otherDescriptors.add(fileDescriptor);
                        ++oCount;
                    }

                    // URLs for this representation within the period's duration.
                    List<String> urls = rep.segmentInfo.getSegmentUrls(per.getDurationMillis());

                    // Template or base-URL representations: one media row per URL, parented to the
                    // segment info row, with no raw row per URL.
                    if (!rep.segmentInfo.hasSegmentList())
                    {
                        for (String url : urls) {
                            if (Logger.isLoggable(2)) {
                                Logger.debug("Got Segment URL: " + url);
                            }

                            FragDescriptor fileDescriptor = new FragDescriptor();

                            fileDescriptor.fileType = ads.contentType;

                            if (rep.segmentInfo.isTemplated()) {
                                if (Logger.isLoggable(2))
                                {
                                    Logger.debug("isTemplated");
                                }
                                String relativeUrl = relativeSubfolder(rep.segmentInfo.getBaseUrl(), url);

                                fileDescriptor.fileSubtype = cncGroup + relativeUrl;
                            } else {
                                fileDescriptor.fileSubtype = cncGroup;
                            }

                            fileDescriptor.raw = false;
                            fileDescriptor.encrypted = false;
                            fileDescriptor.url = url;
                            fileDescriptor.rawParent = segDescriptor.rawId;

                            // segIndx comes from the counter for the content type. Video goes to
                            // its own list so addMediaSegments can interleave it with the rest.
                            switch (ads.contentType)
                            {
                                case 2:
                                    fileDescriptor.sequence = vCount;
                                    videoDescriptors.add(fileDescriptor);
                                    ++vCount;
                                    break;
                                case 3:
                                    fileDescriptor.sequence = aCount;
                                    ++aCount;
                                    otherDescriptors.add(fileDescriptor);
                                    break;
                                case 5:
                                    fileDescriptor.sequence = tCount;
                                    ++tCount;
                                    otherDescriptors.add(fileDescriptor);
                                    break;
                                default:
                                    fileDescriptor.sequence = oCount;
                                    ++oCount;
                                    otherDescriptors.add(fileDescriptor);
                                    break;
                            }
                        }
                    } else {
                        //Segment List: every entry is recorded, each distinct url is downloaded once
                        int bountyCount = urls.size();
                        List<String> knownUrls = new ArrayList<>();
                        // The count comes from urls, but each entry is fetched by index from the
                        // segment list. Every entry gets a raw row holding its URL and attributes;
                        // only the first occurrence of a URL gets a download row.
                        for (int i = 0 ; i < bountyCount ; ++i)
                        {
                            MpdSegmentUrl mpdUrl = rep.segmentInfo.getSegmentUrl(i);
                            String url = mpdUrl.getMediaUrl();
                            // Add entry in descriptors of the url
                            FragDescriptor segmentDescriptor = new FragDescriptor();
                            // Entry rows are raw, so they keep the list's order and attributes
                            // without being downloaded.
                            segmentDescriptor.raw = true;
                            segmentDescriptor.encrypted = false;
                            segmentDescriptor.rawAttribs = mpdUrl.attributes;
                            segmentDescriptor.rawData = url;
                            segmentDescriptor.encData = mpdUrl.encData;
                            segmentDescriptor.rawTag = mpdUrl.tag;
                            segmentDescriptor.rawId = offset + (descriptors.size());
                            segmentDescriptor.rawParent = segDescriptor.rawId;

                            if (!knownUrls.contains(url))
                            {
                                knownUrls.add(url);
                                if (Logger.isLoggable(2)) {
                                    Logger.debug("Adding Segment URL: " + url);
                                }

                                FragDescriptor fileDescriptor = new FragDescriptor();

                                fileDescriptor.fileType = ads.contentType;

                                fileDescriptor.fileSubtype = cncGroup + relativeSubfolder(rep.segmentInfo.getBaseUrl(), url);

                                fileDescriptor.raw = false;
                                fileDescriptor.encrypted = false;
                                fileDescriptor.url = url;
                                fileDescriptor.rawParent = segDescriptor.rawId;

                                switch (ads.contentType)
                                {
                                    case 2:
                                        fileDescriptor.sequence = vCount;
                                        videoDescriptors.add(fileDescriptor);
                                        ++vCount;
                                        break;
                                    case 3:
                                        fileDescriptor.sequence = aCount;
                                        ++aCount;
                                        otherDescriptors.add(fileDescriptor);
                                        break;
                                    case 5:
                                        fileDescriptor.sequence = tCount;
                                        ++tCount;
                                        otherDescriptors.add(fileDescriptor);
                                        break;
                                    default:
                                        fileDescriptor.sequence = oCount;
                                        ++oCount;
                                        otherDescriptors.add(fileDescriptor);
                                        break;
                                }
                            }

                            descriptors.add(segmentDescriptor);
                        }
                    }

                    //Support widevine at the level of individual representations
                    String repPssh = rep.getPssh();
                    if(!TextUtils.isEmpty(repPssh) && DRM_SUPPORTED && (IS_WIDEVINE || rep.isWidevineProtected())) {
                        if(Logger.isLoggable(2)) {
                            Logger.debug("Representation set pssh: " + repPssh);
                        }
                        ILicenseManager lm = LicenseManager.getLicenseManager(CommonUtil.getAppContext(), this);
                        drmEnabled = true;
                        keyUrl = UUIDS.WIDEVINE.toString();
                        if((lm.getVersion() & 1) > 0) {
                            needsLicense = true;
                            // Add resource
                            FragDescriptor licDescriptor = new FragDescriptor();
                            licDescriptor.raw = true;
                            licDescriptor.fileType = 7;
                            licDescriptor.url = repPssh;
                            licDescriptor.encrypted2 = false;
                            licDescriptor.rawId = -1;
                            licDescriptor.rawData = UUIDS.WIDEVINE.toString();
                            licDescriptor.sequence = oCount;
                            otherDescriptors.add(licDescriptor);
                            ++oCount;
                        }
                    }

                    // Flush large batches early so that a long manifest is stored in steps
                    if(descriptors.size() + videoDescriptors.size() + otherDescriptors.size() > 1000 && videoDescriptors.size() + otherDescriptors.size() >= 8)
                    {
                        // Runs only when more than 1000 entries are queued and at least 8 are
                        // downloadable. totalSegments counts downloadable entries only.
                        totalSegments += videoDescriptors.size() + otherDescriptors.size();
                        // Returns all rows stored, which moves the rawId base.
                        offset += addMediaSegments(descriptors, videoDescriptors, otherDescriptors, callback);
                        // onReady is signalled once more than 10 rows are stored.
                        if (!canCallBack) {
                            if (offset > 10){
                                callback.onReady();
                                canCallBack = true;
                            }
                        }
                    }
                } // end of rep processing

                if(DRM_SUPPORTED && IS_WIDEVINE && !TextUtils.isEmpty(pssh)) {
                    if(Logger.isLoggable(2)) {
                        Logger.debug("Adaptation set pssh: " + pssh);
                    }
                    ILicenseManager lm = LicenseManager.getLicenseManager(CommonUtil.getAppContext(), this);
                    drmEnabled = true;
                    keyUrl = UUIDS.WIDEVINE.toString();
                    if((lm.getVersion() & 1) > 0) {
                        needsLicense = true;
                        // Add resource
                        FragDescriptor licDescriptor = new FragDescriptor();
                        licDescriptor.raw = true;
                        licDescriptor.fileType = 7;
                        licDescriptor.url = pssh;
                        licDescriptor.encrypted2 = false;
                        licDescriptor.rawId = -1;
                        licDescriptor.rawData = UUIDS.WIDEVINE.toString();
                        licDescriptor.sequence = oCount;
                        otherDescriptors.add(licDescriptor);
                        ++oCount;
                    }
                }

                // Every adaptation set is flushed when its representations are done.
                totalSegments += videoDescriptors.size() + otherDescriptors.size();

                offset += addMediaSegments(descriptors, videoDescriptors, otherDescriptors, callback);

                if (!canCallBack) {
                    // After a set, onReady also needs at least 8 downloadable rows in total.
                    if (totalSegments >= 8 && offset > 10){
                        callback.onReady();
                        canCallBack = true;
                    }
                }

            } // end of as processing
            ++pCount;
        } // end of period processing

        // Stores anything still queued, for example the row of a final period that has no
        // adaptation sets.
        addMediaSegments(descriptors, videoDescriptors, otherDescriptors, callback);

        // onReady is always called once, even for a manifest with too few rows to trigger it
        // earlier.
        if (!canCallBack) {
            callback.onReady();
        }

        if (Logger.isLoggable(3)) {
            Logger.info("MPD TargetDuration: " + targetMillis + " , SummedDuration: " + maxClockDuration
                    + expectedSize
                    + " A/V bitrates: " + maxAudioBitRate + "/" + maxVideoBitRate);
        }
        // Tell anyone waiting that the progress has been updated.
        state2.downloadRate.set(0.0);
        // Only when a license row was actually added.
        if (needsLicense)
        {
            refreshLicense();
        }
    }

    /**
     * @exclude
     * @return Number of component files counted as downloaded.
     */
    @Override
    public int getDownloadedCount() {
        // Completed fragments, the activeRequests counter.
        return getCompleted();
    }

    /**
     * @exclude
     * @return ContentValues representation of this asset.
     */
    @Override
    public ContentValues toContentValues() {

        // Column values for the asset row. Getter names do not match column names, and
        // loadFromCursor reads the same columns, so both must change together.
        ContentValues cv = new ContentValues();

        cv.put("assetId", getFilePath());
        cv.put("currentSize", Double.valueOf(getQuality()));
        cv.put("assetUrl", getTitle());
        cv.put("description", getTag());
        cv.put("firstPlayTime", Long.valueOf(getWatchedTime()));
        cv.put("endWindow", Long.valueOf(getExpiryTime()));
        cv.put("startWindow", Long.valueOf(getLastUpdated()));
        cv.put("eap", Long.valueOf(getCreatedTime()));
        cv.put("ead", Long.valueOf(getDuration()));
        cv.put("customHeaders", getHeadersJson());
        cv.put("adSupport", Integer.valueOf(getErrorCode()));
        cv.put("subscribed", Boolean.valueOf(getHasAllLicenses()));
        cv.put("autoCreated", Boolean.valueOf(getDrmRequired()));
        cv.put("hlsdownloadEncryptionKeys", Boolean.valueOf(isDownloadComplete2()));
        cv.put("hlsVersion", getBaseUrl2());
        cv.put("playlistType", getPlaylistType());
        cv.put("hlsCodecs", getSubfolderPath());
        cv.put("errorType", Integer.valueOf(state));
        cv.put("expectedSize", Double.valueOf(getScore()));
        cv.put("contentLength", Double.valueOf(getProgress()));
        cv.put("filePath", getBaseUrl());
        cv.put("uuid", getKey());
        cv.put("pending", Boolean.valueOf(isPending()));
        cv.put("contentType", Integer.valueOf(type));
        cv.put("subContentType", Integer.valueOf(subtype));
        cv.put("completeTime", Long.valueOf(getCompleteTime()));
        cv.put("feedUuid", getFeedUuid());
        cv.put("hlsFragmentCompletedCount", Integer.valueOf(state2.activeRequests.get()));
        cv.put("hlsVideoFragmentCompletedCount", Integer.valueOf(state2.failedCount.get()));
        cv.put("hlsFragmentCount", Integer.valueOf(state2.fileCount));
        cv.put("hlsVideoFragmentCount", Integer.valueOf(state2.completedSegments));
        cv.put("bitrate", Long.valueOf(getStartOffset()));
        cv.put("audio_bitrate", Long.valueOf(getEndOffset()));
        cv.put("resolution", getManifestUrl());
        try {
            // Stored gzipped. On failure the plain text is stored instead, which loadFromCursor
            // recognises by the missing gzip header.
            cv.put("manifest_string", gzipCompress(getManifest()));
        } catch (IOException e) {
            cv.put("manifest_string", getManifest());
        }
        cv.put("targetDuration", Long.valueOf(getTotalDuration()));
        cv.put("durationSeconds", Long.valueOf(getSegmentSize()));
        cv.put("errorCount", Long.valueOf(errorCount));
        cv.put("hlsRetryCount", Integer.valueOf(priority));
        cv.put("httpStatusCode", Integer.valueOf(httpStatusCode));
        cv.put("width", Integer.valueOf(width));
        cv.put("height", Integer.valueOf(height));
        cv.put("protected", Boolean.valueOf(drmEnabled));
        cv.put("unsupportedProtection", Boolean.valueOf(isComplete));
        cv.put("protectionUuid", keyUrl);
        cv.put("hasAllLicenses", Boolean.valueOf(hasAllLicenses2));
        cv.put("segmentErrorCount", Integer.valueOf(state2.retryCount.get()));
        cv.put("downloadPermissionCode", Integer.valueOf(errorType));
        cv.put("downloadPermissionResponse", Common.ObjectCodec.encode(permission));
        // The getSpeed double is stored as its raw long bits.
        cv.put("activePercentOfDownloads", Long.valueOf(Double.doubleToRawLongBits(getSpeed())));
        cv.put("assetDownloadLimit", Integer.valueOf(getState()));
        cv.put("fastplay", Boolean.valueOf(isDownloaded()));
        cv.put("fastPlayReady", Boolean.valueOf(getFastPlayReady()));
        cv.put("addedToQueue", Boolean.valueOf(canDelete));

        return cv;

    }

    @Override
    public int getRetryCount()
    {
        // Segment errors so far, without counting a new one.
        return state2.retryCount.get();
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

    public String getFeedUuid() {
        return feedUuid;
    }

    public void setFeedUuid(String feedUuid) {
        this.feedUuid = feedUuid;
    }

    public void setState(int state) {
        contentState = state;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    @Override
    public int getErrorCode() {
        return errorType;
    }

    @Override
    public long getSize() {
        // Truncates the current size to whole bytes.
        return (long) getCurrentSize();
    }

    /**
     * The bytes downloaded so far; setDurationSeconds holds this value in VirtuosoAsset.
     */
    @Override
    public void setCurrentSize(long size) {
        setDurationSeconds(size);
    }

    /**
     * The download status (the errorType column), as getDownloadAttempts reads it.
     */
    @Override
    public int getDownloadStatus() {
        return getDownloadAttempts();
    }

    @Override
    public int getStatus() {
        // Same value as getDownloadStatus.
        return getDownloadAttempts();
    }

    @Override
    public void setDownloadStatus(int status) {
        setDownloadAttempts(status);
    }

    /**
     * Moves the status as setSegmentCount does, through the allowed transitions from the current
     * one.
     */
    @Override
    public void setQueueTolerance(int tolerance) {
        setSegmentCount(tolerance);
    }

    @Override
    public void setDownloadEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * The local directory of the asset, ending with '/'.
     */
    @Override
    public String getLocalBaseDir() {
        return getBaseUrl();
    }

    /**
     * The ad support of the asset (1 server side ads, 2 client side VAST ads), as getErrorCode
     * reads it.
     */
    @Override
    public int getSegmentedFileType() {
        return getErrorCode();
    }

    @Override
    public void setAdRefreshCount(int count) {
        // Writes the same value that getSegmentedFileType and getErrorCode read.
        setErrorCode(count);
    }

    @Override
    public String getUuid() {
        // The asset uuid from getKey.
        return getKey();
    }

    /**
     * The hash of the manifest, kept in the manifest field; getSessionId reads it back.
     */
    @Override
    public void setContentHash(String hash) {
        manifest = hash;
    }

    @Override
    public String getSessionId() {
        return manifest;
    }

    /**
     * The number of media fragments the file downloads (getVariantCount): all of them, or a FastPlay file's own.
     */
    @Override
    public int getTotalSegmentCount() {
        return getVariantCount();
    }

    @Override
    public int getTotalSegments() {
        return getSegmentCount();
    }

    /**
     * The number of completed fragments, which setSegmentIndex writes.
     */
    @Override
    public int getCompletedSegmentCount() {
        return getCompleted();
    }

    @Override
    public int getSegmentIndex() {
        return getCompleted();
    }

    @Override
    public int getRemainingSegmentCount() {
        // Total fragments minus completed ones, e.g. 120 - 45 = 75.
        return getSegmentCount() - getCompleted();
    }

    /**
     * The number of completed video fragments, which setRetryCount2 writes.
     */
    @Override
    public int getCompletedVideoCount() {
        return getPendingCount();
    }

    /**
     * The number of segment errors, without counting one more as getErrorCount does.
     */
    @Override
    public int getErroredSegmentCount() {
        return getRetryCount();
    }

    @Override
    public int getFailureLimit() {
        // Returns the current error count, the same as getRetryCount.
        return getRetryCount();
    }

    /**
     * The expected size that download progress is measured against (see getSpeed).
     */
    @Override
    public double getEstimatedSize() {
        return getScore();
    }

    /**
     * Keeps the HTTP status of the segment just downloaded as the asset's own.
     */
    @Override
    public void markSegmentDone(int httpStatusCode) {
        setQuality(httpStatusCode);
    }

    /**
     * Drops the cached batch of segments still to download.
     */
    @Override
    public void release() {
        flushSegments();
    }

    @Override
    public long getFileSize() {
        // getScore truncated to a whole number.
        return (long) getScore();
    }

    @Override
    public boolean isComplete() {
        // 10 is the completed status.
        return state == 10;
    }

    @Override
    public int getRetryCount2() {
        // The inherited errorCount narrowed to int.
        return (int) errorCount;
    }

    @Override
    public void setPlayable(boolean playable) {
        ready = playable;
    }

    @Override
    public void setRequiresCellularData(boolean requiresCellularData) {
        // Passes the flag on to setAllowCellular.
        setAllowCellular(requiresCellularData);
    }

    @Override
    public void setTotalSize(long totalSize) {
        // Replaces expectedSize, the value getScore falls back to.
        expectedSize = totalSize;
    }

    /**
     * Returns the first row by _id within this asset that matches the caller's clause, or null
     * when none matches or the query fails.
     */
    @Override
    public ISegment findSegment(Context context, String where, String[] selectionArgs) {
        Cursor c = null;
        ISegment item = null;
        ContentResolver resolver = context.getContentResolver();

        try {
            // LIMIT 1 with _id ASC picks the oldest matching row.
            c = resolver.query(Uri.parse(FragmentContract.fragmentUri(hashedKey) + "/parent/" + uuid), null, where, selectionArgs, "_id ASC LIMIT 1");

            if( c!=null && c.getCount() > 0){
                c.moveToFirst();
                item = new VirtuosoFileSegment(c,this);
            }

        } catch (Exception e) {
            if (Logger.isLoggable(6)) {
                Logger.error("problem retrieving fragments for ["+uuid+"]", e);
            }
        }
        finally
        {
            if (c!=null && !c.isClosed())
            {
                c.close();
            }
        }

        return item;
    }

    @Override
    public void updateSegmentStatus(int newBandwidth, int newAudioBandwidth)
    {
        // Stored as bitrate and audioBitrate, which getStartOffset and getEndOffset return.
        bitrate = newBandwidth;
        audioBitrate = newAudioBandwidth;
    }

    /**
     * Accepts "WIDTHxHEIGHT", such as "1280x720"; other shapes are ignored, and non-numeric parts
     * make parseInt throw NumberFormatException.
     */
    public void updateResolution(String newRes)
    {
        if (!TextUtils.isEmpty(newRes)) {
            String[] parts = newRes.split("x");
            if (parts.length == 2) {
                width = Integer.parseInt(parts[0]);
                height = Integer.parseInt(parts[1]);
                resolution = newRes;
            }
            if (Logger.isLoggable(3)) {
                Logger.info("updated HLS asset resolution "+width+"x"+height);
            }
        }
    }
// ------------------------------------------------ Utility ----------------------------------------------------------
	
	String relativeSubfolder(String base, String ref) {
		
		String subfolder = "";
		base = (TextUtils.isEmpty(base) ? "" : base);
		ref = (TextUtils.isEmpty(ref) ? "" : ref);
		
		if(Logger.isLoggable(2)) {
			Logger.verbose("base: " + base);
			Logger.verbose("ref: " + ref);
		}
		
		if(!base.equals(ref)) {
			
			if(Logger.isLoggable(2)) {
				Logger.verbose("base and ref differ");
			}
			
			//trim any query from ref
			try {
				URL ref_url = new URL(ref);
				String query = ref_url.getQuery();
				if (!TextUtils.isEmpty(query)) {
					// The -1 also drops the '?' before the query.
					int offset = ref.lastIndexOf(ref_url.getQuery()) - 1;
					ref = ref.substring(0, offset);
				}
			} catch (MalformedURLException e) {
				// A ref that is not an absolute URL keeps any query it has.
				Logger.warn("");
			}
	
			//find any common leading elements between base and ref
			//base.length() > 0 means that base isn't empty;  we don't need to do common-elements comparison if there's no baseURL
			if(base.length() > 0) {
	
				String[] base_elements = base.split("/");
				String[] ref_elements = ref.split("/");
	
				StringBuilder sb = new StringBuilder();
	
				// Elements are compared position by position, only up to the length of the shorter
				// path.
				for(int i = 0; i < base_elements.length && i < ref_elements.length; ++i) {
					if (base_elements[i].equals(ref_elements[i])) {
						
						if(Logger.isLoggable(2)) {
							Logger.verbose("COMMON ELEMENTS [" + i + "]: b= " + base_elements[i] + ", r= " + ref_elements[i]);
						}
						
						sb.append(base_elements[i]);
						sb.append("/");
					}
				}
	
				if(Logger.isLoggable(2)) {
					Logger.verbose("COMMON BASE: " + sb);
				}
				
				base = sb.toString();
			}
	
			//remove baseURL from ref, leaving path elements from ref that are not part of baseURL
			String without_base = ref.replace(base, "");
	
			//find the last element in the path and remove it to get just the subfolder path
			int subfolder_end_pos = without_base.lastIndexOf("/");
			if(subfolder_end_pos > -1) {
				if (Logger.isLoggable(2)) {
					Logger.verbose("without_base [" + without_base + "] has subfolder in path");
				}

				subfolder = without_base.substring(0, subfolder_end_pos);
				
				if(Logger.isLoggable(2)) {
					Logger.verbose("subfolders: " + subfolder);
				}
			}
		}
		
		return subfolder;
	}
	

// ------------------------------------------------- API -------------------------------------------------------------

	@Override
	public ISegment getSegmentAt(Context context, int index) {
		// index is matched against the row _id, not against a position in the list.
		return findSegment(context, "_id=?", new String[]{Integer.toString(index)});
	}

	@Override
	public int getMaxBitrate() {
		// Returns the completed-fragment count; SegmentSizeStats divides it by getVariantCount,
		// giving the completed fraction.
		return state2.activeRequests.get();
	}

	/**
	 * This method is a hook for the user app to trigger the SDK redownload drm licenses
	 * for this asset.
	 *
	 * @param c the context.
	 *
	 * @return true if the attempt to download the licenses succeeded, false otherwise.
	 */
	@Override
	public boolean refreshLicense(Context c) {

		// Forces a fresh license fetch: clears hasAllLicenses2, sets each license row back to
		// status 1 and saves it, then calls fetchLicenses. On success for an asset in status 19,
		// it sets priority 1, stops the download and removes the asset from the queue. Below API
		// 18 nothing happens and false is returned.
		boolean refresh = false;

		if (Build.VERSION.SDK_INT < 18) {
			if (Logger.isLoggable(3)) {
				Logger.debug("Not refreshing licenses API is less than 18");
			}
			return false;

		}
		// force state
		hasAllLicenses2 = false;

		// Errors while resetting rows are only logged; the fetch still runs.
		try {
			List<ISegment> segments = getDrmSegments(c);

			for (ISegment segment : segments) {
				SegmentRecord srecord = (SegmentRecord)segment;

				// Status 1 is not 10, so fetchLicenses will request this row again.
				srecord.setIndex(1);
				// deleteLocalFile writes the row's status columns back to its row (see
				// VirtuosoFileSegment).
				srecord.deleteLocalFile(c, false);
			}

		} catch (Exception e) {
			if (Logger.isLoggable(5)) {
				Logger.warn("Could not refresh DRM licenses - failed on reseting state for asset " + getFilePath());
			}
		}
		refresh = fetchLicenses(c);

		if (!refresh && Logger.isLoggable(5)) {
			Logger.warn("Could not fetch new licenses ");
		}

		if (refresh && getDownloadAttempts() == 19) {
            setPriority(1);
			CommonUtil.getSdkConfig().getEngine().stopDownload(VirtuosoSegmentedFile.this, false);
			CommonUtil.getSdkConfig().getEngine().getQueue().remove(getId());
		}

		return refresh;
	}

	/**
	 * Hands out and removes the first pending row, or returns null. The cached batch is refilled
	 * only when empty. While nothing is found and the asset status is -1, it sleeps 500 ms,
	 * requeries and reloads the status, so it blocks until parsing adds rows or changes the
	 * status.
	 */
	@Override
	public synchronized SegmentRecord getMissingSegments(Context context, Set<Integer> ignore) {

		if (segments == null || segments.isEmpty()) {
			if (segments == null) {
				segments = new ArrayList<SegmentRecord>(defaultListCapacity);
			}

			refreshDownloadCursor(context, ignore);
			// While the parser is still running and nothing is available yet, wait for it and requery
			while(segments.isEmpty() && state == -1) {

				if (Logger.isLoggable(3)) {
					Logger.fine("checking in early downloading");
				}
				try {
					if (Logger.isLoggable(2)) {
						Logger.verbose("Waiting on parsing complete to check next download segment");
					}
					Thread.sleep(500);
				} catch (InterruptedException e) {
					Logger.warn("Failed to delay on waiting for parsing to complete during request for next segment");
				}
				refreshDownloadCursor(context, ignore);

				updateErrorStatus(context);
			}
		}

		// remove(0) hands each row out once; the next call takes the following row.
		return segments.isEmpty() ? null : segments.remove(0);
	}

	/**
	 * Progress as a fraction: 1 when complete (10), 0 at -2, 0.001 at -1. Otherwise it is
	 * getQuality()/getScore() rounded to three decimals, with any positive value under 0.001
	 * raised to 0.001, and 0 when getScore is 0. Example: 0.12345 gives 0.123 and 0.0004 gives
	 * 0.001.
	 */
	@Override
	public double getSpeed() {
		
		if (10 == state) {
			return 1.0;
		}
		
		if (-2 == state) {
			return 0;
		}
		
		if (-1 == state) {
			return 0.001;
		}
	
		double multiplier;

		if (getScore() != 0) {
			multiplier = (double) (getQuality() / getScore());
		} else {
			multiplier = 0;
		}
		
		if (multiplier > 0 && multiplier < 0.001) {
			multiplier = .001;
		}

		multiplier *= 1000;
		multiplier = Math.round(multiplier);
		multiplier /= 1000;

		return multiplier;
	}

	@Override
	public void deleteSegmentsWhere(Context context, String where, String [] selectArgs) {

		if (context == null) {
			throw new IllegalArgumentException("Invalid Context");
		}
		ContentResolver resolver = context.getContentResolver();
		try {

			int count = resolver.delete(Uri.parse(FragmentContract.fragmentUri(hashedKey) + "/parent/" + uuid),
					where, selectArgs);

			if (count > 0) {
				state2.fileCount = countSegments(context, "isRaw=0", null);
				state2.completedSegments = countSegments(context, "isRaw=0 AND fileType=2", null);
			}
			updateCounts();
		} catch (Exception ex) {
			if (Logger.isLoggable(6)) {
				Logger.error("failed removing segments", ex);
			}
		}
	}

	@Override
	public long getStartOffset() {
		// Video bitrate, stored in the bitrate column.
		return bitrate;
	}

	@Override
	public boolean isSegmentComplete(Context context, SegmentRecord record) {
		if(record.isEncrypted2()) {
			record.setSkipped(false);
			if(record.getType() == 2) {
				state2.failedCount.getAndIncrement();
			}
		}
		return record.deleteLocalFile(context, false);
	}

	@Override
	public List<ISegment> parseSegments(ManifestStream stream, int bitrate, List<ManifestStream> others) throws AssetCreationFailedException {

		this.bitrate = bitrate;
		List<FragDescriptor> frag_descriptors = buildFragDescriptors(stream, stream.getBasePath(), -1, false);

	    if (stream.getManifestType() == ManifestType.ManifestTypeBitrate) {
	    	if (stream instanceof VideoStreamBase) {
	    		targetDuration = ((VideoStreamBase)stream).getIndex();
	    	}
			setVideoTrackInfo(stream, others);
	    }
	    return addSegmentDescriptors(frag_descriptors, false);
	}

	@Override
	public void refreshSegments(Context context) {
		ContentResolver resolver = context.getContentResolver();
		Cursor c = null;

		try {
			// This query uses the client package's authority rather than hashedKey, with getKey as
			// the parent.
			c = resolver.query(Uri.parse(FragmentContract.fragmentUri(CommonUtil.getClientPackage(context)) + "/parent/" + getKey()), 
					new String[] { "_id" },
					"errorType=10 AND isRaw=0 AND fileType != 10 AND fastplay < 2",
					null, 
					null);

			if (c != null) {
				int dbcompleted = c.getCount();
				
				if(Logger.isLoggable(2)) {
					Logger.verbose("setting completed to value from db. old =  " + getDownloadedCount() + " dbcompleted = " + dbcompleted);
				}
				
				setSegmentIndex(dbcompleted);
			}

		} catch(Exception ex) {			
        	Logger.warn("Failed to update completed counts: " + ex.getMessage());
        	
       	} finally {        		
			if(c != null && !c.isClosed()) {
				c.close();
			}
		}
    }

	@Override
	public void downloadSegments(ManifestStream stream, int bitrate, SegmentFileCallback callback, HlsParseState state) throws AssetCreationFailedException {

		Context context = CommonUtil.getSdkConfig().getContext();

		if (Logger.isLoggable(3)) {
			Logger.debug("AssetUuid: " + getKey().toString() + " populate HLS");
		}

		/* Build fragment descriptors for primary stream's media and keys */
		if (this.bitrate == 0) {
			// A bitrate set earlier is kept.
			this.bitrate = bitrate;
		}
		// A single space makes getManifest return it instead of expanding the cached bytes.
		this.language = " ";

		int stream_id = insertRootManifest(context, stream);

		List<FragDescriptor> frag_descriptors = buildFragDescriptors(stream, stream.getBasePath(), stream_id, false);
	    if (stream.getManifestType() == ManifestType.ManifestTypeBitrate) {
	    	if (stream instanceof VideoStreamBase) {
	    		targetDuration = ((VideoStreamBase)stream).getIndex();
	    	}
			setVideoTrackInfo(stream, state.streams);
	    }

		if(Logger.isLoggable(3)) {
			Logger.debug("AssetUuid" + getKey().toString() + " HLS TargetDuration: " + targetDuration + " , SummedDuration: " + durationSeconds);
		}

	    //bulk insert fragment descriptors into the db
		int count = bulkInsertFragments(frag_descriptors, true, callback);
	    // Any shortfall aborts creation; the rows already inserted are not removed here.
	    if(count != frag_descriptors.size()) {
	    	throw new AssetCreationFailedException(getKey(), "Could not add fragments to asset");
	    } else if (count > 0) {
			callback.onReady();
		}
	    if (stream.isResolved()) {
		   
		    if (drmEnabled && !isComplete) {
		    	refreshLicense();
		    }
	    }
	    
		if(Logger.isLoggable(3)) {
			Logger.debug("expected size for " + getKey() + ": " + expectedSize);
		}

	}

	@Override
	public List<ISegment> getSegmentsWhere(Context context, String where, String [] selectArgs) {

		if (context == null) {
			throw new IllegalArgumentException("Invalid Context");
		}

		List<ISegment> segments = new ArrayList<ISegment>();

		ContentResolver resolver = context.getContentResolver();

		// Break up the result set into pages.
		int pageSize = 1000;
		int pageOffset = 0;
		Cursor c = null;
		String limit = pageOffset + ", " + pageSize;

		try {

			c = resolver.query(Uri.parse(FragmentContract.fragmentUri(hashedKey) + "/parent/" + uuid),
					null, where, selectArgs, "segIndx ASC, _id ASC LIMIT " + limit);

			while (null != c && c.getCount() > 0) {

				if (Logger.isLoggable(4)) {
					Logger.info("retrieving paged fragment results: [" + c.getCount() + ", " + limit + "]");
				}

				if(c.moveToFirst()) {
					do {
						segments.add(new VirtuosoFileSegment(c, this));
					} while(c.moveToNext());
				}

				// Get next page
				pageOffset += pageSize;
				limit = pageOffset + ", " + pageSize;
				c.close();
				c = resolver.query(Uri.parse(FragmentContract.fragmentUri(hashedKey) + "/parent/" + uuid),
						null, where, selectArgs, "segIndx ASC, _id ASC LIMIT " + limit);
			}

		} catch (Exception ex) {
			if (Logger.isLoggable(6)) {
				Logger.error("problem retrieving fragments for [" + uuid + "]", ex);
			}
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}

		return segments;
	}

	@Override
	public long getEndOffset() {
		// Audio bitrate, stored as audio_bitrate.
		return audioBitrate;
	}

	@Override
	public void setDuration(double duration) {
		// Adds to the running size total that getScore reads, not to a duration.
		sizeEstimate.add(duration);
	}

	@Override
	public boolean isLive() {
		// False once unsupported protection has been flagged.
		return !isComplete;
	}

	/**
	 * Adds each ancillary file as a fileType 9 row under "ancillary", numbered in list order, with
	 * its paths joined by commas in rawTag and its name in rawData; getAncillaryFiles splits them
	 * back. A file without a URL aborts before anything is inserted. The rows are fastplay-only
	 * when isDownloaded is true.
	 */
	public void addAncillaryFiles(List<AncillaryFile> ancillaryFiles) throws AssetCreationFailedException {
		List<FragDescriptor> frag_descriptors = new ArrayList<FragDescriptor>();
		int sequence = 0;
		for(AncillaryFile file: ancillaryFiles) {
			FragDescriptor descriptor = new FragDescriptor();
			URL url = file.url;
			if(url == null) {
				throw new AssetCreationFailedException("Ancillary file missing URL");
			}
			descriptor.url = url.toString();
			descriptor.fileType = 9;
			descriptor.fileSubtype = "ancillary";
			descriptor.rawTag = TextUtils.join(",", file.paths);
			descriptor.rawData = file.name;
		    descriptor.fastplay = isDownloaded() ? 2 : 0;
		    descriptor.sequence = sequence++;
		    frag_descriptors.add(descriptor);
		}

	    int count = bulkInsertFragments(frag_descriptors, true, null);
		if(count != frag_descriptors.size()) {
			throw new AssetCreationFailedException(getKey(), "Could not add ancilliary fragments to asset");
		}

	}

	/**
	 * Get a database cursor for the segment records associated with this
	 * asset.
	 *
	 * @param context the context
	 * @param parentIndex the index of the parent segment to retrieve children for
	 * @param raw should be supplied as true when retrieving raw records
	 *
	 * @return a SegmentCursor over the matching records
	 */
	@Override
	public SegmentCursor getSegmentCursorAt(Context context, int parentIndex, boolean raw) {

		// Rows whose rawParent is parentIndex, either raw or downloadable depending on raw, e.g.
		// the segment-list entries under a segment info row.
		if (context == null) {
			throw new IllegalArgumentException("Invalid Context");
		}

		// For raw true this gives "rawParent=? AND isRaw =1".
		String selection = new StringBuilder().append("rawParent=? AND isRaw").append(raw ? " =1" : "=0").toString();

		return new SegmentQueryResult(this, context, hashedKey, selection, new String[]{"" + parentIndex});
	}

	 @Override
	 protected void readFromParcel(Parcel source) {

		 // Field order must match writeToParcel exactly; the manifest bytes are preceded by their
		 // length.
		 super.readFromParcel(source);
		 assetIdentifier = readNullableString(source);
		 state2.fileCount = source.readInt();
		 state2.completedSegments = source.readInt();
		 state2.activeRequests.set(source.readInt());
		 state2.failedCount.set(source.readInt());
		 bitrate = source.readLong();
		 audioBitrate = source.readLong();
		 resolution = readNullableString(source);
		 // The array is sized from the written length before it is read into.
		 cachedBytes = new byte[source.readInt()];
		 source.readByteArray(cachedBytes);
		 targetDuration = source.readLong();
		 downloadEncryptionKeys = (source.readInt() == 1);
		 assetType2 = readNullableString(source);
		 authToken = readNullableString(source);
		 codecs = readNullableString(source);
		 width = source.readInt();
		 height = source.readInt();
		 drmEnabled = (source.readInt() == 1);
		 isComplete = (source.readInt() == 1);
		 hasAllLicenses2 = (source.readInt() == 1);
		 keyUrl = readNullableString(source);
		 durationSeconds = source.readLong();
		 state2.retryCount.set(source.readInt());
	 }

	/**
	 * Get the count of segments found when executing a
	 * query to retrieve segment records from the database that
	 * matches the provided <code>where</code> clause and selection arguments.
	 * In contrast to {@link VirtuosoSegmentedFile#getSegmentsWhere(Context, String, String[])}
	 * no segment records are created or retained in memory.
	 */
	@Override
	 public int countSegments(Context context, String where, String[] selectArgs) {
		// Counts matching rows without building segments; a null cursor or any failure yields 0.
		if (context == null) {
			throw new IllegalArgumentException("Invalid Context");
		}

		ContentResolver resolver = context.getContentResolver();

		Cursor c = null;
		int count = 0;

		try {

			c = resolver.query(Uri.parse(FragmentContract.fragmentUri(hashedKey) + "/parent/" + uuid),
					null, where, selectArgs, null);

			count = c.getCount();

		} catch (Exception ex) {
			if (Logger.isLoggable(6)) {
				Logger.error("problem retrieving fragments for [" + uuid + "]", ex);
			}
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}

		return count;
	}

	/**
	 * @return the summed duration of the segments
	 */
	@Override
	public long getSegmentSize() {
		// Asset duration in seconds, set by buildFragDescriptors or createFromStream.
		return durationSeconds;
	}

	@Override
	public List<ISegment> getSegments(Context context) {
		// Every downloadable row except fastplay-only ones, loaded into memory.
		return getSegmentsWhere(context, "isRaw=0 AND fastplay!=2", null);
	}

	@Override
	public synchronized SegmentRecord getSegmentStatus(Context context) {
		// Takes the next pending row from the batch with nothing ignored, so each call removes one
		// row from the cache.
		return getMissingSegments(context, new HashSet<Integer>());
	}

	@Override
	public String getBaseUrl() {
		// Adds the trailing slash to the stored value itself, so later reads see it too; null or
		// empty is returned as is.
		if (!TextUtils.isEmpty(assetIdentifier) && !assetIdentifier.endsWith("/")) {
			assetIdentifier =  assetIdentifier + "/";	
		}
		return assetIdentifier;
	}

	public boolean isDownloadComplete2() {
		// Returns downloadEncryptionKeys, persisted as hlsdownloadEncryptionKeys.
		return downloadEncryptionKeys;
	}

	public String getSubfolderPath() {
		// Returns codecs, persisted as hlsCodecs.
		return codecs;
	}

	@Override
	public void setRetryCount2(int retryCount) {
		// Sets the completed-video count.
		state2.failedCount.set(retryCount);
	}

	/**
	 * Get the url for this asset if one has been set
	 *
	 * @return the url of the asset. Only returns a value if previously set
	 */
	@Override
	public String getManifestUrl() {
		// Returns the resolution field, which toContentValues also stores in the resolution
		// column.
		return resolution;
	}

	int getCompleted() {
		return state2.activeRequests.get();
	}

	@Override
	public double getScore() {

		if (10 == state) {
			return sizeEstimate.getTotal();
		}

		if (expectedSize < sizeEstimate.getTotal()) {
			return sizeEstimate.getTotal() * 1.02;
		}

		return expectedSize;
	}

	@Override
	public void resetSegments() {
		// Zeroes the segment error count.
		state2.retryCount.set(0);
	}

	@Override
	public int getErrorCount() {
		// Each call counts one more error and returns the new total: from 2, a call returns 3.
		return state2.retryCount.incrementAndGet();
	}

	@Override
	public int getMinBitrate() {
		// Subtype 4 is reported as 6, so both follow the same path rules.
		return (subtype == 4) ? 6 : subtype;
	}

	@Override
	public void flushSegments() {
		// Drops the batch entirely; the next getMissingSegments or finishSegments allocates a new
		// one.
		if (segments != null) {
			segments.clear();
			segments = null;
		}
	}

	@Override
	public void setSegmentIndex(int newVal) {
		// Sets the completed-fragment count.
		state2.activeRequests.set(newVal);
	}

	@Override
	public void initialize(EngSettings settings, SettingsRegistry registry, Context context) {
		// Stores the signature MediaFileSigner computes for this asset.
		setSignature(MediaFileSigner.sign(this, settings, registry, context));
	}

	@Override
	public URL getUrl() throws MalformedURLException {

		if (!isReadyForPlayback()) {
			return null;
		}

		String service_baseurl;

		//get service base url
		service_baseurl = VirtuosoContentBox.getAuthority();
		if (service_baseurl == null) {
			if (Logger.isLoggable(5)) {
                Logger.warn("http service base is null");
            }
			return null;
		}

		String resolved_url = resolvePath(service_baseurl);

		return new URL(resolved_url);
	}

	@Override
	public boolean isSegmentValid(SegmentRecord fragment, Context context) {
		// Saves a record as one of this asset's rows. The parent is set to this asset's key and
		// the status and URL values are merged with the raw fields. The row is then updated by id,
		// or inserted when the id is negative. Each success adds one to the fragment total, and a
		// video record one to the video total, on update as well as insert.
		fragment.setSourceUrl(getKey());

		// insert or update
		ContentValues c = fragment.toContentValues(false);
		// In VirtuosoFileSegment, getSegmentUrl returns encData, getKeyUri2 encMethod,
		// isInitialized isRaw, getContentType rawTag, getFileName2 rawData, getInitUrl rawAttribs,
		// getIndex2 rawId and getAttemptCount rawParent, so each value below lands in its own
		// column.
		c.putAll(fragment.toContentValues(true));
		c.put("parentUuid", fragment.getFileName());
		c.put("duration", fragment.getDuration2());
		c.put("enc_fragment", fragment.isEncrypted());
		c.put("enc_data", fragment.getSegmentUrl());
		c.put("enc_method", fragment.getKeyUri2());
		c.put("isRaw", fragment.isInitialized());
		c.put("rawTag", fragment.getContentType());
		c.put("rawData", fragment.getFileName2());
		c.put("rawAttribs", fragment.getInitUrl());
		c.put("rawId", fragment.getIndex2());
		c.put("rawParent", fragment.getAttemptCount());
        ContentResolver resolver = context.getContentResolver();

        int count = 0;
        try {

        	if (fragment.getId() >= 0) {
        		Uri uri = FragmentContract.fragmentUri(hashedKey);
        		uri = ContentUris.withAppendedId(uri, fragment.getId());
        		count = resolver.update(uri, c, null, null);

        		if (Logger.isLoggable(3)) {
        			Logger.fine("updated records " + count);
        		}

        	} 
        	else {
        		if (resolver.insert(FragmentContract.fragmentUri(hashedKey), c) != null) {
        			count = 1;
        		}
        	}
        }
        catch (Exception ex) {
        	if (Logger.isLoggable(6)) {
        		Logger.error("failed updating fragment", ex);
        	}
        }

		if(count > 0) {
			state2.fileCount++;
			if (fragment.getType() == 2) {
				state2.completedSegments++;
			}
        }

		return (count > 0);
	}

    public boolean isDownloadComplete (){
        // Status 0 or below is never complete; otherwise the permission check must return 1.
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
        // Returns whether the asset is DRM protected.
        return drmEnabled;
    }

    public boolean fetchLicenses(Context context) {
            // Requests every outstanding license row and reports whether all rows end up licensed.
            // Rows already at status 10 count at once. Rows at status 1 whose rawData names the
            // scheme are requested one at a time: an http(s) key URI from the media, anything else
            // as base64 init data. Each wait ends when the listener releases that row's latch.
            // Afterwards one broadcast is sent per outcome seen, and the periodic refresh is
            // rescheduled.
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
                // Already known to hold every license, so nothing is requested.
                return true;
            }
            final UUID uuid = UUIDS.WIDEVINE_UUID;
            boolean pm = false, nm = false;
            DrmSession drmSession = null;
            try {
                List<ISegment> fragments = getDrmSegments(context);
                final int size = fragments.size();
                // Licensed-row counter that the listener can change.
                final IntWrapper iw = new IntWrapper();
                final ILicenseManager mgr = LicenseManager.getLicenseManager(context, this);

                boolean widevineSupported = (mgr.getVersion() & 1) > 0;
                final HashMap<Integer, CountDownLatch> latches = new HashMap<>();
                // Rows requested by init data, keyed by that data, so the listener can find a row
                // the session reports without one.
                final HashMap<String, SegmentRecord> pendingSegments = new HashMap<String, SegmentRecord>();
                // One session serves all rows and is released in finally.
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
                        // The listener receives both outcomes: ex set means failure, otherwise
                        // success.
                        if (segment == null) {
                            segment = pendingSegments.get(requestId);
                        }
                        // An unknown request releases every latch, so no wait hangs.
                        if (segment == null) {
                            Logger.error("Failed to find segment to unlatch in key response");
                            for (Integer key : latches.keySet()) {
                                latches.get(key).countDown();
                            }
                            return;
                        }

                        if (ex != null) {
                            // Reason 100 flags unsupported protection for the asset; other reasons
                            // are stored as the row's status.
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
                            // Success: status 10 is saved and the row counted.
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

                for (ISegment seg : fragments) {
                    SegmentRecord fr = (SegmentRecord) seg;
                    // Status 10, read through getSequence, means the row is licensed already.
                    if (fr.getSequence() == 10) {
                        iw.value++;
                        continue;
                    }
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
                            this.isComplete = true;
                            latch.countDown();
                        } catch (Exception e) {
                            if (Logger.isLoggable(Log.ERROR)) {
                                Logger.error("fetchLicenses : ", e);
                            }
                            this.isComplete = true;
                            latch.countDown();
                        }

                        try {
                            // wait for the key response
                            latch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // Outcome by the row's final status: 10 sets pm, anything else sets nm.
                        if (fr.getSequence() == 10) {
                            pm = true;
                        } else {
                            nm = true;
                        }
                    }
                }
                // Every row must be licensed, including rows this loop skipped, such as rows for
                // other schemes.
                this.hasAllLicenses2 = (iw.value == size);
            } catch (Exception e) {
                if (Logger.isLoggable(Log.ERROR)) {
                    Logger.error("Problem checking Licenses.", e);
                }
            } finally {
                if (drmSession != null) {
                    drmSession.release();
                }
            }
            // pm sends did_fail true and nm sends did_fail false; both can be sent from one call.
            if (pm) {
                sendLicenseUpdate(context, true);
            }
            if (nm) {
                sendLicenseUpdate(context, false);
            }

            DrmRefreshWorker.rescheduleRefresh(CommonUtil.getAppContext());

            return hasAllLicenses2;
    }

    @Override
    public long getTotalDuration() {
        return targetDuration;
    }

    public String getManifest () {
        // Text already loaded wins, and a single space counts as loaded. Otherwise the cached gzip
        // bytes are expanded once and kept. A failed expansion leaves the text as it was, and null
        // reads as "".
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
                .append(", complete: ").append(state2.activeRequests.get())
                .append("], videofrags: [ total: ").append(state2.completedSegments)
                .append(", complete: ").append(state2.failedCount.get())
                .append("]")
                .append("]");
        return sb.toString();
    }

    @Override
    public List<AncillaryFile> getAncillaryFiles(Context context) {
        // Lists ancillary files (fileType 9 rows). The service authority loses a trailing slash
        // before paths are appended. A playback URL exists only when both the authority and the
        // row's path are available. Rows with a malformed URL are skipped, and no rows gives null
        // rather than an empty list.
        String base = VirtuosoContentBox.getAuthority();
        if (base == null) {
            if (Logger.isLoggable(Log.WARN)) {
                Logger.warning("http service base is null, ancillary file urls are empty");
            }
        } else if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        ArrayList<AncillaryFile> files = new ArrayList<>();
        for (ISegment segment : queryFragments(context, "9", null)) {
            try {
                // When no service base is set, or the path is withheld (no licence), the playback
                // URL is null but the file is still listed.
                String path = segment.getPath2();
                URL playbackUrl = base != null && path != null ? new URL(base + path) : null;
                files.add(new AncillaryFile(new URL(segment.getKeyUri()), ((VirtuosoFileSegment) segment).rawData,
                        ((VirtuosoFileSegment) segment).rawTag.split(","), path, playbackUrl));
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
        return files.size() <= 0 ? null : files;
    }

    @Override
    public SegmentCursor querySegments(Context context, String where, String[] selectionArgs) {
        if (context == null)
            throw new IllegalArgumentException("Invalid Context");

        // Paged cursor of full segments; pages are fetched lazily as it is read.
        return new SegmentQueryResult(this,
                context, hashedKey, where, selectionArgs);
    }

    @Override
    public EngIterator querySegmentIds(Context context, String where, String[] selectionArgs) {
        if (context == null)
            throw new IllegalArgumentException("Invalid Context");

        // Paged iterator of VariantInfo built from a fixed subset of columns, lighter than full
        // segments.
        return new PlaybackInfoQueryResult(this,
                context, hashedKey, where, selectionArgs);
    }

    @Override
    public void setHeader(String authToken, String assetType) {
        // Sets the playlist type and the header type used by the path rules.
        this.authToken = authToken;
        this.assetType2 = assetType;
    }

    @Override
    public String getKeyUrl() {
        return keyUrl;
    }

    @Override
    public int getSegmentTotal() {
        // Returns height.
        return height;
    }

    @Override
    public int getSegmentBytes() {
        // Returns width.
        return width;
    }

    @Override
    public void clearSegments() {
        // Replaces expectedSize with the SegmentSizeStats estimate, raised to 1.02 times the
        // current size when it falls below it: an estimate of 90 MB with 95 MB stored gives 96.9
        // MB.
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
        // Sets the local base directory that getBaseUrl returns.
        assetIdentifier = url;
    }


    @Override
    public void loadSegments(ManifestStream stream, IEngVSegmentedFile.SegmentFileCallback listener) throws AssetCreationFailedException {
        // Fastplay variant of downloadSegments. The stream is treated as separate, so
        // durationSeconds is left alone. Every row is fastplay-only with the stream bitrate in
        // fpBitRate, and a license row triggers a license refresh.
        Context ctx = CommonUtil.getSdkConfig().getContext();
        if (Logger.isLoggable(Log.DEBUG)) {
            Logger.debug("AssetUuid: " + this.getKey().toString() + " populate HLS fastplay");
        }
        language = " ";
        // insert manifest

        int id = insertRootManifest(ctx, stream);
        List<FragDescriptor> entries = buildFragDescriptors(stream, stream.getBasePath(), id, true);

        // assign the fastplay flag here and check to see if we marked
        // anything
        boolean isDrm = false;
        int bitrate = stream instanceof VideoStream ? ((VideoStream) stream).getBitrate() : 0;
        for (FragDescriptor f : entries) {
            f.fastplay = 2;
            f.count = bitrate;
            if (f.fileType == 7)
                isDrm = true;
        }
        if (bulkInsertFragments(entries, true, listener) != entries.size()) {
            throw new AssetCreationFailedException(this.getKey(), "Could not add fragments to asset");
        }

        if (isDrm)
            DrmRefreshWorker.triggerRefresh(CommonUtil.getAppContext(), this.getKey());
    }

    @Override
    public void finishSegments() {
        if (Logger.isLoggable(Log.DEBUG)) {
            Logger.debug(" INITIALIZING SEGMENT PROVIDER");
        }
        // prep segments
        if (segments == null) {
            segments = new ArrayList<SegmentRecord>(defaultListCapacity);
        }
        if (this.isSegmentedAsset() && fastPlay && fastPlayReady && subtype == 8) {
            Context ctx = CommonUtil.getAppContext();
            if (ctx != null) {
                ContentResolver cr = ctx.getContentResolver();
                Cursor c = null;
                try {
                    Uri assets = Uri.parse(FragmentContract.fragmentUri(this.hashedKey) + "/parent/" + this.uuid);
                    // Looks for any completed regular (fastplay 0) media row; finding one leaves
                    // everything as it is.
                    c = cr.query(assets, new String[]{"_id"}, "isRaw=0 AND fastplay=0 AND errorType=10 AND pending=0", null, null);
                    // no completed media fragments: reset the fastplay fragments and the progress counters
                    if (c != null)
                    {
                        if (c.getCount() == 0)
                        {
                            ContentValues values = new ContentValues();
                            values.put("pending", 1);
                            values.put("errorType", 1);
                            values.put("expectedSize", -1);
                            values.put("contentLength", -1);
                            // Only rows with a fastplay value other than 0 are reset.
                            cr.update(assets, values, "isRaw=0 AND fastplay!=0", null);
                            state2.failedCount.set(0);
                            state2.activeRequests.set(0);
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
                    if (c != null)
                        c.close();
                }
            }
        }
    }



    /**
     * Mutable int that the anonymous listener in fetchLicenses can change.
     */
    private static final class IntWrapper {
        private int value = 0;
    }
    public List<ISegment> queryFragments(Context context, String query, String subtype) {
        // query is the fileType value as text and subtype the fileSubtype; with both empty the
        // call throws IllegalArgumentException.
        if (!TextUtils.isEmpty(query) || !TextUtils.isEmpty(subtype))
            return getSegmentsWhere(context, buildFileSelection(query, subtype), buildSelectionArgs(query, subtype));
        throw new IllegalArgumentException("Invalid types");
    }


    @Override
    public int getVariantCount() {
        // Total fragment count, the same as getSegmentCount.
        return state2.fileCount;
    }

    @Override
    public int getPendingCount() {
        // Completed video fragments.
        return state2.failedCount.get();
    }

    public List<ISegment> getDrmSegments(Context context) {
        // License rows, those with fileType 7.
        return queryFragments(context, "7", null);
    }

    @Override
    public boolean isDownloadable(Context context) {
        // Unsupported protection never downloads, and unprotected assets always may. Protected
        // assets need every license row at status 10: 2 of 3 gives false, and no license rows at
        // all counts as complete. The result is cached in hasAllLicenses2, and on failure the
        // previous value is returned.
        if (isComplete)
            return false;

        if (!drmEnabled) {
            return true;
        } else {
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
        // Field order must match readFromParcel. The manifest is written as gzip bytes with a
        // length prefix, compressed once and cached in cachedBytes.
        super.writeToParcel(dest, flags);

        writeNullableString(dest, assetIdentifier);

        dest.writeInt(state2.fileCount);
        dest.writeInt(state2.completedSegments);
        dest.writeInt(state2.activeRequests.get());
        dest.writeInt(state2.failedCount.get());

        dest.writeLong(bitrate);

        dest.writeLong(audioBitrate);

        writeNullableString(dest, resolution);

        if (cachedBytes == null) {
            try {
                cachedBytes = gzipCompress(getManifest());
            } catch (IOException e) {
            }
        }

        dest.writeInt(cachedBytes.length);
        dest.writeByteArray(cachedBytes);

        dest.writeLong(targetDuration);
        dest.writeInt(downloadEncryptionKeys ? 1 : 0);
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


	@Override
	public void registerSegments(Context aContext, ManifestStream aStream){
	}

    /**
     * Re-estimates the asset size from per-file-type counts and sizes in the provider. Only one
     * thread computes at a time; the others get the parent's current expectedSize. Results are
     * throttled by a refresh interval and smoothed against the previous value.
     */
    static class SegmentSizeStats {
        /**
         * Time of the last accepted estimate; 0 forces a calculation on the next call.
         */
        private long lastEstimateTime = 0l;
        private final Semaphore calcLock = new Semaphore(1, true);
        /**
         * Per-file-type data, kept across refreshes and reset in place.
         */
        private HashMap<Integer, SizeData> sizeDataByType;
        // Estimated size of entire asset
        double estimatedSize;
        // Update interval for calcs
        long refreshIntervalMs = -1l;
        /**
         * Set once an estimate is accepted; after that, a missing type no longer consults
         * isEstimateTrusted before the size comparison.
         */
        private boolean usingEstimate = false;
        /**
         * Counts calls that reach the late-stage check, so that check only recalculates once it
         * has passed ten.
         */
        int extraChecks = 0;

        /**
         * Returns the current estimated size based on the content tables
         * @return double
         */
        public double estimateSize(VirtuosoSegmentedFile parent)
        {
            // Interval read lazily from settings; -1 means it has not been read yet.
            if (refreshIntervalMs < 0l)
            {
                refreshIntervalMs = CommonUtil.getSdkConfig().getSettings().getRefreshIntervalMs();
            }
            // initial estimate is static value
            if(estimatedSize <= 0)
            {
                estimatedSize = parent.expectedSize;
            }
            // the estimate update is based on the progress so far in terms of the progress%, i.e.:
            double progressPercentage = parent.currentSize.get()/parent.expectedSize;
            // and the current bitrate config compared to max possible bitrate.
            double desiredBitratePercentage = (double)parent.getMaxBitrate()/(double)parent.getVariantCount();
            long update = 0l;
            if(lastEstimateTime != 0) {
                // A calculation is due once the last one is older than the interval, or 10 s when
                // the interval is 0 or less.
                update = System.currentTimeMillis() - (refreshIntervalMs <= 0 ? 10000L : refreshIntervalMs);
            }
            // generally use the time interval defined in the config, but if at > 95% and using lowest bitrate and refresh
            // has been delayed 10 times, lets continue calculating and provide new estimate even if that means it contracts
            if((lastEstimateTime == 0) || (lastEstimateTime < update) ||
                    (progressPercentage > .95 && desiredBitratePercentage < .6 && ++extraChecks > 10) || progressPercentage > 1.0 )
            {
                // sempahore handles the case where the timeout is exceeded but calculation is 
                // already in progress on another thread
                if(calcLock.tryAcquire())
                {
                	extraChecks = 0;
                    Cursor refreshCursor = null;
                    Context context = CommonUtil.getAppContext();
                    ContentResolver resolver = context.getContentResolver();
                    try
                    {
                    	// retrieve the file counts by file type
                    	refreshCursor = resolver.query(Uri.parse(FragmentContract.countsUri(CommonUtil.getClientPackage(context))+parent.getKey()), null, null,null, null);
                    	// Column 0 is the fileType and column 1 its row total; existing entries
                    	// are reset before the new total is stored.
                    	if(refreshCursor != null && refreshCursor.moveToFirst())
                    	{
                    		if(sizeDataByType == null)
                    		{
                    			sizeDataByType = new HashMap<Integer, SizeData>();
                    		}
                    		do {
                        		SizeData data = sizeDataByType.get(refreshCursor.getInt(0));
                        		if (data == null) {
                        			data = new SizeData(refreshCursor.getInt(0), refreshCursor.getInt(1));
                        		} else {
                        			data.reset();
                        			data.total = refreshCursor.getInt(1);
                        		}
                        		sizeDataByType.put(data.fileType, data);
                        	} while(refreshCursor.moveToNext());
                    	}
                    }catch(Exception e)
                    {
                        if(Logger.isLoggable(android.util.Log.ERROR))
                        {
                            Logger.error("problem refreshCursor for [" + parent.getKey() + "]", e);
                        }
                    } finally {
                    	if(refreshCursor != null && !refreshCursor.isClosed()) {
                    		refreshCursor.close();
                    	}
                    	// Without any counts there is nothing to refine, so the lock is released
                    	// and the static estimate returned.
                    	if(sizeDataByType == null)
                    	{
                    		calcLock.release();
                    		return parent.expectedSize;
                    	}
                    }
                    
                    try
                    {
                        refreshCursor = resolver.query(Uri.parse(FragmentContract.sizeInfoUri(CommonUtil.getClientPackage(context))+parent.getKey()), null, null, null, null);
                        if(refreshCursor != null && refreshCursor.moveToFirst())
                        {
                        	do {
                        		int fileType = refreshCursor.getInt(0);
                        		SizeData data = sizeDataByType.get(fileType);

                        		// Status 10 rows give the completed count, average and stored
                        		// size; status 2 rows give the in-progress count and the other
                        		// average.
                        		if (refreshCursor.getInt(1) == 10) {
                        			data.completed = refreshCursor.getInt(2);
                        			data.averageSize = refreshCursor.getDouble(3);
                        			data.currentSize = refreshCursor.getDouble(5);
                        		} else if (refreshCursor.getInt(1) == 2) {
                        			data.extendedAverage = refreshCursor.getDouble(4);
                        			data.inProgress = refreshCursor.getInt(2);
                        		}                        		
                        		sizeDataByType.put(fileType, data);
                        	} while(refreshCursor.moveToNext());
                        }
                    }catch(Exception e)
                    {
                        if(Logger.isLoggable(android.util.Log.ERROR))
                        {
                            Logger.error("problem refreshCursor for [" + parent.getKey() + "]", e);
                        }
                    } finally {
                    	if(refreshCursor != null && !refreshCursor.isClosed()) {
                    		refreshCursor.close();
                    	}
                    }

                    if(sizeDataByType != null && !sizeDataByType.isEmpty()) {
	                    if(Logger.isLoggable(android.util.Log.DEBUG)) {
	                        Logger.debug("starting size calc ++++++++++++++++++++++++++++++++ ");
	                    }

	                    boolean missingType = false;
	                    double tempEstimate = 0.0;
	                    for (SizeData data : sizeDataByType.values()) {
	                    	double size = data.calculateSize();
	                    	// A type that estimates to 1 byte or less is treated as missing.
	                    	if (size <= 1.0) missingType = true;
	                    	tempEstimate += size;
	                    }
	                    
	                    // With a type missing: before any estimate was accepted, isEstimateTrusted
	                    // decides whether to use the sum at all. Afterwards, an untrusted sum is
	                    // dropped only when it is smaller than the last estimate, so the estimate
	                    // can grow but not shrink.
	                    if (missingType) {
	                    	if (!usingEstimate) {
	                        	usingEstimate = isEstimateTrusted(parent);
	                        	if (!usingEstimate) {
	                        		if(Logger.isLoggable(android.util.Log.DEBUG)) {
	        	                        Logger.debug("not using estimate, missing type(s)");
	        	                    }
	                        		tempEstimate = 0;
	                        	}
	                        } else if (!isEstimateTrusted(parent)) {
	                        	if (tempEstimate < estimatedSize) {
	                        		tempEstimate = 0;
	                        	}
	                        }
	                    }

	                    // Only a positive sum replaces the estimate and restarts the interval.
	                    if (tempEstimate > 0) {
	                    	if(Logger.isLoggable(android.util.Log.DEBUG)) {
	                            Logger.debug("size result " + tempEstimate);
	                        }
	                    	estimatedSize = tempEstimate;
	                    	lastEstimateTime = System.currentTimeMillis();
	                    	usingEstimate = true;
	                    }

	                    if(Logger.isLoggable(android.util.Log.DEBUG)) {
	                        Logger.debug("ending size calc ----------------------------------- ");
	                    }
                    }

                    calcLock.release();
                }
                else
                {
                    // Another thread holds the lock, so the static estimate is returned.
                    return parent.expectedSize;
                }
            }
            // estimate compared to original estimate - if even more than 50% different smooth a little to dampen 
            // jagged responses
            double sizeRelativeToLastEstimate = estimatedSize/parent.expectedSize;
            // Outside 0.6 to 1.5 times the parent's expectedSize, the estimate moves halfway back:
            // 200 against 100 becomes 150. clearSegments stores the result as the new
            // expectedSize, which the next call compares against.
            if(sizeRelativeToLastEstimate > 1.5 || sizeRelativeToLastEstimate < .6)
            {
                estimatedSize = estimatedSize - ((estimatedSize - parent.expectedSize)/2);
                if(Logger.isLoggable(android.util.Log.DEBUG))
                {
                    Logger.debug("smoothing new estimated size due to change in size from previous estimate with ratio: " + sizeRelativeToLastEstimate);
                }
            }
            return estimatedSize;
        }

        /**
         * Types 4 and 5, and types 2 and 3, are trusted when they make up under 10% of all
         * fragments, under 25% past 75% progress, or any share past 98%. Type 9 is never trusted,
         * and other types are ignored. With a single counted type its result decides. Example: 300
         * of 400 fragments at 50% progress gives 0.75, not trusted.
         */
        public boolean isEstimateTrusted(VirtuosoSegmentedFile parent) {
        	int reasonNot = 0;
        	boolean result = true;

        	int segCount = parent.state2.fileCount;
        	double progressPercentage = parent.currentSize.get()/parent.expectedSize;
        	for (SizeData data : sizeDataByType.values()) {
        		// skip types that already have an estimated size
        		if (data.estimatedSize > 1.0) continue;

        		int fType = 0;
        		switch (data.fileType) {
        			case 4:
        			case 5:
		        		fType = 1;
		        		break;
		        	case 2:
		        	case 3:
		        		fType = 2;
		        		break;
		        	case 9:
		        		fType = 4;
		        		break;
		        }

        		if (fType > 0) {
        			if (fType < 3 && (fType <= 2 || data.total != 1)) {
      					float proportion = ((float)data.total/segCount);
    					if (proportion < .1
    							|| (progressPercentage > .75 && proportion < .25)
    							|| progressPercentage > .98) {
    						if(Logger.isLoggable(android.util.Log.DEBUG)) {
    							Logger.debug("trusting estimate as current complete % high");
    						}
    						result = true;
    					} else {
    						if(Logger.isLoggable(android.util.Log.DEBUG)) {
    							Logger.debug("Not trusting estimate on proportion / percentage: " + proportion + " / " + progressPercentage);
    						}
    						result = false;
    					}
        			} else {
        				result = false;
        			}
        			
        			reasonNot++;
        		}
        	}
       		// not trusted when more than one type was active
        	return reasonNot <= 1 ? result : false;
        }

        /**
         * Counts and sizes for one file type as read from the provider, turned into a size by
         * calculateSize.
         */
        class SizeData {
        	public SizeData(int fType, int tot) {
        		super();
        		fileType = fType;
        		total = tot;
        	}

        	int fileType;
       		int total;
       		int completed;
       		int inProgress;

       		double averageSize;
       		double extendedAverage;
       		double currentSize;

       		double estimatedSize;

       		/**
       		 * Clears counts and sizes but keeps fileType and the last estimatedSize.
       		 */
       		public void reset() {
       			total = 0;
       			completed = 0;
       			inProgress = 0;

       			averageSize = 0;
       			currentSize = 0;
       			extendedAverage = 0;
       		}

  			/**
  			 * Stored bytes plus an estimate for what remains: remaining rows times the completed
  			 * average, or times the other average when there is no completed average. A single
  			 * remaining row always uses the other average, and each in-progress row adds the other
  			 * average. Example: total 100, completed 40, in progress 2, averages 500,000 and
  			 * 520,000, stored 20,000,000: 20,000,000 + 58 * 500,000 + 2 * 520,000 = 50,040,000.
  			 */
  			public double calculateSize() {
       			double calc = currentSize;
       			double sizePerSegment = averageSize;
       			int sizeCountNeeded = total - completed - inProgress;

       			if (sizeCountNeeded > 0) {
               		if (sizeCountNeeded == 1) {
               			calc += extendedAverage;
               		} else if (sizePerSegment > 0) {
               			calc += sizeCountNeeded * sizePerSegment;
               		} else if (extendedAverage > 0.0) {
               			calc += sizeCountNeeded * extendedAverage;
               		}
               	}

               	if (inProgress > 0 && extendedAverage > 0) {
               		calc += inProgress * extendedAverage;
               	}

               	if(Logger.isLoggable(android.util.Log.DEBUG)) {
                    Logger.verbose(" calculated size: "+Math.max(calc, 0.0)+" for filetype: " + fileType);
                }
               	
               	// Never negative; kept for isEstimateTrusted to check.
               	estimatedSize = Math.max(calc, 0.0);

               	return estimatedSize;
       		}

       		@Override
       		public String toString() {
       			return new String(
       					"FT: " + fileType +
        				" tot: " + total + " " +
        				"comp: " + completed + " " +
        				"avg: " + averageSize + " " +
        				"avgEx: " + extendedAverage + " " +
        				"cur: " + currentSize);
       		}
        }
    }

	/**
	 * One fragment row as an object. It shares the parent's state2 and currentSize by reference,
	 * so completing or growing a segment moves the asset's totals and progress. It is built from a
	 * cursor (an existing row with its id) or from a descriptor (unsaved, id -1). Changes reach
	 * the table only through deleteLocalFile, updateFrom or the parent's isSegmentValid.
	 */
	static class VirtuosoFileSegment implements SegmentRecord {
		
		String fileName;
		String parentId;
		String assetKey;
		/**
		 * Same object as the parent's state2.
		 */
		SegmentedFileState state;
		/**
		 * The parent's currentSize; updateCurrentSize adds each change of this segment's size to
		 * it.
		 */
		CommonUtil.AtomicDouble progress;
		String filePath = null;
		String assetUrl = null; 
		/**
		 * -1 until the row exists; deleteLocalFile and updateFrom update by this id.
		 */
		int segmentId = -1;
		double expectedSize = -1;
		double contentLength = -1;
		double currentSize = 0;
		boolean pending = false;
		long completeTime = -1;
		long duration = 0;
		boolean encrypted = false;
		String encData = null;
		String encMethod = null;
		String customHeaders;
		int httpStatusCode = 0;
		/**
		 * Row status: 1 for new, 10 for done; read by getSequence and getStatus.
		 */
		int errorType = 0;
		int fastplay;
		boolean isRaw;
		String rawTag;
		String rawData;
		int fileType;
		String fileSubtype;
		String mimeType;
		String rawAttribs;
		int rawId;
		int rawParent;
		/**
		 * Completion flag set by reset and setSkipped and read by isEncrypted2.
		 */
		boolean complete = false;
		/**
		 * Share of the parent's progress already credited to this segment, stored as raw long
		 * bits.
		 */
		Double lastPercentContribution = new Double(0);
		/**
		 * 0 by default, 1 after setDownloaded, 2 after setPlayable; 1 also makes the stored path
		 * an ad path.
		 */
		int containsAd;
		int fpBitRate;
		int segIndx;
		/**
		 * Whether paths go through buildSegmentPath (true) or directly through makeSegmentPath.
		 */
		boolean useLegacyPath;
		PushSessionState fragmentSource;


		VirtuosoFileSegment(Cursor cs, VirtuosoSegmentedFile parent) {
			fileName = parent.getKey();
			parentId=parent.getBaseUrl();
			assetKey=parent.hashedKey;
			this.state=parent.state2;
			this.progress=parent.currentSize;
			CommonUtil.AtomicDouble progress = parent.progress;
			assetUrl= cs.getString(cs.getColumnIndex("assetUrl"));

			filePath= cs.getString(cs.getColumnIndex("filePath"));
			segmentId = cs.getInt(cs.getColumnIndex("_id"));
			expectedSize = cs.getLong(cs.getColumnIndex("expectedSize"));
			contentLength = cs.getLong(cs.getColumnIndex("contentLength"));
			currentSize = cs.getLong(cs.getColumnIndex("currentSize"));
			errorType = (int)cs.getLong(cs.getColumnIndex("errorType"));
			pending = cs.getShort((cs.getColumnIndex("pending"))) == 1;
			duration = cs.getLong(cs.getColumnIndex("duration"));
			encrypted = cs.getShort(cs.getColumnIndex("enc_fragment")) == 1;
			encData = cs.getString(cs.getColumnIndex("enc_data"));
			encMethod = cs.getString(cs.getColumnIndex("enc_method"));
			customHeaders = cs.getString(cs.getColumnIndex("customHeaders"));
			httpStatusCode = cs.getInt(cs.getColumnIndex("httpStatusCode"));
			this.isRaw = cs.getShort(cs.getColumnIndex("isRaw"))==1;
			this.rawTag = cs.getString(cs.getColumnIndex("rawTag"));
			this.rawData = cs.getString(cs.getColumnIndex("rawData"));
			this.fileType = cs.getInt(cs.getColumnIndex("fileType"));
			this.fileSubtype = cs.getString(cs.getColumnIndex("fileSubtype"));
			this.mimeType = cs.getString(cs.getColumnIndex("mimeType"));
			this.rawAttribs = cs.getString(cs.getColumnIndex("rawAttribs"));
			this.rawId = cs.getInt(cs.getColumnIndex("rawId"));
			this.rawParent = cs.getInt(cs.getColumnIndex("rawParent"));
			// Decoded with longBitsToDouble to match doubleToRawLongBits in toContentValues.
			this.lastPercentContribution=Double.longBitsToDouble(cs.getLong(cs.getColumnIndex("lastPercentContribution")));
			containsAd = cs.getInt(cs.getColumnIndex("containsAd"));
			fastplay = cs.getInt(cs.getColumnIndex("fastplay"));
			fpBitRate = cs.getInt(cs.getColumnIndex("fpBitRate"));
			segIndx = cs.getInt(cs.getColumnIndex("segIndx"));
			// Ancillary files, and subtype 6 assets with a header type starting with "U", use the
			// direct path; everything else uses the legacy one.
			this.useLegacyPath=fileType!=9 && !(parent.subtype == 6 && parent.assetType2.startsWith("U"));
			this.fragmentSource=parent.assetManager;
		}

		VirtuosoFileSegment(FragDescriptor fd, VirtuosoSegmentedFile parent) {
			fileName = parent.getKey();
			parentId=parent.getBaseUrl();
			assetKey=parent.hashedKey;
			this.state=parent.state2;
			this.progress=parent.currentSize;
			CommonUtil.AtomicDouble progress = parent.progress;
			assetUrl = fd.url;
			duration = fd.duration;
			// Downloadable descriptors start pending; raw ones do not.
			pending = !fd.raw;
			encrypted = fd.encrypted;
			encData = fd.encData;
			encMethod = fd.encMethod;
			this.isRaw = fd.raw;
			this.rawId = fd.rawId;
			this.rawTag = fd.rawTag;
			this.rawData = fd.rawData;
			this.rawAttribs = fd.rawAttribs;
			this.rawParent = fd.rawParent;
			this.fileType = fd.fileType;
			this.fileSubtype = fd.fileSubtype;
			fastplay = fd.fastplay;
			filePath = null;
			segmentId = -1;
			expectedSize = -1;
			contentLength = 0;
			currentSize = 0;
			errorType = 1;
			customHeaders = null;
			httpStatusCode = 0;
			this.mimeType = null;
			this.lastPercentContribution = 0.0;
			containsAd = 0;
			segIndx = fd.sequence;
			this.useLegacyPath=fileType!=9 && !(parent.subtype == 6 && parent.assetType2.startsWith("U"));
			this.fragmentSource=parent.assetManager;
		}
		
		/**
		 * Moves this segment's size to size and adds the difference to the parent's running size,
		 * clamping the parent at 0. Going from 1000 to 1500 adds 500; going from 1500 to 0
		 * subtracts 1500.
		 */
		private synchronized void updateCurrentSize(double size) {
			double diff = size - currentSize;
			// ignore negligible positive changes
			if(diff < (0.00001) && diff > 0) {
				return;
			}
			if (progress.addAndGet(diff) < 0) {
				progress.set(0);
			}
			currentSize = size;
		}
		
		/**
		 * Splits on the marker: "0/audio-enTEMPLATED_CNC_SUBFOLDERseg" gives ["0/audio-en",
		 * "seg"], and "0TEMPLATED_CNC_SUBFOLDER" gives ["0"], because split drops trailing empty
		 * parts.
		 */
		static String[] splitSubfolders(String path) {
			if(!TextUtils.isEmpty(path)) {
				return path.split("TEMPLATED_CNC_SUBFOLDER");
			}
			else {
				return new String[] {};
			}
		}
		
		/**
		 * Brings lastPercentContribution up to the current fractionOfParent, so its net value is
		 * the new fraction.
		 */
		private void updateContribution() {
			double newper = fractionOfParent();
			double percontribution = newper - lastPercentContribution;
			if(Logger.isLoggable(2))
			{
				Logger.debug("Current Percentage contributed by segment "+segmentId+" is "+lastPercentContribution);
				Logger.debug("Current Fraction of Parent upd by segment "+segmentId+" is " +newper);
				Logger.debug("new contribution %  to Parent  by segment "+segmentId+" is " +percontribution);
			}
			lastPercentContribution = lastPercentContribution+percontribution;
			if(Logger.isLoggable(2))
			{
				Logger.debug("CNew Calc Percentage contributed by segment "+segmentId+" is "+lastPercentContribution);
				Logger.debug("applying new contribution to ongoing");
			}	
		}

		private double fraction() {
			// 0 while the expected size is unknown.
			return (expectedSize > 0) ? currentSize/expectedSize: 0;
		}

		/**
		 * Joins the first two parts with a slash, e.g. "0/audio-en/seg". A path without the marker
		 * comes back unchanged, and an empty one gives null.
		 */
		static String shortPath(String fullPath){
			String[] nameIds = splitSubfolders(fullPath);
			if (nameIds.length>1) {
				return nameIds[0] + "/" + nameIds[1];
			}
			if (nameIds.length>0) {
				return nameIds[0];
			}
			return null;
		}

		@Override
		public boolean isPlayable() {
			// True for fastplay rows with a known expected size.
			return fastplay > 0 && (expectedSize > 0);        
		}

		@Override
		public double getDuration() {
			// Returns contentLength.
			return contentLength;
		}

		@Override
		public String getSegmentUrl() {
			return encData;
		}

		@Override
		public boolean isEncrypted2() {
			return complete;
		}

		@Override
		public String getKeyUri2() {
			return encMethod;
		}

		@Override
		public String getInitUrl() {
			return rawAttribs;
		}

		@Override
		public boolean isInitialized() {
			return isRaw;
		}

		@Override
		public VariantInfo getVariant() {
			// Fields go in the same order PlaybackInfoQueryResult.next passes its columns.
			return new VariantInfo(filePath, assetUrl, segmentId, segIndx, errorType, contentLength, mimeType, fileSubtype, encrypted, fastplay, containsAd);
		}

		/**
		 * Marks the segment done in memory. It takes a complete time from the parent's source,
		 * sets status 10, clears pending and sets the complete flag. It raises the size to the
		 * expected size when known, adds one completed fragment on the parent and refreshes the
		 * contribution. The row changes only when it is saved afterwards.
		 */
		@Override
		public void reset() {
			this.completeTime = fragmentSource.getOffset();
			errorType=10;
			pending=false;
			complete=true;
			if (expectedSize > -1) {
				updateCurrentSize(expectedSize);
			}
			this.state.activeRequests.incrementAndGet();
			updateContribution();
		}

		@Override
		public void setKeyId(String keyUri) {
			assetUrl=keyUri;
		}

		/**
		 * True for fastplay-only rows.
		 */
		@Override
		public boolean isFinal() {
			return fastplay==2;
		}
		
		@Override
		public ContentValues toContentValues(boolean isFail) {
			ContentValues values = new ContentValues();
			if(isFail) {
				values.put("assetUrl", assetUrl);
				values.put("customHeaders", customHeaders);
			}
			else {
				values.put("currentSize", currentSize);
				values.put("expectedSize", expectedSize);
				values.put("contentLength", contentLength);
				values.put("errorType", errorType);
				values.put("httpStatusCode", httpStatusCode);
				values.put("filePath", filePath);
				values.put("pending", pending?1:0);
				values.put("fileType", fileType);
				values.put("fileSubtype", fileSubtype);
				values.put("mimeType", mimeType);
				values.put("lastPercentContribution", Double.doubleToRawLongBits(lastPercentContribution));
				if(completeTime>1)
				{
					values.put("completeTime", completeTime);
				}
				values.put("containsAd", containsAd);
				values.put("fastplay", fastplay);
				values.put("fpBitRate", fpBitRate);
			}
			return values;
		}

		@Override
		public boolean deleteLocalFile(Context ctx, boolean updateRequested) {
			if (ctx == null) {
				throw new IllegalArgumentException("Invalid Context");
			}
			int updated = 0;
			ContentResolver cr = ctx.getContentResolver();
			try {
				updated = cr.update(ContentUris.withAppendedId(FragmentContract.fragmentUri(assetKey), segmentId), this.toContentValues(updateRequested), null, null);
				if (Logger.isLoggable(3)) Logger.info("updated records " + updated);
			}
			catch (Exception e) {
				if (Logger.isLoggable(6)) Logger.error("failed updating fragment", e);			
			}
			return (updated > 0);
		}

		@Override
		public boolean isDownloaded() {
			return fastplay > 0;
		}

		@Override
		public void setDownloaded(boolean downloaded) {
			// Sets containsAd to 1 whatever the argument.
			this.containsAd = 1;
		}

		@Override
		public boolean isStarted() {
			return containsAd == 1;
		}

		@Override
		public void updateFrom(Context ctx, SegmentRecord other) {
			filePath = other.getPath2();
			assetUrl  = other.getKeyUri(); 
			expectedSize  = other.getLength();
			contentLength = other.getDuration();
			currentSize = other.getOffset();
			pending = other.isDiscontinuous();
			duration = other.getDuration2();
			encrypted = other.isEncrypted();
			encData = other.getSegmentUrl();
			encMethod = other.getKeyUri2();
			httpStatusCode = other.getIndex();
			errorType = other.getSequence();
			fileType = other.getType();
			fileSubtype = other.getLocalPath();
			complete = other.isEncrypted2();
			mimeType = other.getTitle();
			segIndx = other.getSequence2();
			
			ContentValues cv = new ContentValues();
			cv.put("filePath", filePath);
			cv.put("assetUrl",assetUrl); // full asset url
			cv.put("currentSize", currentSize);
			cv.put("expectedSize", expectedSize);
			cv.put("contentLength", contentLength);
			cv.put("errorType", errorType);
			cv.put("httpStatusCode", httpStatusCode);
			cv.put("pending", pending ? 1 : 0);
			cv.put("fileType", fileType);
			cv.put("fileSubtype", fileSubtype);
			cv.put("mimeType", mimeType);
			cv.put("duration", duration);
			cv.put("enc_fragment", encrypted);
			cv.put("enc_data", encData);
			cv.put("enc_method", encMethod);
			cv.put("segIndx", segIndx);
			
			ContentResolver cr = ctx.getContentResolver();
			try {
				int updated = cr.update(ContentUris.withAppendedId(FragmentContract.fragmentUri(assetKey), segmentId), cv, null, null);
				if (updated != 1) {
					if (Logger.isLoggable(5)) Logger.warn("Failed to save fragment update on copy");
				}
			}
			catch (Exception e) {
				if (Logger.isLoggable(6)) Logger.error("failed copy fragment", e);						
			}
		}

		@Override
		public boolean isReady() {
			return containsAd == 2;
		}

		@Override
		public int getIndex2() {
			return rawId;
		}

		@Override
		public int getAttemptCount() {
			return rawParent;
		}

		@Override
		public String getFileName2() {
			return rawData;
		}

		@Override
		public void markPending() {
			// Computes the local path and stores it in filePath, which setContentType writes.
			setContentType(useLegacyPath?
					buildSegmentPath(assetUrl, segmentId, parentId, fileSubtype, encrypted, fastplay, isStarted()):
					makeSegmentPath(assetUrl, fileSubtype, segIndx, parentId, isStarted()));
		}

		@Override
		public long getDuration2() {
			return duration;
		}

		@Override
		public String getTitle() {
			return mimeType;
		}

		@Override
		public String getLocalPath() {
			// First part of the subfolder, before the marker.
			final String[] ids=splitSubfolders(fileSubtype);
			if (ids.length>0) {
				return ids[0];
			}
			return fileSubtype;
		}

		@Override
		public void setSourceUrl(String url) {
			fileName=url;
		}

		@Override
		public void setSkipped(boolean isIgnored) {
			complete=isIgnored;
		}

		@Override
		public String getContentType() {
			return rawTag;
		}

		@Override
		public boolean isEncrypted() {
			return encrypted;
		}

		@Override
		public void setPlayable(boolean isPlayable) {
			containsAd = 2;
		}

		@Override
		public String getKeyUri() {
			return assetUrl;
		}

		/**
		 * @return the remote url of the segment
		 */
		public String getUrl() {
			return assetUrl;
		}

		@Override
		public String getFileName() {
			return fileName; 
		}

		@Override
		public void setActive(boolean isActive) {
			pending = isActive;
		}

		@Override
		public double getOffset() {
			// With a path set, re-reads the file length from disk and applies the change to the
			// parent's running size.
			if (!TextUtils.isEmpty(filePath)) {
				File f = new File(filePath);
				updateCurrentSize(f.length());
				return currentSize;
			}
			return currentSize;
		}

		@Override
		public double getLength() {
			return expectedSize;
		}

		@Override
		public int getId() {
			return segmentId;
		}

		@Override
		public int getType() {
			return fileType;
		}

		@Override
		public void setProgress(double offset) {
			expectedSize = offset;
		}

		@Override
		public boolean isDiscontinuous() {
			return pending;
		}

		@Override
		public Bundle getSegmentExtras() {
			// custom headers as a bundle
			return CommonUtil.jsonToBundle(customHeaders, "headers");
		}

		@Override
		public int getIndex() {
			return httpStatusCode;
		}

		@Override
		public void setDurationSecondsValue(double value) {
			updateCurrentSize(value);
			updateContribution();
		}

		public double fractionOfParent(){
			// This segment's share of the asset: its own fraction times the per-fragment weight.
			// Half of one of 200 fragments gives 0.5 * 0.005 = 0.0025; onePercent is only logged.
			double f = fraction();
			double segmentWeight = getFileProgress(state);
			double onePercent =  updateDownloadProgress(state);
			double fractcompleted = f*segmentWeight;
			if (Logger.isLoggable(2)) {
				Logger.debug("Segment "+this.getId()+" Calculating fraction complete for Parent: segmentWeight = " + segmentWeight);
				Logger.debug("Segment "+this.getId()+" Calculating fraction complete for Parent: mCurrentSize = " + currentSize);
				Logger.debug("Segment "+this.getId()+" Calculating fraction complete for Parent: mExpectedSize = " + expectedSize);
				Logger.debug("Segment "+this.getId()+" Calculating fraction complete for Parent: 1 % of segment = " + onePercent);
				Logger.debug("Segment "+this.getId()+" Calculating fraction complete for Parent: fraction of segment = " + f);
				Logger.debug("Segment "+this.getId()+" Calculating fraction complete for Parent: fraction of parent = " + fractcompleted);
			}
			return fractcompleted;		
		}

		@Override
		public void setSize(double size) {
			contentLength = size;
		}

		@Override
		public String getChecksum() {
			return filePath;
		}

		@Override
		public void setContentType(String type) {
			filePath = type;
		}

		@Override
		public void setIndex(int startByte) {
			errorType = startByte;
		}

		@Override
		public void setAttemptCount(int attemptCount) {
			httpStatusCode = attemptCount;
		}

		@Override
		public int getSequence() {
			return errorType;
		}

		@Override
		public void setFileName(String fileName) {
			mimeType = fileName;
		}

		@Override
		public int getSequence2() {
			return segIndx;
		}

		@Override
		public String getPath2() {
			// The path is withheld unless the asset's permission check returns 1.
			PermissionManager pm = new PermissionManager();
			if (pm.checkAssetPermission(fileName) != 1) {
				return null;
			}			
			return filePath;
		}

		@Override
		public String getParentUuid() {
			return fileName;
		}

		@Override
		public String getParentId() {
			return parentId;
		}

		/**
		 * The download status, the value getSequence reads and setIndex writes.
		 */
		@Override
		public int getStatus() {
			return errorType;
		}

		@Override
		public void setState(int state) {
			errorType = state;
		}

		@Override
		public double getContentLength() {
			return contentLength;
		}

		@Override
		public double getExpectedSize() {
			return expectedSize;
		}

		/**
		 * The bytes stored for this segment, as last recorded (getOffset refreshes them from disk).
		 */
		@Override
		public double getCurrentSize() {
			return currentSize;
		}

		@Override
		public double getSize() {
			return currentSize;
		}

		/**
		 * The bytes downloaded so far, refreshed from disk as getOffset does.
		 */
		@Override
		public double getProgress() {
			return getOffset();
		}

		/**
		 * The pending flag that setActive writes.
		 */
		@Override
		public boolean isActive() {
			return pending;
		}
	}


	/**
	 * Pages through the parent's segments from the provider in batches of 1000 rows.
	 */
	private static class SegmentQueryResult implements SegmentCursor {
		
		private Cursor  			cursor;
		/**
		 * Offset of the next batch, advanced by 1000 on each query.
		 */
		private int offset=0;		
		/**
		 * True while the last batch returned rows.
		 */
		boolean 	hasMore = false; 
		
		private VirtuosoSegmentedFile parentFile;
		private String selection;
		private String[] selectionArgs;		
		ContentResolver resolver;
		private String authorityKey;

		
		SegmentQueryResult(VirtuosoSegmentedFile parent, Context context, String authorityKey, String selection, String[] selectionArgs) {					
			this.parentFile = parent;
			this.selection = selection;
			this.selectionArgs = selectionArgs;
			this.authorityKey=authorityKey;
			resolver = context.getContentResolver();			
			try {
				// The first batch is read at construction; a failure leaves hasMore false.
				queryBatch();
			}
			catch(Exception e) {
				Logger.error("problem retrieving fragments for ["+ parent.getKey() + "]", e);						
				hasMore = false;					
			}
		}
		/**
		 * Closes the previous batch and reads the next 1000 rows, ordered by segIndx then _id.
		 */
		private void queryBatch() {
			if(cursor!=null&&!cursor.isClosed())
			{
				cursor.close();
				cursor=null;
			}
			cursor = resolver.query(Uri.parse(FragmentContract.fragmentUri(this.authorityKey) + "/parent/" + this.parentFile.getKey()), null, selection, selectionArgs,String.format(Locale.US, "segIndx ASC, _id ASC LIMIT %1d, %2d", offset, 1000));
			offset+=1000;
			hasMore = cursor != null && cursor.getCount() > 0;				
		}

		@Override
		public void close() {
			if(cursor!=null&&!cursor.isClosed())
			{
				cursor.close();
			}

		}
		
		@Override
		public boolean hasNext() {
			return hasMore;
		}

		/**
		 * Advances through the batch and loads the next one at its end. When a batch comes back
		 * empty, the result is null and hasMore turns false. A caller that saw hasNext true must
		 * still handle null, for example after exactly 1000 rows.
		 */
		@Override
		public ISegment next() {				
			VirtuosoFileSegment result = null;
			if (cursor != null && cursor.getCount() > 0) { 
				if (cursor.isBeforeFirst()) {
					if (cursor.moveToFirst() == false) {
						this.queryBatch();
						return next();
					}
				}
				else if (cursor.moveToNext() == false) {
					this.queryBatch();
					return next();
				}
				result = new VirtuosoFileSegment(cursor,parentFile);  
			}
			else {
				hasMore = false;
			}
			return result;
		}
		
	}
	
	private static class PlaybackInfoQueryResult implements EngIterator {
		
		/**
		 * Columns fetched, in the order the VariantInfo constructor receives them in next.
		 */
		private static String[] columns = new String[] {
			"filePath",
			"assetUrl",
			"_id",
			"segIndx",
			"errorType",
			"contentLength",
			"mimeType",
			"fileSubtype",
			"enc_fragment",
			"fastplay",
			"containsAd"
		};
		private Cursor  			cursor;
		private int offset=0;		
		boolean 	hasMore = false; 
		/**
		 * -1 means no cap; setPosition sets the row count to stop at.
		 */
		private int limit = -1;
		/**
		 * Column positions, cached per batch.
		 */
		private int[] columnIndexes=new int[columns.length];
		
		private VirtuosoSegmentedFile parentFile;
		private String selection;
		private String[] selectionArgs;		
		ContentResolver resolver;
		private String authorityKey;

		
		PlaybackInfoQueryResult(VirtuosoSegmentedFile parent, Context context, String authorityKey, String selection, String[] selectionArgs) {					
			this.parentFile = parent;
			this.selection = selection;
			this.selectionArgs = selectionArgs;
			this.authorityKey=authorityKey;
			resolver = context.getContentResolver();			
			try {
				loadNextBatch();
			}
			catch(Exception e) {
				Logger.error("problem retrieving fragments for ["+ parent.getKey() + "]", e);						
				hasMore = false;					
			}
		}
		private void loadNextBatch() {
			if(cursor!=null&&!cursor.isClosed())
			{
				cursor.close();
				cursor=null;
			}
			// With a cap, the batch shrinks to what remains: a cap of 2500 at offset 2000 reads
			// 500. At or past the cap no query runs and hasMore turns false.
			int batchSize=(limit>0)?Math.min(1000, limit-offset):1000;
			if(batchSize>0)
			{
				String authKey = FragmentContract.fragmentUri(this.authorityKey) + "/parent/" + this.parentFile.getKey();
				cursor = resolver.query(Uri.parse(authKey), columns, selection, selectionArgs,String.format(Locale.US, "segIndx ASC, _id ASC LIMIT %1d, %2d", offset, batchSize));		
				offset+=batchSize;
			}
			else
				cursor=null;
			
			hasMore = cursor != null && cursor.getCount() > 0;
			if(hasMore)
				for(int i=0;i<columns.length;i++)
				{
					columnIndexes[i]=cursor.getColumnIndex(columns[i]);
				}		
		}

		@Override
		public void close() {
			if(cursor!=null&&!cursor.isClosed())
			{
				cursor.close();
			}

		}


		/**
		 * Stores its argument as the row cap (limit).
		 */
		@Override
		public void setPosition(int limit)
		{
			this.limit=limit;
		}


		/**
		 * Moves the offset to the argument and reloads from there.
		 */
		@Override
		public void setLimit(int position) 
		{
			this.offset=position;
			loadNextBatch();
		}


		@Override
		public boolean hasNext() {
			return hasMore;
		}

		/**
		 * Same batch walk as SegmentQueryResult.next, returning a VariantInfo per row and null
		 * after an empty batch.
		 */
		@Override
		public VariantInfo next() {				
			VariantInfo result = null;
			if (cursor != null && cursor.getCount() > 0) { 
				if (cursor.isBeforeFirst()) {
					if (cursor.moveToFirst() == false) {
						this.loadNextBatch();
						return next();
					}
				}
				else if (cursor.moveToNext() == false) {
					this.loadNextBatch();
					return next();
				}
				result = new VariantInfo(
					cursor.getString(columnIndexes[0]), 
					cursor.getString(columnIndexes[1]),
					cursor.getInt(columnIndexes[2]), 
					cursor.getInt(columnIndexes[3]), 
					cursor.getInt(columnIndexes[4]), 
					cursor.getDouble(columnIndexes[5]),
					cursor.getString(columnIndexes[6]),
					cursor.getString(columnIndexes[7]),
					cursor.getShort(columnIndexes[8])==1, 
					cursor.getInt(columnIndexes[9]), 
					cursor.getInt(columnIndexes[10]));  
			}
			else {
				hasMore = false;
			}
			return result;
		}

		/**
		 * Rows in the current batch, or -1 once the iterator is exhausted.
		 */
		@Override
		public int size()
		{
			if(hasMore)
				return cursor.getCount();
			else
				return -1;
		}
		
	}
}
