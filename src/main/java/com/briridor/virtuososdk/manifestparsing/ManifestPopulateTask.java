/*
 * Runs manifest parsing for one segmented asset: a subclass implements doPopulate, and populate
 * runs it, turning any exception into a false result plus cleanup. The constructor stores the
 * request values, and initialize supplies the settings, asset manager, context, authority and
 * observers that populate's cleanup, sendDownloadRequested and the segment callback read. The
 * segmentListener callback hands the parsed asset to the start observer in onReady, storing the
 * PermissionResult that getPermissionResult returns, and routes segment keys through the parser
 * observer. sendDownloadRequested gathers asset, parameter and settings details into a
 * DownloadRequestedEventData and records it in the SDK store.
 */
package com.briridor.virtuososdk.manifestparsing;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Iterator;

import app.clock.Logger;
import app.download.model.DownloadableAsset;

import com.briridor.common.data.events.serialized.DownloadRequestedEventData;
import com.briridor.virtuososdk.client.IManifestParserObserver;
import com.briridor.virtuososdk.client.ISegment;
import com.briridor.virtuososdk.client.ads.IVirtuosoAdUrlResolver;
import com.briridor.virtuososdk.client.builders.AssetParams;
import com.briridor.virtuososdk.client.drm.UUIDS;
import com.briridor.virtuososdk.exceptions.AssetCreationFailedException;
import com.briridor.virtuososdk.internal.interfaces.AdResolverProvider;
import com.briridor.virtuososdk.internal.interfaces.EngLanguageSettings;
import com.briridor.virtuososdk.internal.interfaces.EngSettings;
import com.briridor.virtuososdk.internal.interfaces.EngineAssetManager;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.utility.CommonUtil;

/**
 * Class providing a {@link #populate()} result used to create a new asset file
 */
abstract class ManifestPopulateTask {

    /** Segmented file for the request **/
    protected IEngVSegmentedFile asset;

    /** Asset params for the request **/
    protected final AssetParams assetParams;

    protected final int rangeStart;

    protected final int rangeEnd;

    protected final boolean isLive;

    protected final boolean isPrefetch;

    protected EngineAssetManager assetManager;
    protected Context context;

    protected String authority;

    protected EngSettings settings;

    /**
     * Called from segmentListener.onReady to build the PermissionResult; when null, no result is
     * ever created.
     */
    protected AssetFactory startObserver;

    /**
     * When set, segmentListener reports shouldSkip as true and takes segment keys from this
     * observer.
     */
    protected IManifestParserObserver parserObserver;

    protected AdResolverProvider resolverProvider;

    /**
     * Stores only the request-specific values; the environment fields stay null until initialize
     * is called.
     */
    protected ManifestPopulateTask(IEngVSegmentedFile asset, AssetParams assetParams, String pathToManifestFile, int rangeStart, int rangeEnd, boolean isLive, boolean isPrefetch) {

        this.asset = asset;
        this.assetParams = assetParams;
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
        this.isLive = isLive;
        this.isPrefetch = isPrefetch;


    }

    /**
     * Must run before populate's cleanup path or sendDownloadRequested, which dereference
     * settings, assetManager, context and authority.
     */
    protected void initialize(AdResolverProvider resolverProvider, Context context, String authority, EngSettings settings, EngineAssetManager assetManager,
                              String definedViewMode,
                              String downloadDestinationAttributeValue,
                              AssetFactory startObserver,
                              IManifestParserObserver parserObserver) {
       this.resolverProvider = resolverProvider;
       this.context  = context;
       this.authority = authority;
       this.settings = settings;
       this.assetManager = assetManager;
       this.startObserver = startObserver;
       this.parserObserver = parserObserver;
    }

    /**
     * Parses the manifest and builds the asset; throwing AssetCreationFailedException marks an
     * expected failure that populate handles without printing a stack trace.
     */
    protected abstract void doPopulate() throws AssetCreationFailedException;

    /**
     * Every path that returns gives true; exceptions from the settings, resolver or store reach
     * the caller.
     */
    protected boolean sendDownloadRequested(DownloadableAsset asset, AssetParams params, boolean differentPeakAverage)
    {
        //collect other asset parser data
        EngLanguageSettings languageSettings = settings.getLanguageSettings2();
        String[] assetTypes = settings.getAssetTypes();
        // Error code 0 gives NO and any other value YES; the same code picks the ad middleware
        // label below.
        String adsRequested = asset.getErrorCode()==0 ? "NO":"YES";
        // A null or empty type list is reported as All; otherwise {"video","audio"} becomes
        // video,audio.
        String assetTypesStr =(assetTypes == null || assetTypes.length==0) ? "All" : TextUtils.join(",", assetTypes);
        // Audio languages are listed only when hasAllowed is true and text languages only when
        // hasBlocked is true; otherwise each is All.
        String audios = languageSettings.hasAllowed() ? TextUtils.join(",", languageSettings.getAudioLanguages()) : "All";
        String texts = languageSettings.hasBlocked() ? TextUtils.join(",", languageSettings.getTextLanguages()) : "All";
        // Long.MAX_VALUE means unset: duration and created time become -1, while expiry time
        // becomes null.
        Long duration = asset.getDuration() != Long.MAX_VALUE ? asset.getDuration() : -1L;
        Long createdTime = asset.getCreatedTime() != Long.MAX_VALUE ? asset.getCreatedTime() : -1L;
        Long expiryTime = asset.getExpiryTime() != Long.MAX_VALUE ? asset.getExpiryTime() : null;
        // These defaults describe a non-segmented asset; the segmented branch below overwrites
        // most of them.
        Long priority = 0L;
        Long drm = 0L;
        Long startResolution = -1L;
        Long endResolution = -1L;
        String addMode = "user";
        String selectionMode = null;
        String title = "";
        String drmType = "Passthrough";
        String resolutionConstraints = null;
        String dramStreamingType = "";
        String streamType = "NonSegmented";
        String adsMiddleware = null;
        String manifestProvider = "";
        String forceRefresh = params.isForceRefresh() ? "YES":"NO";

        // The add is recorded as a playlist only when skipExisting is set and a description
        // exists; the description then becomes the selection mode.
        if(params.isSkipExisting() && !TextUtils.isEmpty(params.getDescription()))
        {
            addMode = "playlist";
            selectionMode = params.getDescription();
        }

        // Only segmented files contribute title, ad middleware, DRM type, priority, offsets,
        // resolution filter, manifest URL and stream type.
        if(asset instanceof IEngVSegmentedFile)
        {
            IEngVSegmentedFile sSegFile = (IEngVSegmentedFile)asset;
            title = sSegFile.getTitle();
            switch (asset.getErrorCode()) {
                case 0:
                    adsMiddleware = null;
                    break;
                case 1:
                    adsMiddleware = "Google-ServerAds";
                    break;
                // Takes the middleware name from the ad URL resolver registered for this asset, or
                // Unknown when none is returned.
                case 2: {
                    IVirtuosoAdUrlResolver resolver = resolverProvider.getAdUrlResolver(asset);
                    if(resolver != null)
                        adsMiddleware = resolver.getName();
                    else
                        adsMiddleware = "Unknown";
                }
                break;
                default:
                    adsMiddleware = "Unknown";
                    break;
            }
            // DRM type is set only for ready files with a key URL, by comparing it with the known
            // UUID strings; a ready file without a key URL keeps Passthrough, and an unmatched key
            // URL gives Unknown.
            if(sSegFile.isReady()) {
                if (sSegFile.getKeyUrl() != null) {
                    if (sSegFile.getKeyUrl().equals(UUIDS.WIDEVINE_UUID.toString())) {
                        drmType = "Widevine";
                    } else if (sSegFile.getKeyUrl().equals(UUIDS.CLEARKEY_UUID.toString())) {
                        drmType = "Clearkey";
                    } else if (sSegFile.getKeyUrl().equals(UUIDS.PLAYREADY_UUID.toString())) {
                        drmType = "PlayReady";
                    } else {
                        drmType = "Unknown";
                    }
                }
            }
            priority = (long)params.getPriority();
            drm = (long)params.getDrmMode();
            startResolution = sSegFile.getEndOffset();
            endResolution = sSegFile.getStartOffset();
            // Filters are joined with commas, so [720, 1080] gives 720,1080; a null or empty
            // filter leaves the constraint null.
            if(params.getResolutionFilter() != null && params.getResolutionFilter().size() > 0) {
                StringBuffer sb = new StringBuffer();
                Iterator<String> resFilters = params.getResolutionFilter().iterator();
                while(resFilters.hasNext()) {
                    if(sb.length()>0) sb.append(',');
                    sb.append(resFilters.next());
                }
                resolutionConstraints = sb.toString();
            }
            manifestProvider = sSegFile.getManifestUrl();
            // A null or empty manifest URL is recorded as unknown.
            if(TextUtils.isEmpty(manifestProvider)) manifestProvider = "unknown";
            // Value 6 gives HLS, 7 HSS, 8 DASH, anything else Unknown; only HLS replaces the start
            // resolution with the start offset and sets avg or peak from differentPeakAverage.
            switch (sSegFile.getMinBitrate())
            {
                case 6:
                    //HLS
                    startResolution = sSegFile.getStartOffset();
                    dramStreamingType = differentPeakAverage ? "avg" : "peak";
                    streamType = "HLS";
                    break;
                case 7:
                   streamType = "HSS";
                    break;
                case 8:
                   streamType = "DASH";
                    break;
                default:
                    streamType = "Unknown";


            }
        }
        final DownloadRequestedEventData data = new DownloadRequestedEventData(adsRequested,adsMiddleware, assetTypesStr,audios,texts,addMode,
                selectionMode,duration,createdTime,expiryTime,title,drmType,priority,drm,resolutionConstraints,startResolution,
                endResolution,dramStreamingType,streamType,manifestProvider,forceRefresh);
        // The event is stored against the asset's file path and key.
        CommonUtil.getSdkConfig().getStore().recordDownloadRequest(asset.getFilePath(), asset.getKey(),data);
        return true;

    }

    /**
     * Returns the maximum number of downloads configured to be downloaded simultaneously
     * @return maximum downloads
     */
    protected int getMaxConcurrentDownloads()
    {
        return settings.getMaxConcurrentDownloads();
    }

    /** Result created by the start observer **/
    protected PermissionResult resultTask = null;

    /**
     * Gets the result of the task when this call returns true
     * @return result of the task
     */
    public PermissionResult getPermissionResult() {
        return resultTask;
    }

    /**
     * Parses the asset and creates it.
     * @return true if the asset creation was successful, false otherwise
     */
    public boolean populate() {
        // A null asset throws IllegalArgumentException before any work; every exception from
        // doPopulate is caught and yields false.
        boolean success = false;
        if (asset == null) {
            Logger.error("Populate task started with null asset");
            throw new IllegalArgumentException("Asset unavailable for population");
        }
        try {
            doPopulate();
            success = true;
        } catch (Exception e) {
            // AssetCreationFailedException is not logged here; any other exception gets an error
            // log and a stack trace.
            if (!(e instanceof AssetCreationFailedException)) {
                Logger.error("Unmanaged exception in populate task: " + e);
                e.printStackTrace();
            }

            try {
                String uuid = asset.getKey();

                // mark the asset as failed if no status has been set yet
                if(asset.getDownloadAttempts() <= -1) {
                    asset.setDownloadStatus(21);
                    assetManager.isQueued(asset);
                }

                // notify the download queue that parsing was cancelled
                Uri url = Uri.parse("content://" + authority + "/dq/cancelparse");
                context.getContentResolver().notifyChange(url, null);

                // 3 is the debug log level
                if (Logger.isLoggable(3)) {
                    Logger.debug("Cleaned up asset on creation error with uuid: " + uuid);
                }

            } catch (Exception ex) {
                Logger.warn("Could not clean up after asset creation failed for uuid: " + asset.getKey() + " : " + ex.getMessage());
            }

        }
        return success;

    }

    /**
     * Reads this task's fields at call time, so observers passed to initialize apply only to calls
     * made after it.
     */
    IEngVSegmentedFile.SegmentFileCallback segmentListener = new IEngVSegmentedFile.SegmentFileCallback() {

        @Override
        public boolean shouldSkip() {
            return (parserObserver != null);
        }

        @Override
        public void onReady() {
            if (startObserver != null) {
                try {
                    // An exception from the start observer is logged and leaves resultTask
                    // unchanged.
                    resultTask = startObserver.createAsset(asset, assetParams);
                } catch (Exception e) {
                    Logger.warn("Issue in download start observer " + e.getMessage());
                }
            }
        }

        @Override
        public String getSegmentKey(ISegment segment) {
            // Returns the observer's key for the segment, or null when no parser observer is set.
            if (parserObserver != null) {
                return parserObserver.onSegmentParsed(asset, segment);
            }
            return null;
        }
    };
}
