/*
 * Turns a downloaded HLS or MPEG-DASH manifest into a prepared segmented asset. parseManifest runs
 * an HlsManifestParser, and its ParserCallbacks write the master, original and per-stream
 * playlists under the asset's local base directory. prepareAsset fetches a DASH playlist, selects
 * tracks and writes a generated manifest through MpdManifestBuilder. Both paths set the asset to
 * status -2, then set a final download status, optionally queue the asset, and report through
 * notifyParseResult, which may hold the client callback until VAST ads resolve. The processor also
 * answers the parsers' filter questions from the engine settings, and caches rendition selectors,
 * the ads flag and the codec filter set in fields shared across parses.
 */
package com.briridor.virtuososdk.manifestparsing;

import android.content.Context;
import android.text.TextUtils;

import com.briridor.virtuososdk.ads.AdRefreshWorker;
import com.briridor.virtuososdk.ads.breaks.AdBreakProcessor;
import com.briridor.virtuososdk.ads.refresh.AdRefreshRecord;
import com.briridor.virtuososdk.ads.vast.VastAdLoader;
import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IBackgroundProcessingManager;
import com.briridor.virtuososdk.client.IDASHManifestRenditionSelector;
import com.briridor.virtuososdk.client.IHLSManifestRenditionSelector;
import com.briridor.virtuososdk.client.ILanguageSettings;
import com.briridor.virtuososdk.client.IManifestParserObserver;
import com.briridor.virtuososdk.client.IQueue;
import com.briridor.virtuososdk.client.ISegmentedAssetFromParserObserver;
import com.briridor.virtuososdk.client.builders.AssetParams;
import com.briridor.virtuososdk.client.builders.MPDAssetBuilder;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoSegmentedFile;
import com.briridor.virtuososdk.internal.impl.manifeststream.ManifestStream;
import com.briridor.virtuososdk.internal.interfaces.AdResolverProvider;
import com.briridor.virtuososdk.internal.interfaces.EngSettings;
import com.briridor.virtuososdk.internal.interfaces.EngineAssetManager;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.utility.CommonUtil;

import app.storage.EventStore;
import app.clock.Logger;
import app.clock.ManifestHashCalculator;
import app.clock.StorageManager;
import app.download.model.DownloadableAsset;
import dash.manifest.ManifestParseException;
import dash.manifest.MpdManifest;

import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.CoroutineDispatcher;

import okio.BufferedSink;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

/**
 * This class does the actual processing of manifest data downloaded during parsing
 */
public class ManifestProcessor implements DashPlaylistHandler, AssetFactory {

    /**
     * Used to look up the background processing manager, reschedule ad refreshes, build manifests
     * and apply ad breaks.
     */
    private Context context;
    private EngSettings assetSettings;
    /**
     * Client observer from the background processing manager; stays null when there is no manager
     * or the lookup throws, and is passed as is to every manifest populate task.
     */
    private IManifestParserObserver manifestObserver;
    private EngineAssetManager assetManager;
    /**
     * Handed unchanged to each manifest populate task during initialize.
     */
    private String contentKey;
    /**
     * Resolves VAST ads for type 2 assets and receives ad errors; also handed to every populate
     * task.
     */
    private final AdResolverProvider vastCallbacks;
    /**
     * Records a completion event for each parse that ends with a result code above zero.
     */
    private final EventStore eventReporter;
    /**
     * Dispatcher handed to HlsManifestParser for its work.
     */
    private CoroutineDispatcher coroutineScope = Dispatchers.getIO();

    /**
     * Only stores collaborators and looks up the optional observer; a failing lookup is logged and
     * does not fail construction.
     */
    public ManifestProcessor(Context context,
                             String contentKey,
                             EngSettings assetSettings,
                             EngineAssetManager assetManager,
                             AdResolverProvider vastCallbacks,
                             EventStore analytics){
        this.context = context;
        this.contentKey = contentKey;
        this.assetSettings = assetSettings;
        this.assetManager = assetManager;
        this.vastCallbacks = vastCallbacks;
        this.eventReporter = analytics;

        // Set up custom parser behavior if the client has provided it
        IBackgroundProcessingManager bpm = CommonUtil.getBackgroundProcessingManager(context);
        if (bpm != null) {
            try {
                manifestObserver = bpm.getManifestParserObserver();
            } catch(Exception ex) {
                Logger.warning("Exception encountered when fetching manifest parser observer. Check your background processing manager: " + ex.getMessage());
            }
        }
    }

    /**
     * Asks the queue for permission synchronously: the calling thread blocks on a one-count latch
     * until onPermissionResult fills the shared PermissionResult. Only statuses 0 and -2 are
     * checked; any other status returns the new, untouched PermissionResult. If requestPermission
     * or await throws, the exception is logged at debug level and whatever was filled so far is
     * returned. The caller's observer is not invoked here; only whether one exists is passed on as
     * the last argument.
     */
    private PermissionResult checkQueuePermission(IEngVSegmentedFile file, IQueue.IQueuedAssetPermissionObserver observer) {
        PermissionResult permission = new PermissionResult();
        // Check Queue permission on the asset now, in synchronous fashion.
        final CountDownLatch latch = new CountDownLatch(1);
        // -2 is the status setParsingStatus sets at the start of each parse, so an asset still
        // being parsed qualifies.
        if (file.getDownloadStatus() == 0 || file.getDownloadStatus() == -2) {
            try {
                // Let the client observer know the asset is about to be added to the queue
                if (manifestObserver != null) {
                    // The client hook has its own try block so an exception thrown by it cannot
                    // skip the permission request below.
                    manifestObserver.willAddToQueue(file, assetManager, context);
                }
            } catch (Exception e) {
                Logger.error("Exception thrown by client code in willAddToQueue: ", e);
            }
            try {
                // Ask the queue for permission and wait for the answer
                assetManager.getQueue2().requestPermission(file, new IQueue.IQueuedAssetPermissionObserver() {
                    @Override
                    public void onPermissionResult(boolean allowed, boolean queued, IAsset asset, int errorCode) {
                        // Written on the callback's thread; countDown before await returns makes
                        // these writes visible to the waiting thread.
                        permission.allowed = allowed;
                        permission.queued = queued;
                        permission.asset = asset;
                        permission.errorCode = errorCode;
                        latch.countDown();
                    }
                }, observer != null);
                // There is no timeout, so this returns only after the callback fires or the wait
                // is interrupted.
                latch.await();
            } catch (Exception ee) {
                if (Logger.isLoggable(3)) {
                    Logger.debug("Exception is gracefully handled.  Logging for tracking purposes.", ee);
                }
            }
        }
        return permission;
    }

    /**
     * Set to true even when no background processing manager exists, so the lookup runs at most
     * once per instance.
     */
    private boolean renditionsInitialized = false;
    private IDASHManifestRenditionSelector dashRenditionSelector;
    private IHLSManifestRenditionSelector hlsRenditionSelector;
    /**
     * Wraps the client's selectors in asset-aware wrappers; parseManifest and prepareAsset cast
     * the fields back to these wrapper types and call setAsset before each parse.
     */
    private void initRenditionSelectors() {
        if (!renditionsInitialized) {
            // Set up the client's rendition selectors if they are available
            IBackgroundProcessingManager bpm = CommonUtil.getBackgroundProcessingManager(context);
            if (bpm != null) {
                dashRenditionSelector = bpm.getDashRenditionSelector();
                if (null != dashRenditionSelector) {
                    // Wrapping is required because prepareAsset casts this field to
                    // AssetAwareDashRenditionSelector.
                    dashRenditionSelector = new AssetAwareDashRenditionSelector(dashRenditionSelector);
                }
                hlsRenditionSelector = bpm.getHlsRenditionSelector();
                if (null != hlsRenditionSelector) {
                    hlsRenditionSelector = new AssetAwareRenditionSelector(hlsRenditionSelector);
                }
            }
            renditionsInitialized = true;
        }
    }

    /**
     * Writes an XML declaration plus CRLF, then the builder's XML, to "generated_manifest" under
     * the asset's base directory. The Okio file sink replaces earlier content. An IOException is
     * only printed, so a failed write does not change the parse result.
     */
    private void writeManifestFile(Context c, MpdManifestBuilder xml, IEngVSegmentedFile file) {
        StringBuilder manifestBuilder = new StringBuilder();
        String manifestVersion = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
        manifestVersion = manifestVersion + "\r\n";
        manifestBuilder.append(manifestVersion);
        manifestBuilder = xml.buildXml(c, manifestBuilder, file, null);

        // Plain string concatenation, so the local base dir is relied on to end with a path
        // separator, as in the other manifest paths in this class.
        File manifest = new File(file.getLocalBaseDir() + "generated_manifest");
        try {
            if(!manifest.exists()) {
                manifest.createNewFile();
            }

            String manifestStr = manifestBuilder.toString();
            BufferedSink fileBufferedSink = okio.Okio.buffer(okio.Okio.sink(manifest));
            try {
                fileBufferedSink.writeUtf8(manifestStr);
                fileBufferedSink.flush();
            } finally {
                // Closed in finally so the file handle is released even when the write throws.
                fileBufferedSink.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Boolean rather than boolean so null can mean not yet read; the value comes from the SDK
     * settings on first use and is then kept for the life of the instance.
     */
    private Boolean adsEnabled = null;

    /**
     * Single completion path for both parsers. It reschedules ad refresh for successful type 1
     * assets and records a failure event for any result code above zero. It then calls the
     * observer either at once or only after VAST resolution. Example: resultCode 0, type 2, ads on
     * and allowed true defers onParserComplete to the listener; the same case with allowed false
     * calls it immediately. Observer exceptions are logged and swallowed on every path.
     */
    private void notifyParseResult(final ISegmentedAssetFromParserObserver observer, final IEngVSegmentedFile file, final int resultCode, final String msg, final boolean allowed) {
        // Check to see if we have ads enabled
        if (null == adsEnabled) {
            adsEnabled = CommonUtil.getSdkSettings().adSupportEnabled;
        }
        // Schedule an ad refresh after a successful parse
        if ((null != file) && (resultCode == 0) && (file.getDownloadStatus() <= 2) && (adsEnabled) && (file.getSegmentedFileType() == 1)){
            AdRefreshWorker.rescheduleAdRefresh(context);
        }

        // Add parsing information on the failure case
        if ((null != file) && (resultCode > 0)) {
            // Negative result codes are not recorded; for example code 3 from prepareAsset is
            // recorded as "Parse Failed: ManifestParser(3)".
            eventReporter.recordCompletion(file.getUuid(),file.getAssetId(),"Parse Failed: ManifestParser(" + resultCode + ")",0,file.isDownloaded());
        }
        // Resolve VAST ads only when parsing succeeded and the asset is allowed to download
        if (adsEnabled && (resultCode == 0) && allowed && (null != file) && ( file.getSegmentedFileType() == 2)) {
            VastAdLoader.AdLoadListener listener = new VastAdLoader.AdLoadListener(){
                @Override
                public void onError(int errorCode, String message, DownloadableAsset asset) {
                    // An ad failure is reported to the ad callbacks, but the client still receives
                    // the original resultCode and allowed flag, so the asset is not failed by ads.
                    vastCallbacks.notifyAdEvent(file, errorCode, message);
                    if(null != observer) {
                        try {
                            observer.onParserComplete(file,resultCode,allowed);
                        } catch (Exception e) {
                            Logger.warning("unable to perform callback", e);
                        }
                    }
                    // Reschedule an ad refresh
                    AdRefreshWorker.rescheduleAdRefresh(context);
                }

                @Override
                public void onSuccess(URL url, DownloadableAsset asset, List<Object> ads) {
                    if(null != observer) {
                        try {
                            observer.onParserComplete(file,resultCode,allowed);
                        } catch (Exception e) {
                            Logger.warning("unable to perform callback", e);
                        }
                    }
                    // Reschedule an ad refresh
                    AdRefreshWorker.rescheduleAdRefresh(context);
                }
            };
            // The client is called back once the VAST content is resolved
            vastCallbacks.resolveAds(file,listener);
        } else {
            if(null != observer) {
                try {
                    observer.onParserComplete(file,resultCode,allowed);
                } catch (Exception e) {
                    Logger.warning("unable to perform callback", e);
                }
            }
        }
    }

    /**
     * A status of -1 or lower, such as the -2 set at parse start, gets queue tolerance 1 before
     * the asset is added. A failure to add is logged at debug level only, so the parse continues
     * and is still reported.
     */
    private void queueAsset(IEngVSegmentedFile file) {
        try {
            // Set a queue tolerance while the asset status is still below zero
            if( file.getDownloadStatus() <= -1) {
                file.setQueueTolerance(1);
            }
            // Add the now parsed asset to the queue, it may not run
            assetManager.getQueue2().add(file);
        } catch (Exception e) {
            if (Logger.isLoggable(3)) {
                Logger.debug("Exception is gracefully handled.  Logging for tracking purposes.", e);
            }
        }
    }

    /**
     * Creates the parent directories and the file if needed, then writes each entry followed by
     * "\n" in UTF-8, replacing earlier content. Example: ["#EXTM3U", "#EXT-X-ENDLIST"] becomes two
     * newline-terminated lines. Returns false instead of throwing on IOException, so each caller
     * decides whether a failed write fails the parse.
     */
    private boolean writeLines(File file, List<String> lines) {
        try {
            StorageManager.ensureDirectory(file.getParentFile());
            if(!file.exists() && !file.createNewFile()) {
                // Converted into a false return by the catch below.
                throw new IOException("Could not create file for path: " + file.getAbsolutePath());
            }
            BufferedSink bufferedSink = okio.Okio.buffer(okio.Okio.sink(file));
            try {
                for (String line : lines){
                    bufferedSink.writeUtf8(line);
                    bufferedSink.writeUtf8("\n");
                }

                bufferedSink.flush();
            } finally {
                bufferedSink.close();
            }
            return true;

        } catch (IOException e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Every status or hash change in this class is followed by assetManager.isQueued(file), as
     * here. -2 passes checkQueuePermission's status check, gets queue tolerance in queueAsset, and
     * is caught by the negative-status checks at the end of both parses if nothing replaces it.
     */
    private void setParsingStatus(IEngVSegmentedFile file) {
        // Set the initial parsing status and update the asset
        file.setDownloadStatus(-2);
        assetManager.isQueued(file);
    }

    /**
     * Check to see if we want to authorize a stream.
     * If we are filtering based on codecs, we only want to add streams
     * which match one of the codecs in the filter.
     * @return
     *          TRUE the stream is authorized and should be added
     */
    private Set<String> preferredLanguages = null;
    /**
     * Builds a lower-cased set from the codec filter once per parse, skipping empty entries; both
     * parse methods null the field first. With an empty set every tag passes. Otherwise the tag is
     * split on commas and passes if any part matches without regard to case. Example: filter
     * {"avc1.4d401f"} accepts "AVC1.4D401F,mp4a.40.2" and rejects "hvc1".
     */
    @Override
    public boolean hasTag(String tag){
        if (preferredLanguages == null) {
            String[] values = assetSettings.getCodecFilter();
            preferredLanguages = new HashSet<String>();
            if (values != null) {
                for (String v : values) {
                    if (!TextUtils.isEmpty(v)) {
                        preferredLanguages.add(v.toLowerCase(Locale.ROOT));
                    }
                }
            }
        }
        if (preferredLanguages.size() == 0) {
            return true;
        } else {
            String[] parts = tag.split(",");
            for (String l : parts) {
                if (!TextUtils.isEmpty(l) && preferredLanguages.contains(l.toLowerCase(Locale.ROOT))) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean hasTagValue(String name, boolean matches) {
        ILanguageSettings languageSettings = assetSettings.getLanguageSettings();
        if (matches) {
            // matches selects the text-language check; otherwise the audio-language check
            // is used.
            return languageSettings.isBlocked(name);
        } else {
            return languageSettings.isAllowed(name);
        }
    }

    @Override
    public PermissionResult createAsset(IEngVSegmentedFile file, AssetParams params) {
        return params.isAutoDownload()
                ? checkQueuePermission(file, params.permissionObserver)
                : null;
    }

    /**
     * Function to determine if a name is in the given set
     *
     * @param name Name of the tag to check for.
     * @return
     *           TRUE the tag matches
     */
    @Override
    public boolean hasAnyTag(String name, Set<String> tags) {
        return tags.contains(name);
    }

    /// Parse an HLS manifest and prepare the asset
    @Override
    public void parseManifest(IEngVSegmentedFile file, HlsParseState state, URL url) {
        // Forces hasTag to rebuild its set from the current codec filter for this parse.
        preferredLanguages = null;

        initRenditionSelectors();
        if (null != hlsRenditionSelector) {
            ((AssetAwareRenditionSelector)hlsRenditionSelector).setAsset(file);
        }
        // Set the header
        file.setHeader("VOD", "U3");
        // The codec filter copied here decides hasCodecFilter below and is what
        // ParserCallbacks.getChunkSize returns.
        state.urls = assetSettings.getCodecFilter();
        state.file = file;

        // Replaced on every HLS parse; ParserCallbacks.addVariant hands it to a stream only while
        // state.parsed is false, so only the first populated stream asks the queue for permission.
        this.parserDelegate = new PermissionChecker(state, this);
        // Set up the initial state of the asset
        setParsingStatus(file);
        try {
            ParserCallbacks callbacks = new ParserCallbacks(file, this, state);
            BaseHlsStreamSelector variantSelector = null;

            // A filter counts as present only when non-null and non-empty; both flags go to
            // whichever selector is built below.
            boolean hasResolutionFilter = state.params.getResolutionFilter() != null && state.params.getResolutionFilter().size() > 0;
            boolean hasCodecFilter = state.urls != null && state.urls.length > 0;

            // On a forced refresh, select from the available set of variants
            if (state.params.isForceRefresh()) {
                variantSelector = new HlsVariantSelector(file, callbacks, assetSettings.getVariantSelectionSettings(), hasResolutionFilter, hasCodecFilter , state.params.getDrmMode(), hlsRenditionSelector);
            } else {
                // Otherwise parse the manifest and extract streams
                variantSelector = new RenditionSelectingManifestParser(file, callbacks, hasResolutionFilter, hasCodecFilter, state.params.getDrmMode(), hlsRenditionSelector);
            }

            // The callbacks receive the parser's playlist writes, stream list, tags and ad breaks
            // while processHLSAssetFromManifest runs.
            HlsManifestParser parser = new HlsManifestParser(url, file.getAssetId(), variantSelector, callbacks, coroutineScope);
            ParserResult result = parser.processHLSAssetFromManifest();
            int resultCode = result.getErrorCode();
            String msg = result.getMessage();

            if (0 == resultCode) {

                PermissionResult permission = new PermissionResult();
                // Check VAST support for ads.
                if (null == adsEnabled) {
                    adsEnabled = CommonUtil.getSdkSettings().adSupportEnabled;
                }
                // state.adBreaks is set through ParserCallbacks.setAdBreaks during the parse; the
                // breaks are applied to the asset, linked to its id and saved.
                if (adsEnabled && state.adBreaks != null) {
                    file.setAdRefreshCount(1);

                    AdBreakProcessor processor = new AdBreakProcessor();
                    processor.apply(state.adBreaks, file, context);
                    state.adBreaks.setAssetId(file.getId());
                    state.adBreaks.save();
                }
                // With auto-download, permission becomes the first populated stream's result,
                // which is null when no stream produced one; the null checks below exist for that
                // case.
                if ((state.params.isAutoDownload())) {
                    permission = state.masterRendition;
                    queueAsset(file);
                } else if (file.getDownloadStatus() < 0) {
                    file.setDownloadStatus(0);
                    file.setDownloadEnabled(true);
                    assetManager.isQueued(file);
                }

                // A status of 19 here turns the successful parse into result 15, so
                // notifyParseResult also records a failure event, and permission.errorCode is set
                // to Integer.MAX_VALUE.
                if(file.getDownloadStatus() == 19) {
                    msg = "DRM Failure";
                    resultCode = 15;
                    if (permission == null) {
                        permission = new PermissionResult();
                    }
                    permission.asset = file;
                    permission.errorCode = Integer.MAX_VALUE;
                }

                // Log error case here that would prevent this asset from downloading
                if ((file.getDownloadStatus() < 0)) {
                    Logger.error("HLS Download status not updated correctly at completion of parsing");
                    file.setDownloadStatus(21);
                    file.setDownloadEnabled(false);
                    assetManager.isQueued(file);
                }

                // Call back to client code that the parse finished
                ISegmentedAssetFromParserObserver obs = state.params.segmentObserver;
                // Example: auto-download with a null masterRendition gives ok = true; without
                // auto-download ok is always false.
                boolean ok = state.params.isAutoDownload()
                        ? (permission == null || permission.allowed)
                        : false;
                notifyParseResult(obs,file,resultCode,msg,ok);
                // Without auto-download, permission is the untouched object created above and is
                // still passed to the observer.
                if(null != state.params.permissionObserver && null != permission) {
                    state.params.permissionObserver.onPermissionResult(permission.allowed, permission.queued, permission.asset, permission.errorCode);
                }
            } else {

                if (Logger.isLoggable(3)){
                    Logger.debug("Error on manifest parser - { error: " + resultCode +", msg:" + msg + "}");
                }

                // Result codes 2 and 5 map to status 20 and every other code to 21, the same
                // mapping as a failed DASH playlist fetch.
                if (resultCode == 2 || resultCode == 5){
                    file.setDownloadStatus(20);
                } else {
                    file.setDownloadStatus(21);
                }
                assetManager.isQueued(file);

                notifyParseResult(state.params.segmentObserver,file,resultCode,msg,false);
            }
        } catch(Exception ex) {
            // rethrow the exception, but ensure the states are set properly so we eventually return a permission exception from the asset.
            if(file.getDownloadStatus() != 21 && file.getDownloadStatus() != 20) {
                // Set the asset in error as we were NOT set in the error state during parsing as well
                file.setDownloadStatus(21);
                // Uses the SDK config's asset manager rather than the injected one before the
                // exception is rethrown.
                CommonUtil.getSdkConfig().getAssetManager().isQueued(file);
            }
            throw ex;
        }
    }

    /**
     * Set per HLS parse to a PermissionChecker; prepareAsset does not use it and passes this
     * processor to its builder instead.
     */
    private com.briridor.virtuososdk.manifestparsing.AssetFactory parserDelegate = null;

    /**
     * MPD Parsing
     * @param builderParams
     *          context data from the client calling to download the file
     * @param file
     *          the asset being parsed
     */
    @Override
    public void prepareAsset(MPDAssetBuilder.MPDAssetParams builderParams, IEngVSegmentedFile file) {
        // Same reset as in parseManifest, so hasTag reads the current codec filter.
        preferredLanguages = null;

        // Initial status while we fetch our playlist
        setParsingStatus( file);

        // Retrieve the playlist data
        PlaylistFetcher.PlaylistResult result = PlaylistFetcher.fetchPlaylist(builderParams.getUrl(), assetSettings.getMimeTypeSettings());

        // If there was an issue retrieving the playlist call back the user!
        if (result.hasError()) {
            if (Logger.isLoggable(3)){
                Logger.debug("Error on manifest parser - { error: " + result.getErrorCode() +", msg:" + result.getMessage() + "}");
            }
            // Same result-to-status mapping as the HLS path; the method returns before any
            // manifest file is written or the permission observer is called.
            if (result.errorCode == 2 || result.errorCode == 5){
                file.setDownloadStatus(20);
            } else {
                file.setDownloadStatus(21);
            }

            assetManager.isQueued(file);

            notifyParseResult(builderParams.segmentObserver,file,result.getErrorCode(),result.getMessage(),false);
            return;
        }

        MpdManifest rootManifest = null;
        MpdManifest manifest;
        try {
            // Parse the playlist -- if there is an issue then the VOD parser setup failed
            // so call back to the client
            manifest = result.getResult();
            // This processor is registered as the manifest's rendition filter before any track
            // selection runs.
            manifest.setRenditionFilter(this);

            // rootManifest is built only on a forced refresh and stays null otherwise; both
            // versions go to MpdManifestBuilder.
            if(builderParams.isForceRefresh()) {
                // On a forced refresh, keep the selected tracks separately
                rootManifest = manifest.withSelectedTracks(
                        builderParams.getDrmMode(),
                        builderParams.getPriority(),
                        builderParams.getResolutionFilter(),
                        assetSettings.getCodecFilter(),
                        assetSettings.getLanguageSettings());
             }

            initRenditionSelectors();
            // The selector must be pointed at this asset before selectTracks uses it.
            if (null != dashRenditionSelector) {
                ((AssetAwareDashRenditionSelector)dashRenditionSelector).setAsset(file);
            }
            manifest.selectTracks(
                    builderParams.getDrmMode(),
                    builderParams.getPriority(),
                    builderParams.getResolutionFilter(),
                    assetSettings.getCodecFilter(),
                    assetSettings.getLanguageSettings(),
                    dashRenditionSelector);
        } catch (ManifestParseException e) {
            // The error code is picked from which filters are set and what the exception reports.
            // Example: both filters set, matchedResolutionsOnly true and matchedCodecsOnly false
            // gives 9; only a resolution filter with noResolutionMatch gives 13; only a codec
            // filter with noCodecMatch gives 12 listing the filter. If no branch applies, 3 is
            // kept.
            int errorCode = 3;
            String errorMsg = "Invalid MPEG-DASH manifest";
            boolean hasFilterLanguages = assetSettings.getCodecFilter() != null && assetSettings.getCodecFilter().length > 0;
            boolean hasFilterResolutions = builderParams.getResolutionFilter() != null && builderParams.getResolutionFilter().size() > 0;

            if(hasFilterResolutions && hasFilterLanguages) {
                if(e.matchedCodecsOnly() && e.matchedResolutionsOnly()) {
                    errorCode = 8;
                    errorMsg = "No streams match both desired resolutions and codecs";
                } else if(e.matchedResolutionsOnly()) {
                    errorCode = 9;
                    errorMsg = "Streams matched desired resolutions but not the desired codecs";
                } else if(e.matchedCodecsOnly()) {
                    errorCode = 10;
                    errorMsg = "Streams matched desired codecs but not the desired resolutions";
                } else {
                    errorCode = 11;
                    errorMsg = "No streams matched either the desired codecs or resolutions";
                }
            } else if(hasFilterResolutions && e.noResolutionMatch()) {
                errorCode = 13;
                errorMsg = "No streams match desired resolutions";
            } else if(hasFilterLanguages && e.noCodecMatch()) {
                errorCode = 12;
                errorMsg = "no streams match desired codecs: " + TextUtils.join(",", assetSettings.getCodecFilter());
            }
            if (Logger.isLoggable(3)){
                Logger.debug("Error on manifest parser - { error: " + errorCode +", msg:" + errorMsg + "}");
            }

            // A parse exception always sets 21, unlike a fetch error, which can set 20.
            file.setDownloadStatus(21);

            assetManager.isQueued(file);

            // Notify the caller that we've had an issue with the manifest
            notifyParseResult(builderParams.segmentObserver,file,errorCode,errorMsg,false);
            return;
        }

        // Build the 'manifest' for this asset
        MpdManifestBuilder manifestBuilder = new MpdManifestBuilder(builderParams, file, manifest, rootManifest);

        // Initialize to add streams
        manifestBuilder.initialize(vastCallbacks, context, contentKey, assetSettings, assetManager, "content://", "/content", this, manifestObserver);
        // Populate the asset from the parsed manifest
        boolean succeeded = manifestBuilder.populate();
        String msg = "Success";
        int errorCode = 0;

        // Stays this fresh object when populate fails or auto-download is off, so ok below can
        // read it.
        PermissionResult permission = new PermissionResult();
        if (succeeded) {
            // Write out the generated manifest
            writeManifestFile(context, manifestBuilder, file);

            // Check if we want to add this to the queue/make it active
            if ((builderParams.isAutoDownload()) && !builderParams.isForceRefresh()) {
                permission = manifestBuilder.getPermissionResult();
                queueAsset(file);
            } else if (file.getDownloadStatus() < 0) {
                file.setDownloadStatus(0);
                file.setDownloadEnabled(true);
                assetManager.isQueued(file);
            }

            // Update the content hash from the manifest URL
            String hash = new ManifestHashCalculator().calculateHashForManifestUrl(builderParams.getUrl().toString());
            // The content hash is replaced only when the calculator returns a non-empty value.
            if(!TextUtils.isEmpty(hash)) {
                file.setContentHash(hash);
                assetManager.isQueued(file);
            }

            // Same DRM handling as the HLS path: status 19 gives result 15 and permission
            // errorCode Integer.MAX_VALUE.
            if(file.getDownloadStatus() == 19) {
                msg = "DRM Fail on parse";
                errorCode = 15;
                permission.asset = file;
                // Force a permission error to go all the way back
                permission.errorCode = Integer.MAX_VALUE;
            }
        }

        // Log error case here that would prevent this asset from downloading
        if ((file.getDownloadStatus() < 0)) {
            Logger.error("MPD Download status not updated correctly at completion of parsing");
            file.setDownloadStatus(21);
            file.setDownloadEnabled(false);
            assetManager.isQueued(file);
        }

        // Now call the callback of the client
        ISegmentedAssetFromParserObserver cls = builderParams.segmentObserver;
        // ok is false whenever auto-download is off, whatever the permission holds.
        boolean ok = builderParams.isAutoDownload()
            ? permission.allowed
            : false;
        notifyParseResult(cls,file,errorCode,msg,ok);
        // The permission observer is called only when populate succeeded.
        if(succeeded && null != builderParams.permissionObserver) {
            // Notify original observer who wanted permission
            builderParams.permissionObserver.onPermissionResult(permission.allowed, permission.queued, permission.asset, permission.errorCode);
        }
    }

    // Callbacks from the HLS parser that write manifests and update the asset
    static class ParserCallbacks implements HlsPlaylistHandler {
        /**
         * The HLS parser calls back through these for one parse; state is the same HlsParseState
         * that parseManifest filled and reads afterwards.
         */
        private IEngVSegmentedFile file;
        private ManifestProcessor parser;
        private HlsParseState state;

        public ParserCallbacks(IEngVSegmentedFile file, ManifestProcessor parser, HlsParseState state) {
            this.file = file;
            this.parser = parser;
            this.state = state;
        }

        @Override
        public boolean hasTag(String name) {
            return parser.hasTag(name);
        }

        @Override
        public boolean hasTagValue(String name, boolean matches) {
            return parser.hasTagValue(name, matches);
        }

        /**
         * The tag is stored as the asset's content hash and the asset is updated at once.
         */
        @Override
        public void addTag(String tag) {
            file.setContentHash(tag);
            parser.assetManager.isQueued(file);
        }

        /**
         * Method to populate the asset from a stream and write its manifest
         * @param manifestStream the stream data we downloaded
         * @param lines the manifest lines for the stream
         * @throws IOException|HLSParseException parsing failed
         */
        @Override
        public void addVariant(ManifestStream manifestStream, List<String> lines)
                throws IOException, HLSParseException
        {
            if (Logger.isLoggable(3)){
                Logger.debug("Populating manifest from " + manifestStream.getSourceUrl());
            }

            // Each variant populates the asset set on state.file in parseManifest.
            ManifestPopulateTask subManifestParser = new SubManifestParser((VirtuosoSegmentedFile)state.file, manifestStream, state);

            // Only streams populated before state.parsed becomes true get the permission delegate;
            // later ones get null and skip the queue check.
            subManifestParser.initialize(parser.vastCallbacks, parser.context, parser.contentKey, parser.assetSettings, parser.assetManager, "content://", "/content"
                    , state.parsed ? null : parser.parserDelegate, parser.manifestObserver);

            // Fail when the stream could not be populated
            boolean succeeded = subManifestParser.populate();
            if(!succeeded) {
                // Throwing aborts the whole HLS parse; parseManifest's catch then forces status 21
                // unless 20 or 21 is already set.
                throw new HLSParseException(-2, "Failed to populate manifest " + manifestStream.getSourceUrl());
            }

            // The first stream with a non-null result becomes masterRendition, which parseManifest
            // uses as the permission on auto-download; later streams do not replace it.
            if(succeeded
                    && null == state.masterRendition
                    && null != subManifestParser.resultTask)
            {
                // Keep the first permission result from a populated stream
                state.masterRendition = subManifestParser.resultTask;
            }

            // No file is written for empty lines. Example: base "/data/a/" and uuid "s1" give
            // "/data/a/s1/manifest.m3u8", and writeLines creates the s1 directory.
            if (!lines.isEmpty()){
                File manifest = new File(file.getLocalBaseDir() + manifestStream.getUuid() + "/manifest.m3u8");
                if (!parser.writeLines(manifest, lines)) {
                    Logger.error("Failed to write the generated submanifest to file");
                    throw new IOException("Failed to write generated submanifest to file");
                }
            }
        }

        @Override
        public void setStreams(List<? extends ManifestStream> streams)
        {
            // Stored on the shared state for other code that reads the parse state.
            state.streams = streams;
        }
        @Override
        public void setTags(List<String> tags){
            // A failed write here is only logged, while the master and sub-manifest writes throw
            // and fail the parse.
            File original = new File(file.getLocalBaseDir() + "original_manifest");
            if (!parser.writeLines(original, tags)){
                Logger.error("Failed to write the original manifest to file");
            }
        }

        @Override
        public void writeLines(List<String> lines) throws IOException {
            // The generated master playlist goes to "master_manifest.m3u8" in the asset's base
            // directory.
            File master = new File(file.getLocalBaseDir() + "master_manifest.m3u8");
            if (!parser.writeLines(master, lines)) {
                Logger.error("Failed to write the generated manifest to file");
                throw new IOException("Failed to write generated manifest to file");
            }
        }

        @Override
        public List<String> getChunkSize() {
            // Returns the codec filter copied into state.urls in parseManifest, as a fixed-size
            // list backed by that array.
            return Arrays.asList(state.urls);
        }
        @Override
        public boolean hasAttribute(String name) {
            // A null or empty resolution filter lets every name through; otherwise the name must
            // be in the filter exactly.
            Set<String> filter = state.params.getResolutionFilter();
            return ((filter == null) || (filter.size() == 0) || parser.hasAnyTag(name, state.params.getResolutionFilter()));
        }

        @Override
        public void setAdBreaks(AdRefreshRecord breaks) {
            // parseManifest reads these breaks only after a successful parse and only when ads are
            // enabled.
            state.adBreaks = breaks;
        }
    }

    // Delegate that only checks permission the first time createAsset is called
    static class PermissionChecker implements AssetFactory {

        /**
         * Shared with ParserCallbacks, which reads state.parsed to decide whether to keep passing
         * this checker on.
         */
        private HlsParseState state;
        private ManifestProcessor parser;

        public PermissionChecker(HlsParseState state, ManifestProcessor parser) {
            this.state = state;
            this.parser = parser;
        }

        @Override
        public PermissionResult createAsset(IEngVSegmentedFile file, AssetParams params) {
            PermissionResult permission = null;
            if(!state.parsed) {
                permission = parser.createAsset(file, params);
                // Only the first call checks permission
                state.parsed = true;
            }
            return permission;
        }
    }

}
