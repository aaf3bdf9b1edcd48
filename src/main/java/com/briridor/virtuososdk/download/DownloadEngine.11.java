/*
 * Defines the download engine's state and the worker thread that turns a finished download's
 * reason code into asset updates and callbacks. A DownloadThread reads its per-download
 * DownloadContext and calls back into its engine, the EngineCallback and the SessionListener.
 * Completion is handled in handleFileCompletion, which may first remap codes 25, 8 and 7 from the
 * asset queue's state. Codes queued in killCodes are replayed by handleKillCodes. The thread reads
 * the engine's currentNetwork and lastUpdateTime on network failures, and notifyStatus writes a
 * readable status to the EventStore when awaitDisabled is set.
 */
package com.briridor.virtuososdk.download;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import com.briridor.virtuososdk.client.IPrepareURLObserver;
import com.briridor.virtuososdk.diagnostics.MemoryStats;
import com.briridor.virtuososdk.internal.interfaces.IAssetManager;
import com.briridor.virtuososdk.internal.interfaces.IEngVFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.SettingsRegistry;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCReentrantLock;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCThreadPoolExecutor;
import com.briridor.virtuososdk.internal.interfaces.concurrent.OrderedBlockingDeque;
import com.briridor.virtuososdk.utility.CommonUtil;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import app.storage.EventStore;
import app.clock.Logger;
import app.download.model.DownloadableAsset;
import app.net.tls.TlsSocketFactory;

/**
 * The thread calls back into this engine through checkPermissions, changeState, isSecondaryRunning
 * and reset, and reads currentNetwork and lastUpdateTime. Those two fields drive the
 * resume-or-reset choice for network failures.
 */
public final class DownloadEngine implements com.briridor.virtuososdk.internal.interfaces.download.DownloadController, EngineCallback, RejectedExecutionHandler {

    private Bundle extras = new Bundle();
    /**
     * Atomic references let the current and next worker thread be read or swapped from different
     * threads without holding a lock.
     */
    private final AtomicReference<DownloadThread> activeThread = new AtomicReference<>(null);
    private final AtomicReference<DownloadThread> pendingThread = new AtomicReference<>(null);
    private boolean paused = false;
    private TlsSocketFactory keyStore = null;
    private final List<Message> pendingMessages = new ArrayList<>();
    private final Object messageLock = new Object();

    List<DownloadKey> pendingDependencies = new ArrayList<>();

    private Bundle lastBundle = null;
    /**
     * Time of the last update in milliseconds, compared with System.currentTimeMillis(). On a
     * network failure with a connected network, a value under 30 000 ms old makes the thread
     * request an internal resume rather than a wifi reset.
     */
    private long lastUpdateTime = 0;
    /**
     * A HandlerThread has to be started before its Looper can back a Handler such as
     * messageHandler.
     */
    private android.os.HandlerThread messageThread = new android.os.HandlerThread("DownloaderMessages");
    private android.os.Handler messageHandler;
    private com.briridor.virtuososdk.internal.interfaces.download.DownloadSettings networkListener;
    /**
     * When this is non-null and reports no connection while the system reports a connected
     * network, a network-failure completion asks for a resume, provided checkPermissions returns
     * 0.
     */
    private com.briridor.virtuososdk.diagnostics.ConnectivityMonitor.NetworkStatus currentNetwork;
    private EventStore settings2;
    CnCThreadPoolExecutor taskScheduler;
    OrderedBlockingDeque<com.briridor.virtuososdk.internal.interfaces.concurrent.PriorityTask> queue;
    CnCReentrantLock queueLock;
    ExecutorService executor;
    private CnCReentrantLock lock;
    private Condition condition;
    TaskListener callbackHandler;

    private static class DownloadHolder {
        public DownloadThread thread;
        public DownloadEngine downloader;
    }

    /**
     * A class to keep track of transferred bytes
     */
    private static class ByteCounter {
        /**
         * Only addBytes is synchronized, so concurrent adds to bytes are not lost; count and
         * active are plain fields without that guard.
         */
        long bytes = 0;
        int count = 0;
        boolean active = false;

        public synchronized void addBytes(final long byteCount) {
            this.bytes += byteCount;
        }
    }

    /**
     * Checks to see if we have pending dependencies in order for a given asset to complete.
     */
    static class DependencyChecker implements com.briridor.virtuososdk.internal.interfaces.concurrent.CnCReentrantLock.ReadyCheck<DownloadKey> {

        /**
         * The list is stored by reference, so keys added to or removed from it after construction
         * change what isReady reports.
         */
        private List<DownloadKey> dependencies;

        public DependencyChecker(final List<DownloadKey> dependencies){
            this.dependencies = dependencies;
        }

        @Override
        public boolean isReady(DownloadKey x) {
            boolean retVal = true;
            if(x.isPending()){
                for(DownloadKey key : dependencies){
                    if(x.conflictsWith(key)){
                        retVal = false;
                        Logger.verbose("Dependancy : " + key + " not yet complete for " + x);
                        break;
                    }
                }
                if(retVal)
                    Logger.verbose("Dependancies for " + x + "completed ");
            }
            return retVal;
        }
    }

    /**
     * Per-download state shared by the worker. The thread reads paused to skip completion
     * handling, uses asset to query and look up queue entries, and uses context for system
     * services and memory stats.
     */
    protected static final class DownloadContext {
        Context context;
        String tag;
        IAssetManager asset;
        IPrepareURLObserver prepareUrlObserver;
        com.briridor.virtuososdk.internal.interfaces.download.SessionListener sessionListener;
        TransferStats stats;
        long startTime;
        boolean paused = false;
        int errorCount = 0;
        double expectedSize = 0.0;
        double currentSize = 0.0;
        double lastReportedSize = 0.0;
        double downloadRate = 0.0;
        double averageRate = 0.0;
        double peakRate = 0.0;
        int completedSegments = 0;
        long lastProgressTime = 0L;
        /**
         * Atomic, so a stop request set on one thread is seen by the download thread without
         * taking lock.
         */
        AtomicBoolean stopRequested = new AtomicBoolean(false);
        final ReentrantLock lock = new ReentrantLock();
        /**
         * The condition is bound to lock, so any await or signal on it must be made while holding
         * that lock.
         */
        final Condition condition = lock.newCondition();
        IntervalTimer progressTimer = new IntervalTimer();
        IntervalTimer reportTimer = new IntervalTimer();
        IntervalTimer timeoutTimer = new IntervalTimer(15000L);
    }

    public static final class BlockReason {
        /**
         * Maps a block reason to its name: 0 to 9 each have one name, and any other value gives
         * INVALID_BLOCK. For example, 3 gives DOWNLOAD_BLOCKED_HEADROOM.
         */
        static String describe(int reason) {
            switch (reason) {
                case 0:
                    return "DOWNLOAD_ALLOWED";
                case 1:
                    return "DOWNLOAD_BLOCKED_CELL";
                case 2:
                    return "DOWNLOAD_BLOCKED_BATTERY";
                case 3:
                    return "DOWNLOAD_BLOCKED_HEADROOM";
                case 4:
                    return "DOWNLOAD_BLOCKED_STORAGE";
                case 5:
                    return "DOWNLOAD_BLOCKED_PAUSED";
                case 6:
                    return "DOWNLOAD_BLOCKED_AUTHENTICATION";
                case 7:
                    return "DOWNLOAD_BLOCKED_WIFI";
                case 8:
                    return "DOWNLOAD_BLOCKED_MAX_ASSETS_REACHED";
                case 9:
                    return "DOWNLOAD_BLOCKED_ASSET_EXPIRED";
                default:
                    return "INVALID_BLOCK";
            }
        }
    }

    /**
     * Worker thread for a single download; handles its completion and kill codes.
     */
    static class DownloadThread extends Thread {

        /**
         * Context of the download this thread runs. Its paused flag and the asset queue it holds
         * decide how a completion code is handled.
         */
        private final DownloadContext params;
        private final EngineCallback callback;
        private final com.briridor.virtuososdk.internal.interfaces.download.SessionListener listener;
        private final DownloadProfile flags;
        private SettingsRegistry fileStore;
        private EventStore eventBus;
        private DownloadableAsset asset;
        private MemoryStats assetFile;
        private AtomicBoolean cancelRequested;
        private AtomicInteger retryCount = new AtomicInteger();
        private AtomicBoolean aborted = new AtomicBoolean(false);
        private boolean completed = false;
        /**
         * Codes queued for replay after completion. handleKillCodes walks them in order and clears
         * the list when done.
         */
        private List<Integer> killCodes = new ArrayList<>();
        private final Object killCodesLock = new Object();
        private String fileExtension;
        private boolean finished = false;
        volatile boolean cancelled = false;
        private DownloadEngine manager;
        private boolean awaitDisabled;
        private CountDownLatch latch;
        private String errorMessage;

        /**
         * Does nothing while the context is paused or for code 517. Otherwise it sets completed,
         * then picks an action per code: status records, throttling, segment-count updates and a
         * callback or listener call. File types 1 and 9 are cast to IEngVFile and every other type
         * to IEngVSegmentedFile, so an asset of another type that is not segmented fails the cast.
         */
        private void handleFileCompletion(int submittedReason, final DownloadableAsset fileBeingDownloaded) {
            int reason = submittedReason;
            // re-check the asset's state before accepting these codes
            if (reason == 25 || reason == 8 || reason == 7) {
                int state = params.asset.getQueue2().getAssetState(fileBeingDownloaded.getId());

                // A queue state of 0 keeps the code. State 3 turns it into 17 and any other state
                // into 16. For example, a network failure 7 on an asset in state 3 is handled as
                // 17 and marked done with segment count 11, not retried.
                if (state != 0) {
                    if (state == 3) {
                        reason = 17;
                    }
                    else {
                        reason = 16;
                    }
                }
            }
            if (Logger.isLoggable(4)) {
                Logger.info("c[ " + params.tag + "] HandleFileCompletion (HLS): url -> " + fileBeingDownloaded.getTitle() + " uuid -> " + fileBeingDownloaded.getKey() + " Reason -> " + reason + " [" + CommonUtil.CompletionReason.describeCompletionReason(reason) + "]");
            }

            assetFile.refresh(params.context);
            if (Logger.isLoggable(4)) {
                Logger.info("HandleFileCompletion Memory on " + fileBeingDownloaded.getKey() + "  " +
                        assetFile.toString());
            }

            // The completed flag stays false when the download was paused or ended with 517,
            // because the whole switch is skipped then.
            if (!params.paused && 517 != reason) {
                completed = true;
                // plain and prefetch files are handled as single files, everything else as segmented
                boolean isFile = fileBeingDownloaded.getType() == 1 || fileBeingDownloaded.getType() == 9;
                IEngVFile urlObjectFile = isFile ? (IEngVFile) fileBeingDownloaded : null;
                IEngVSegmentedFile urlObjectSeg = isFile ? null : (IEngVSegmentedFile) fileBeingDownloaded;

                switch (reason) {
                    case 0:
                    case 13:
                    case 17: {
                        // finished, or cannot be retried: mark the asset as done
                        if (reason == 13) {
                            Logger.warn("Expired File should not have appeared in the downloader - marking as complete");
                        }
                        if (isFile) {
                            // len counts the dot and everything after it. For "video.mp4", pos is
                            // 5 and len is 4, so the path is kept. For "video", pos is -1 and len
                            // is 6. For "clip.", len is 1. In those two cases the final path is
                            // set from fileExtension, but only if no local path is set.
                            int pos = urlObjectFile.getFilePath2().lastIndexOf(".");
                            int len = urlObjectFile.getFilePath2().length() - pos;
                            if (len > 5 || len < 2) {
                                // leave an explicitly set local path alone
                                if (TextUtils.isEmpty(urlObjectFile.getLocalPath2())) {
                                    if (!TextUtils.isEmpty(fileExtension)) {
                                        // set the extension
                                        urlObjectFile.setFinalPath(fileExtension);
                                    }
                                }
                            }
                        }
                        fileBeingDownloaded.setPaused(false);
                        // A clean finish (0) stores 10. The expired and not-retryable codes 13 and
                        // 17 store 11.
                        fileBeingDownloaded.setSegmentCount((reason == 0) ? 10 : 11);

                        if (!isFile) {
                            // Moving the index to the total segment count leaves no segment still
                            // to fetch.
                            urlObjectSeg.setSegmentIndex(urlObjectSeg.getTotalSegments());
                        }

                        // Progress is reported only for a clean finish. All three codes then send
                        // update 3 and call onPaused.
                        if (reason == 0) {
                            reportProgress(reason);
                        }
                        sendUpdate(3, fileBeingDownloaded);
                        callback.onPaused();
                        break;
                    }
                    case 1:
                    case 4:
                    case 5:
                    case 14:
                    case 25:
                    case 26: {
                        // Blocking codes record a status, throttle with 1 and report status 4 with
                        // the code and asset in the bundle.
                        notifyStatus(reason);
                        applyThrottle(1);
                        Bundle bundle = new Bundle();
                        bundle.putInt("failure_reason", reason);
                        bundle.putParcelable("virtuoso_file", fileBeingDownloaded);
                        callback.onStatusUpdate(4, bundle);
                        break;
                    }
                    case 2: {
                        // authentication failure
                        markDownloading();
                        Bundle bundle = new Bundle();
                        bundle.putInt("failure_reason", reason);
                        bundle.putParcelable("virtuoso_file", fileBeingDownloaded);
                        callback.onStatusUpdate(2, bundle);
                        break;
                    }
                    case 3: {
                        notifyStatus(reason);
                        applyThrottle(1);
                        Bundle bundle = new Bundle();
                        bundle.putInt("failure_reason", reason);
                        bundle.putParcelable("virtuoso_file", fileBeingDownloaded);
                        callback.onStatusUpdate(4, bundle);
                        // The cancelled flag is used once. It is reset here, and onError is raised
                        // only when checkPermissions returns 0.
                        if (cancelled) {
                            cancelled = false;
                            if (manager.checkPermissions() == 0) {
                                callback.onError();
                            }
                        }
                        break;
                    }
                    case 6:
                    case 8:
                    case 9:
                    case 10:
                    case 27:
                    case 518: {
                        notifyStatus(reason);
                        // Code 518 is reported to the callback as 7, while notifyStatus and
                        // mapStatusCode still receive 518 itself.
                        int reportedReason = reason != 518 ? reason : 7;
                        fileBeingDownloaded.setSegmentCount(mapStatusCode(reason, false));
                        Bundle bundle = new Bundle();
                        bundle.putInt("failure_reason", reportedReason);
                        bundle.putParcelable("virtuoso_file", fileBeingDownloaded);
                        callback.onItemBundle(bundle);
                        break;
                    }
                    case 7:
                    case 12: {
                        // network failure: decide whether an internal resume is worth trying
                        fileBeingDownloaded.setSegmentCount(mapStatusCode(reason, false));
                        Bundle bundle = new Bundle();
                        bundle.putInt("failure_reason", reason);
                        bundle.putParcelable("virtuoso_file", fileBeingDownloaded);
                        callback.onStatusUpdate(4, bundle);
                        // "connectivity" is the value of Context.CONNECTIVITY_SERVICE, so this
                        // reads the system's active network.
                        NetworkInfo activeNetworkInfo = ((ConnectivityManager) params.context.getSystemService("connectivity"))
                                .getActiveNetworkInfo();
                        if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                            // The system reports a connection while the engine's last known
                            // network does not. A resume is requested if checkPermissions returns
                            // 0, and the case ends here either way.
                            if (manager.currentNetwork != null && !manager.currentNetwork.isConnected()) {
                                if (activeNetworkInfo.isConnected() && manager.checkPermissions() == 0) {
                                    if (Logger.isLoggable(3)) {
                                        Logger.debug("Completion with network block and available network - trying internal resume");
                                    }
                                    callback.onResumeRequested();
                                }
                                break;
                            }
                            // Within this branch the active network is connected, so the outcome
                            // rests on the 30 000 ms window. For example, a last update 12 000 ms
                            // ago requests a resume, while one 45 000 ms ago requests a wifi reset
                            // and records the status.
                            if ((!activeNetworkInfo.isConnected() && !activeNetworkInfo.isAvailable())
                                    || System.currentTimeMillis() - manager.lastUpdateTime <= 30000L) {
                                if (Logger.isLoggable(3)) {
                                    Logger.debug("Completion with network block and working network - trying internal resume");
                                }
                                callback.onResumeRequested();
                                break;
                            }
                            if (Logger.isLoggable(3)) {
                                Logger.debug("Long term network availability issue - requesting wifi reset on eng file");
                            }
                            com.briridor.virtuososdk.diagnostics.WifiMonitor.requestReset();
                            notifyStatus(reason);
                            break;
                        }
                        // With no active or connected network, only the status is recorded,
                        // leaving a later event to restart the download.
                        if (Logger.isLoggable(3)) {
                            Logger.debug("Completion with network block and unavailable network - no action taken");
                        }
                        notifyStatus(reason);
                        break;
                    }
                    case 15:
                    case 514:
                    case 519: {
                        int attempts = fileBeingDownloaded.getDownloadAttempts();
                        // Throttling is applied only when the asset's attempt count is -1 or 2.
                        if (attempts == -1 || attempts == 2) {
                            applyThrottle(1);
                        }
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("virtuoso_file", fileBeingDownloaded);
                        // The listener receives this bundle before failure_reason is added. The
                        // same object then goes to onStatusUpdate(1) with code 519 reported as 15.
                        listener.onResumed(manager, bundle, true);
                        bundle.putInt("failure_reason", reason == 519 ? 15 : reason);
                        callback.onStatusUpdate(1, bundle);
                        break;
                    }
                    case 16:
                    case 515: {
                        notifyStatus(reason);

                        Bundle bundle = new Bundle();
                        bundle.putParcelable("virtuoso_file", fileBeingDownloaded);
                        // Code 515 is reported as 16 and flagged with
                        // INTERNAL_FILE_REMOVED_REMOTE, so receivers can tell a remote removal
                        // from a plain one.
                        bundle.putInt("failure_reason", reason == 515 ? 16 : reason);
                        if (reason == 515) {
                            bundle.putBoolean("INTERNAL_FILE_REMOVED_REMOTE", true);
                        }
                        listener.onAction(manager, 16, bundle);
                        callback.onStatusUpdate(1, bundle);
                        break;
                    }
                    case 18: {
                        notifyStatus(reason);
                        applyThrottle(1);
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("virtuoso_file", fileBeingDownloaded);
                        // Code 18 notifies the listener with the asset before the failure reason
                        // is added, and reports status 6 rather than 4.
                        listener.onResumed(manager, bundle, true);
                        bundle.putInt("failure_reason", reason);
                        callback.onStatusUpdate(6, bundle);
                        break;
                    }
                    case 19:
                    case 20: {
                        notifyStatus(reason);
                        // Codes 19 and 20 report status 4 through onStatusUpdate, while 21, 23 and
                        // 24 below go through onItemBundle.
                        fileBeingDownloaded.setSegmentCount(mapStatusCode(reason, false));
                        Bundle bundle = new Bundle();
                        bundle.putInt("failure_reason", reason);
                        bundle.putParcelable("virtuoso_file", fileBeingDownloaded);
                        callback.onStatusUpdate(4, bundle);
                        break;
                    }
                    case 21:
                    case 23:
                    case 24: {
                        notifyStatus(reason);
                        fileBeingDownloaded.setSegmentCount(mapStatusCode(reason, false));
                        Bundle bundle = new Bundle();
                        bundle.putInt("failure_reason", reason);
                        bundle.putParcelable("virtuoso_file", fileBeingDownloaded);
                        callback.onItemBundle(bundle);
                        break;
                    }
                    case 22: {
                        applyThrottle(1);
                        Bundle bundle = new Bundle();
                        bundle.putInt("failure_reason", reason);
                        bundle.putParcelable("virtuoso_file", fileBeingDownloaded);
                        callback.onStatusUpdate(4, bundle);
                        callback.onError();
                        break;
                    }
                    // Code 520 has no case in notifyStatus, so the recorded status text is empty.
                    // The segment count and the bundle use code 23.
                    case 520: {
                        // reported as code 23
                        notifyStatus(reason);
                        applyThrottle(1);
                        fileBeingDownloaded.setSegmentCount(mapStatusCode(23, false));
                        Bundle bundle = new Bundle();
                        bundle.putInt("failure_reason", 23);
                        bundle.putParcelable("virtuoso_file", fileBeingDownloaded);
                        callback.onItemBundle(bundle);
                        break;
                    }
                    // Codes with no case here, such as 11, 512 or 513, leave completed set but
                    // send no callback.
                    default:
                        break;
                }
            }
        }

        /**
         * Skipped while paused or for 517, like completion handling. If the head of killCodes
         * equals this completion's code, it is removed unless it is the only entry and both are 0.
         * The remaining codes are then acted on in order and the list is cleared.
         */
        private void handleKillCodes(final int submittedReason, final DownloadEngine downloadEngine) {
            if (Logger.isLoggable(3)) {
                Logger.debug("c[ " + params.tag + "] ++ handleKillCodes");
            }
            if (!params.paused && 517 != submittedReason) {

                int reason = submittedReason;
                if (Logger.isLoggable(4)) {
                    Logger.info("c[ " + params.tag + "] handleKillCodes:  size -> " + killCodes.size());
                }
                boolean alreadyHandled = false;
                // Integer entries are unboxed for these comparisons. For example, with [16, 2] and
                // reason 16, 16 is dropped and only 2 changes state. With [0] and reason 0 the
                // entry is kept, so the success path below still runs.
                if ((!killCodes.isEmpty()) && (killCodes.get(0) == reason)) {
                    alreadyHandled = (killCodes.size() == 1 && reason == 0 && killCodes.get(0) == 0);
                    // drop the code matching this completion unless it is the lone success code
                    if (!alreadyHandled)
                    {
                        killCodes.remove(0);
                    }
                }

                for (int i : killCodes) {
                    if (Logger.isLoggable(4)) {
                        Logger.info("c[ " + params.tag + "] handlecode:  " + i);
                    }
                    switch (i) {
                        case 2:
                            if (Logger.isLoggable(4)) {
                                Logger.info("c[ " + params.tag + "] setting paused state");
                            }
                            // Kill code 2 moves the engine to state 2, and code 18 moves it to
                            // state 6.
                            downloadEngine.changeState(2);
                            break;
                        case 18:
                            if (Logger.isLoggable(4)) {
                                Logger.info("c[ " + params.tag + "] setting paused state");
                            }
                            downloadEngine.changeState(6);
                            break;
                        case 0:
                            // successful download
                            if (downloadEngine.isSecondaryRunning()) {
                                downloadEngine.reset();
                                if (Logger.isLoggable(4)) {
                                    Logger.info("c[ " + params.tag + "] requesting resume");
                                }
                            } else if (Logger.isLoggable(4)) {
                                Logger.info("c[ " + params.tag + "] kill code on complete, do nothing");
                            }
                            break;
                        case 16:
                        case 17:
                        case 515: {
                            Bundle bundle = null;
                            // Removal is reported only while the asset queue still returns an
                            // entry for this asset's id. A missing entry is just logged.
                            if (null != params.asset.get(asset.getId())) {
                                if (Logger.isLoggable(4)) {
                                    Logger.info("c[ " + params.tag  + "] download thread completed remove requested");
                                }
                                bundle = new Bundle();
                                // For 17 the asset is first marked not paused with segment count
                                // 11, and the listener is told through a separate bundle before
                                // the remove action.
                                if (i == 17) {
                                    asset.setPaused(false);
                                    asset.setSegmentCount(11);
                                    Bundle b = new Bundle();
                                    b.putParcelable("virtuoso_file", asset);
                                    listener.onResumed(downloadEngine, b, true);
                                }

                                bundle.putParcelable("virtuoso_file", asset);
                                // As in completion handling, 515 is reported as 16 with the
                                // INTERNAL_FILE_REMOVED_REMOTE flag.
                                bundle.putInt("failure_reason", i == 515 ? 16 : i);
                                if (i == 515) {
                                    bundle.putBoolean("INTERNAL_FILE_REMOVED_REMOTE", true);
                                }
                                listener.onAction(downloadEngine, 16, bundle);

                            } else {
                                if (Logger.isLoggable(4)) {
                                    Logger.info("c[ " + params.tag + "] download thread completed remove requested - file not found");
                                }
                            }
                            break;
                        }
                        case 15:
                        case 519:
                            if (Logger.isLoggable(4)) {
                                Logger.info("c[ " + params.tag + "] do nothing");
                            }
                            break;
                        default:
                            // An unknown code throws before clear runs, so killCodes keeps its
                            // contents after the exception.
                            throw new IllegalArgumentException("Invalid kill code " + i);
                    }
                }
                if (Logger.isLoggable(3)) {
                    Logger.debug("c[ " + params.tag + "] handleKillCodes clear");
                }
                killCodes.clear();
            }
        }

        /**
         * Records only when awaitDisabled is true. The long code is narrowed to int for the
         * switch, and its text goes to recordCompletion with the asset's path, key, quality and
         * downloaded flag. Codes without a case, such as 11, 20, 21, 22, 24 or 520, record an
         * empty status.
         */
        private void notifyStatus(long reason) {
            if(awaitDisabled)
            {
                String status;
                switch ((int) reason)
                {
                    case 0:
                        status = "Download Complete: Downloader(" +  Long.toString(reason) + ")";
                        break;
                    case 1:
                        status = "Blocked Cell: Downloader(" +  Long.toString(reason) + ")";
                        break;
                    case 2:
                        status = "Blocked On Paused Engine: Downloader(" +  Long.toString(reason) + ")";
                        break;
                    case 3:
                        status = "Blocked Battery: Downloader(" +  Long.toString(reason) + ")";
                        break;
                    case 4:
                        status = "Blocked On Headroom: Downloader(" +  Long.toString(reason) + ")";
                        break;
                    case 5:
                        status = "Blocked On Storage: Downloader(" +  Long.toString(reason) + ")";
                        break;
                    case 6:
                        status = "HTTP Error: Downloader(" +  Long.toString(reason) + ")";
                        break;
                    case 7:
                        status = "Network Error: Downloader(" +  Long.toString(reason) + ")";
                        break;
                    case 8:
                        status = "Error On File: Downloader(" +  Long.toString(reason) + ")";
                        break;
                    case 9:
                        // Code 9 uses errorMessage when it is non-empty, and otherwise a message
                        // built by invalidMimeMessage with "Unknown" values and an empty list.
                        status = errorMessage.isEmpty() ? invalidMimeMessage("Unknown", "Unknown", new ArrayList<String>()) : errorMessage;
                        break;
                    case 10:
                        status = "Invalid Size: Downloader(" +  Long.toString(reason) + ")";
                        break;
                    case 12:
                        status = "Blocked Max Errors: Downloader(" +  Long.toString(reason) + ")";
                        break;
                    case 13:
                        status = "Asset Expired: Downloader(" +  Long.toString(reason) + ")";
                        break;
                    case 14:
                        status = "Blocked Unknown: Downloader(" +  Long.toString(reason) + ")";
                        break;
                    case 15:
                        status = "Asset Priority Change: Downloader(" +  Long.toString(reason) + ")";
                        break;
                    case 16:
                        status = "Asset Removed: Downloader(" +  Long.toString(reason) + ")";
                        break;
                    case 17:
                        status = "Asset Expired: Downloader(" +  Long.toString(reason) + ")";
                        break;
                    case 18:
                        status = "Blocked Authentication: Downloader(" +  Long.toString(reason) + ")";
                        break;
                    case 19:
                        status = "Blocked On Max Downloads: Downloader(" +  Long.toString(reason) + ")";
                        break;
                    case 23:
                        status = "Blocked on External: Downloader(" +  Long.toString(reason) + ")";
                        break;
                    case 512:
                        status = "Start Code: Downloader(" +  Long.toString(reason) + ")";
                        break;
                    case 513:
                        status = "HTTP Retry: Downloader(" +  Long.toString(reason) + ")";
                        break;
                    case 514:
                        status = "Asset Sanity Check Failure: Downloader(" +  Long.toString(reason) + ")";
                        break;
                    case 515:
                        status = "Asset Removed Completely: Downloader(" +  Long.toString(reason) + ")";
                        break;
                    default:
                        status = "";
                        break;
                }
                eventBus.recordCompletion(asset.getFilePath(), asset.getKey(),
                status, (long) asset.getQuality(), asset.isDownloaded());
            }

        }
    }

}
