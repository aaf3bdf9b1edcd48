package com.briridor.virtuososdk.download;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import app.clock.Logger;
import app.clock.NetworkConfig;
import app.download.model.DownloadableAsset;
import app.download.model.SegmentRecord;
import app.media.MediaStorage;
import app.drm.DrmStatus;
import app.net.tls.TlsSocketFactory;
import app.storage.EventStore;
import com.briridor.common.comms.internal.ServerResponse;
import com.briridor.virtuososdk.backplane.BackplaneAssetSync;
import com.briridor.virtuososdk.backplane.ScheduledRequestWorker;
import com.briridor.virtuososdk.backplane.data.AssetPermissionResponse;
import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IAssetPermission;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.client.IPrepareURLObserver;
import com.briridor.virtuososdk.client.ISegment;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.database.impl.provider.DendColumns;
import com.briridor.virtuososdk.database.impl.provider.FileSegmentTypes;
import com.briridor.virtuososdk.diagnostics.ConnectivityMonitor;
import com.briridor.virtuososdk.diagnostics.MemoryDiagnostics;
import com.briridor.virtuososdk.diagnostics.MemoryStats;
import com.briridor.virtuososdk.diagnostics.NetworkDiagnostics;
import com.briridor.virtuososdk.diagnostics.StatusSource;
import com.briridor.virtuososdk.drm.DrmRefreshWorker;
import com.briridor.virtuososdk.exceptions.UnhandledDownloadException;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox;
import com.briridor.virtuososdk.internal.interfaces.EngServerSettings;
import com.briridor.virtuososdk.internal.interfaces.EngSettings;
import com.briridor.virtuososdk.internal.interfaces.EngineAssetManager;
import com.briridor.virtuososdk.internal.interfaces.IEngVFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.SegmentCursor;
import com.briridor.virtuososdk.internal.interfaces.SettingsRegistry;
import com.briridor.virtuososdk.internal.interfaces.concurrent.BaseTask;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCReentrantLock;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCThreadPoolExecutor;
import com.briridor.virtuososdk.internal.interfaces.concurrent.Named;
import com.briridor.virtuososdk.internal.interfaces.concurrent.NamedThreadFactory;
import com.briridor.virtuososdk.internal.interfaces.concurrent.OrderedBlockingDeque;
import com.briridor.virtuososdk.internal.interfaces.concurrent.PriorityTask;
import com.briridor.virtuososdk.internal.interfaces.concurrent.PriorityThreadPoolExecutor;
import com.briridor.virtuososdk.internal.interfaces.concurrent.Transformer;
import com.briridor.virtuososdk.internal.interfaces.concurrent.ValueTask;
import com.briridor.virtuososdk.internal.interfaces.concurrent.tasks.TrackedTask;
import com.briridor.virtuososdk.internal.interfaces.concurrent.tasks.WrappedTask;
import com.briridor.virtuososdk.internal.interfaces.download.CleanupListener;
import com.briridor.virtuososdk.internal.interfaces.download.DownloadController;
import com.briridor.virtuososdk.internal.interfaces.download.DownloadSettings;
import com.briridor.virtuososdk.internal.interfaces.download.ProgressSource;
import com.briridor.virtuososdk.internal.interfaces.download.SessionListener;
import com.briridor.virtuososdk.internal.interfaces.download.StateListener;
import com.briridor.virtuososdk.manager.PermissionManager;
import com.briridor.virtuososdk.utility.CommonUtil;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.SocketFactory;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSocketFactory;
import sdk.engine.mime.MimeTypes;

/**
 * Drives the download of queued assets on a dedicated download thread and
 * processes the messages sent to the downloader.
 */
public final class DownloadEngine implements DownloadController, EngineCallback, RejectedExecutionHandler
{
    /**
     * Pool that runs SegmentQueue.SegmentTask workers, one segment download per task.
     * initExecutors builds it with the thread count DownloadProfile resolves from the settings,
     * checkRecoverDownloader replaces it, and cleanup shuts it down and sets it to null.
     */
    ExecutorService downloadExecutor;

    /**
     * Update scheduler that runs DownloadMessageTask work from queue, with TaskListener as its
     * execution hooks. submitMessageTask drops a message while this is null, which is the case
     * before the first download thread is built and after cleanup.
     */
    CnCThreadPoolExecutor taskScheduler;

    /**
     * Single-thread pool used only by rejectedExecution to resubmit a rejected message task away
     * from the rejecting caller's thread.
     */
    ExecutorService executor;

    /**
     * Execution hooks of taskScheduler. It shares queueLock, pendingDependencies, activeDownloads,
     * lockHandle and queue with this engine, so the dependency bookkeeping here and in the
     * scheduler works on one set of lists.
     */
    TaskListener callbackHandler;

    /// The engine status object.
    VirtuosoEngineStatus engineStatus = null;

    /**
     * Holds the battery threshold under "battery_threshold", written by release2 and pause.
     * checkPermissions reads -1 while the key is absent and then blocks downloads on battery.
     */
    private Bundle extras = new Bundle();

    /** The background thread currently downloading an asset. */
    private final AtomicReference<DownloadThread> activeThread = new AtomicReference<>(null);

    /**
     * Secondary download thread slot used by restoreState. While it is set, a second restoreState
     * call waits on condition; the call that set it clears it in its finally block.
     */
    private final AtomicReference<DownloadThread> pendingThread = new AtomicReference<>(null);

    /** Time that a downloaded file expires at. */
    long expiryTime = 0;

    /**
     * TLS socket factory shared by download threads; the first DownloadThread constructor creates
     * it from the "root_keystore_dir_path" setting while it is still null and stores it here for
     * later threads.
     */
    private TlsSocketFactory keyStore = null;

    /**
     * Control messages waiting for the message thread, oldest first. processNextMessage reads the
     * head and removes it only after its handler returns true.
     */
    private final List<Message> pendingMessages = new ArrayList<Message>();

    /**
     * Guards pendingMessages, and is also held by onError and onCancelled while they decide
     * between running at once and queueing.
     */
    private final Object messageLock = new Object();

    /**
     * Passed to TaskListener as its retry list: a message task whose key is in it is refused on
     * submit unless the task is marked completed, which also removes the key.
     */
    List<DownloadKey> activeDownloads = new ArrayList<DownloadKey>();

    /// The last status bundle.
    private Bundle lastBundle = null;

    /**
     * Counters of the primary download thread: active is true while a transfer runs, bytes holds
     * what the last attempt added, and count holds consecutive failures (2 adds a 2.5 s delay,
     * MAX_REPETITIVE_NETWORK_ERRORS ends retrying).
     */
    ByteCounter byteCounter = new ByteCounter();

    /**
     * Looper thread for messageHandler; the constructor starts it and cleanup quits it.
     */
    private HandlerThread messageThread = new HandlerThread("DownloaderMessages");

    /**
     * State shared with the primary DownloadThread: context, listener, session tuning, quota
     * counters and throughput meters.
     */
    private DownloadState config;

    /**
     * Source of the allowed cellular and storage quotas, of the bundle describing the next item to
     * download, and of the per-asset segment error limit.
     */
    private DownloadSettings networkListener;

    /**
     * Key-value settings: keystore path, saved init state, feature flags and the two values
     * CredentialCipher derives its key from.
     */
    private SettingsRegistry settings;

    /**
     * Engine settings: concurrency, battery threshold, request headers, thread counts, and the
     * MIME and reset rules the download threads apply.
     */
    private EngSettings authorizer;

    /**
     * Server-side settings: download enablement, authentication state, maximum permitted downloads
     * and the debug flags consulted by the permission checks.
     */
    private EngServerSettings serverSettings;

    private ConnectivityMonitor connectivityMonitor;

    /**
     * Deque behind taskScheduler. purgeDependencies drains matching tasks from it and
     * TaskListener.tryReplace swaps queued tasks in it, both while holding queueLock.
     */
    OrderedBlockingDeque<PriorityTask> queue;

    /**
     * Condition on queueLock whose predicate is a DependencyChecker over pendingDependencies;
     * acceptExecute waits on it with a task's key, and finished tasks and purgeDependencies signal
     * it.
     */
    CnCReentrantLock.PredicateCondition lockHandle;

    /**
     * Serialises restoreState calls; condition is awaited while pendingThread is occupied and
     * signalled when it is cleared.
     */
    private CnCReentrantLock lock;

    private Condition condition;

    /**
     * Limit on repeated network errors used when deciding whether a completed download
     * is overridden.
     */
    public static Integer MAX_REPETITIVE_NETWORK_ERRORS = 3;

    /**
     * Byte range requested to detect the size of a segment.
     */
    private static final String PREFETCH_BYTE_RANGE = "bytes=0-1";

    /**
     * Engine-level pause flag: set by doPause and by restoring a saved state 2, cleared by reset,
     * by a resume that clears the pause and by an auth-failure shutdown. While set,
     * checkPermissions returns DOWNLOAD_BLOCKED_PAUSED and a regained network is ignored.
     */
    private boolean paused = false;

    /**
     * Keys of message tasks accepted by TaskListener and of running segment tasks (priority 15),
     * guarded by queueLock; DependencyChecker tests waiting tasks against this list.
     */
    List<DownloadKey> pendingDependencies = new ArrayList();

	/**
	 * Stop request of the primary thread. The periodic permission check in MessageHandler, or
	 * recheckConditions, sets active with attempts holding the deny reason and retries 1; the
	 * download loops poll it and return mapKillCode(attempts, retries).
	 */
	DownloadFlags downloadFlags = new DownloadFlags();

	// time of the last connectivity change
	private long lastUpdateTime = 0L;

	/**
	 * Handler message type that runs checkRecoverDownloader; sendDelayedRestart posts it with a
	 * DownloadHolder.
	 */
	private static final int MSG_SLOT_AVAILABLE = 3;

	/**
	 * SegmentWork type 8, named RESCHEDULE by messageTypeName, used by queueSegmentMessage so a
	 * segment's size or state change is saved through doReschedule.
	 */
	private static final int MSG_SEGMENT_START = 8;

    /**
     * MessageHandler on messageThread: what 1 runs processNextMessage, what 2 runs the periodic
     * permission check and what 3 runs recovery.
     */
    private Handler messageHandler;

    /**
     * Event store passed to download threads for progress, error and completion records, and
     * queried by sendLicenseFailure.
     */
    private EventStore settings2;

    /**
     * Lock for the dependency bookkeeping shared with TaskListener and the segment workers;
     * LockedTaskRunnable also holds it while resubmitting.
     */
    CnCReentrantLock queueLock;

 	/**
 	 * Last network status recorded by onConnectivityChange; checkPermissions treats type 0 as
 	 * cellular and blocks for lack of network while this is null or not available.
 	 */
 	private ConnectivityMonitor.NetworkStatus currentNetwork;

 	/**
 	 * Battery source: getStatus gives the level, negative when unknown, and isActive tells whether
 	 * the device is charging, as checkPermissions reads them.
 	 */
 	private StatusSource batteryStatus;

    /**
     * Throughput estimate fed by addBytes: it sums bytes and the time between successive calls,
     * and getRate turns the sums into megabits per second. With a window, the sums restart once
     * the elapsed time reaches it.
     */
    static class ThroughputMeter implements ProgressSource
    {
        private long lastTime = 0;
        private long elapsedMillis = 0;
        private double bytes = 0;
        /**
         * Long.MAX_VALUE, the default, means the sums are never restarted.
         */
        private long windowMillis = Long.MAX_VALUE;

        ThroughputMeter(long windowInMillisec)
        {
            windowMillis = windowInMillisec;
        }

        ThroughputMeter()
        {
        }

        @Override
        public double getRate()
        {
            // Elapsed time is truncated to whole seconds, so under one second the rate is 0.
            // Example: 2,621,440 bytes over 4,500 ms gives 4 s and (2,621,440 / 131,072) / 4 = 5.
            long elapsedInSeconds = (long)elapsedMillis / 1000;
            if (elapsedInSeconds > 0 )
            {
                // megabits per second
                return (bytes / 131072) / elapsedInSeconds;
            }
            else
            {
                return 0;
            }
        }

        /**
         * Clears the sums but not lastTime, so without a following markStart the next addBytes
         * also counts the time since the previous call.
         */
        public void reset()
        {
            elapsedMillis = 0;
            bytes = 0;
        }

        /**
         * Adds the time since the previous call and the new bytes. The call that finds the elapsed
         * time at or past the window clears both sums instead and drops its own bytes; with a
         * 15,000 ms window, the first call after 15 s starts a new window.
         */
        public synchronized void addBytes(long byteCount)
        {
            long currTime = new Date().getTime();
            // if elapsed time exceeds window reset counters
            if (elapsedMillis >= windowMillis)
            {
                bytes = 0;
                elapsedMillis = 0;
            }
            else
            {
                // add elapsed time to total
                elapsedMillis += (currTime - lastTime);
                bytes += byteCount;
            }

            // Record time
            lastTime = currTime;
        }

        /**
         * Sets the reference time from which the next addBytes measures its interval; doDownload
         * calls it when a primary download starts.
         */
        public void markStart()
        {
            lastTime = new Date().getTime();
        }
    }

    /**
     * Payload of the delayed recovery message: the engine to recover and the thread that was
     * stopped.
     */
    private static class DownloadHolder
    {
        public DownloadEngine downloader;
        public DownloadThread thread;
    }

    /**
     * Stop request shared between a permission check and the download loops, which poll isStopped;
     * each accessor is synchronized and active is volatile.
     */
    public static class DownloadFlags {
        private volatile boolean active = false;

        /**
         * Deny reason from checkPermissions, passed as the reason to mapKillCode.
         */
        int attempts = 0;

        /**
         * Sub code passed to mapKillCode; the permission checks set it to 1.
         */
        int retries = 0;

        /**
         * Reset all locally stored values
         */
        synchronized void reset()
        {
            active = false;
            attempts = 0;
            retries = 0;
        }

        /**
         * Change active state
         * @param state new state
         */
        public synchronized void setActive(boolean state)
        {
            active = state;
        }

        public synchronized boolean isActive()
        {
            return active;
        }

        /**
         * Synchronized method for checking active status.
         *
         * @return Returns the downloadFlag
         */
        public synchronized boolean isStopped()
        {
            // Returns the same flag as isActive.
            return active;
        }
    }

	// lets a download through only when none of the downloads it depends on is still active
	static class DependencyChecker implements CnCReentrantLock.Predicate<DownloadKey> {
		private List<DownloadKey> downloads;

		public DependencyChecker(List<DownloadKey> downloads) {
			this.downloads = downloads;
		}

		@Override
		public boolean test(DownloadKey key) {
			// Keys with priority -1, 0, 7 or 10 pass at once. Example: a key (42, 9) waits while
			// (42, 8) is in the list, and a key (42, 20) waits while any key of priority 7, 8, 9,
			// 10 or 30 is present, whatever its id.
			if (key.isPending()) {
				for (DownloadKey other : downloads) {
					if (key.conflictsWith(other)) {
						Logger.log("Dependancy : " + other + " not yet complete for " + key);
						return false;
					}
				}
				Logger.log("Dependancies for " + key + "completed ");
			}
			return true;
		}
	}

    /**
     * Container class used to hold the state and variables used by an individual engine
     * and its threads
     */
    protected static final class DownloadState
    {
        /**
         * Android context
         */
        Context context;
        /** The client authority, also the tag of log lines. */
        String tag;
        /**
         * Asset store: the state manager, queues and asset repository that the engine and threads
         * consult.
         */
        EngineAssetManager storage;
        /**
         * When set, prepareUrl passes each segment URL through it before the request.
         */
        IPrepareURLObserver urlObserver;
        /**
         * Receives engine and item updates; cleanup sets it to null, after which changeStatus
         * stops reporting.
         */
        SessionListener listener;
        /**
         * Session tuning created lazily from the concurrency setting; restoreState shares it with
         * secondary threads.
         */
        DownloadSession config;
        /**
         * Holds a System.nanoTime reading. It, the storage fields and storageLimit are guarded by
         * lock, and awaitStorageRelease waits on condition.
         */
        long lastUpdate;
        /** Set while a flush is in progress. */
        boolean paused = false;
        /**
         * Segment error limit from getMaxSegmentErrors, set for each primary download; segment
         * tasks and the sanity checker compare failures against it.
         */
        int retryCount = 0;
        /** Allowed storage quota. */
        double allowedStorage = 0;
        /** Allowed cellular quota. */
        double allowedCell = 0;
        /**
         * Bytes written during this download, counted against allowedStorage; reserveStorage
         * lowers it when the quota is refreshed.
         */
        double currentStorage = 0;
        /** Storage reserved but not yet written. */
        double storageLimit = 0;
        /**
         * Cellular bytes used during this download, compared with allowedCell by reserveBandwidth.
         */
        double currentCell = 0;
        /**
         * Cellular bytes reserved by reserveBandwidth but not yet read.
         */
        double estimate = 0;
        /**
         * Cellular bytes read but not yet reported by recordCellUsage.
         */
        int priority = 0;
        /**
         * System.nanoTime of the last cellular usage report; it starts at 0, so the first report
         * is sent at once.
         */
        long bytesDownloaded = 0;
        /**
         * Set once awaitStorageRelease has waited, so one download waits at most once;
         * requestDownload clears it.
         */
        AtomicBoolean cancelled = new AtomicBoolean(false);
        final ReentrantLock lock = new ReentrantLock();
        final Condition condition = lock.newCondition();
        /**
         * Short-term meter, reset at each primary download start, whose rate is compared with the
         * best rate seen to detect a throughput drop.
         */
        ThroughputMeter throughputShort = new ThroughputMeter();
        /**
         * Long-term meter with no window, returned by getProgressSource.
         */
        ThroughputMeter throughputLong = new ThroughputMeter();
        // measure throughput over a 15 second window
        ThroughputMeter throughputWindow = new ThroughputMeter(15000L);
    }

 	/**
 	 * Reasons returned by checkPermissions; 0 allows the download. DownloadThread.mapKillCode
 	 * turns them into completion codes, for example 1 (cell) into 1, 4 (storage) into 5 and 6
 	 * (authentication) into 18.
 	 */
 	public static final class DownloadBlockReason {
        public final static int DOWNLOAD_ALLOWED = 0;
 		public final static int DOWNLOAD_BLOCKED_CELL = 1;
 		public final static int DOWNLOAD_BLOCKED_BATTERY = 2;
 		public final static int DOWNLOAD_BLOCKED_HEADROOM = 3;
 		public final static int DOWNLOAD_BLOCKED_STORAGE = 4;
 		public final static int DOWNLOAD_BLOCKED_PAUSED = 5;
 		public final static int DOWNLOAD_BLOCKED_AUTHENTICATION = 6;
 		public final static int DOWNLOAD_BLOCKED_WIFI = 7;
 		public final static int DOWNLOAD_BLOCKED_MAX_ASSETS_REACHED = 8;
 		public final static int DOWNLOAD_BLOCKED_ASSET_EXPIRED = 9;

 		/**
 		 * Returns the constant's name for logging, and INVALID_BLOCK for codes outside 0 to 9.
 		 */
 		static String blockReasonName(int reason) {
 			switch (reason) {
 				 case DownloadBlockReason.DOWNLOAD_ALLOWED:
 					 return "DOWNLOAD_ALLOWED";
 				 case DownloadBlockReason.DOWNLOAD_BLOCKED_CELL:
 					return "DOWNLOAD_BLOCKED_CELL";
			case DownloadBlockReason.DOWNLOAD_BLOCKED_BATTERY:
				return "DOWNLOAD_BLOCKED_BATTERY";
			case DownloadBlockReason.DOWNLOAD_BLOCKED_HEADROOM:
				return "DOWNLOAD_BLOCKED_HEADROOM";
			case DownloadBlockReason.DOWNLOAD_BLOCKED_STORAGE:
				return "DOWNLOAD_BLOCKED_STORAGE";
			case DownloadBlockReason.DOWNLOAD_BLOCKED_PAUSED:
				return "DOWNLOAD_BLOCKED_PAUSED";
			case DownloadBlockReason.DOWNLOAD_BLOCKED_AUTHENTICATION:
				return "DOWNLOAD_BLOCKED_AUTHENTICATION";
			case DownloadBlockReason.DOWNLOAD_BLOCKED_WIFI:
				return "DOWNLOAD_BLOCKED_WIFI";
			case DownloadBlockReason.DOWNLOAD_BLOCKED_MAX_ASSETS_REACHED:
				return "DOWNLOAD_BLOCKED_MAX_ASSETS_REACHED";
			case DownloadBlockReason.DOWNLOAD_BLOCKED_ASSET_EXPIRED:
				return "DOWNLOAD_BLOCKED_ASSET_EXPIRED";
			default:
				return "INVALID_BLOCK";
			}
		}

        /**
         * Same mapping as blockReasonName, written with literal codes.
         */
        static String describe(int reason)
        {
            switch (reason)
            {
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
     * Builds the engine over the service's settings and stores, and starts its message thread.
     * The executors are built by the first download thread (initExecutors).
     */
    public DownloadEngine(Context context, String authority, SessionListener listener, DownloadSettings downloadSettings,
            StatusSource batteryStatus, EngSettings authorizer, EngServerSettings serverSettings, SettingsRegistry settings,
            EventStore eventStore, EngineAssetManager storage)
    {
        config = new DownloadState();
        config.context = context;
        config.tag = authority;
        config.listener = listener;
        config.storage = storage;
        this.networkListener = downloadSettings;
        this.batteryStatus = batteryStatus;
        this.authorizer = authorizer;
        this.serverSettings = serverSettings;
        this.settings = settings;
        this.settings2 = eventStore;
        engineStatus = new VirtuosoEngineStatus();
        queue = new OrderedBlockingDeque<>();
        // Created before lockHandle, which is a condition of this lock.
        queueLock = new CnCReentrantLock();
        // waiters on lockHandle hold a message back until none of its dependencies is pending
        lockHandle = queueLock.condition(new DependencyChecker(pendingDependencies));
        lock = new CnCReentrantLock();
        condition = lock.newCondition();
        // Started before getLooper, which returns null for a HandlerThread that has not started.
        messageThread.start();
        messageHandler = new MessageHandler(messageThread.getLooper());
    }

    /**
     * Queues a REQUEUE message (type 7) for a file whose progress changed; its task calls
     * sendStarted. A thread killed for a removal (16, 17, 515) adds nothing more.
     */
    private void addDownloadMessage(DownloadableAsset asset, DownloadThread dt)
    {
        // the thread has been killed for a removal or shutdown: do not add messages
        if (dt != null && dt.aborted.get() && (dt.killCode == 17 || dt.killCode == 16 || dt.killCode == 515))
        {
            Logger.warn("Skipping message add as thread killed");
            return;
        }
        asyncMessage(new SegmentWork(7, asset, -1, dt, this));
    }

    private void asyncMessage(SegmentWork work)
    {
        asyncMessageWithCallback(work, null);
    }

    /**
     * Counts bytes read over cellular as used and releases the same amount from the reservation.
     * Example: after reserving 4,096 (estimate 4,096) and reading 4,096, currentCell grows by
     * 4,096 and estimate returns to 0.
     */
    private synchronized void incrementDownloaded(int bytes)
    {
        config.currentCell += (double) bytes;
        reduceBudget(bytes);
    }

    /**
     * Wraps a SegmentWork into a message whose what is the work's type and submits it with the
     * optional completion callback; null work is ignored.
     */
    private void asyncMessageWithCallback(SegmentWork work, PriorityThreadPoolExecutor.Callback callback)
    {
        if (work != null)
        {
            // while flushing only message types 20 and 30 are accepted
            if (config.paused)
            {
                int type = work.segmentId;
                if (type != 20 && type != 30)
                {
                    return;
                }
            }
            submitMessageTask(createMessageWithObject(work.segmentId, work), callback);
        }
    }

    /**
     * Runs ten seconds after requestDownload stopped a thread that was still alive. If the engine
     * is idle and that same thread is still registered, both pools are shut down and rebuilt with
     * a fresh queue and TaskListener, and a download is requested again; otherwise nothing
     * changes.
     */
    private void checkRecoverDownloader(DownloadThread hungThread)
    {
        if (Logger.isLoggable(3))
        {
            Logger.debug("+checkRecoverDownloader");
        }
        // Only the idle state (1) triggers recovery.
        if (engineStatus.getState() == 1)
        {
            Thread thread = activeThread.get();
            // Compares thread ids, so a newer thread registered since the stop is left alone.
            if (thread != null && thread.getId() == hungThread.getId())
            {
                Logger.notice("Trying to clean up hanging download thread");
                try
                {
                    AtomicReference<DownloadThread> current = activeThread;
                    current.compareAndSet(current.get(), null);
                    downloadExecutor.shutdownNow();
                    taskScheduler.shutdownNow();
                    thread.interrupt();
                }
                catch (Exception e)
                {
                    Logger.error("checkRecoverDownload: Issue closing down old threadpools", e);
                }
                try
                {
                    DownloadProfile poolSettings = DownloadProfile.getDefault();
                    int downloadThreads = poolSettings.resolveDownloadThreads(authorizer);
                    downloadExecutor = new CnCThreadPoolExecutor(downloadThreads, downloadThreads,
                            new NamedThreadFactory("downld"));
                    // A new queue replaces the old one; tasks left in the old queue go with the
                    // old scheduler.
                    queue = new OrderedBlockingDeque<>();
                    taskScheduler = new PriorityThreadPoolExecutor(poolSettings.getUpdateThreads(),
                            poolSettings.getUpdateThreads(), new NamedThreadFactory("upd", 6), queue);
                    callbackHandler = new TaskListener(queueLock, pendingDependencies, activeDownloads, lockHandle, taskScheduler, queue);
                    taskScheduler.setListener(callbackHandler);
                    taskScheduler.setRejectedExecutionHandler(this);
                }
                catch (Exception e)
                {
                    Logger.error("checkRecoverDownload: Issue restarting threadpools. Downloader will not operate.", e);
                }
                // Requested even when rebuilding failed; the message thread then runs doNone.
                startDownloading();
            }
        }
        if (Logger.isLoggable(3))
        {
            Logger.debug("-checkRecoverDownloader");
        }
    }

    /**
     * Returns reserved storage that was not written, clamping the reserve at 0, and wakes threads
     * waiting in awaitStorageRelease. Example: with 1,000 reserved, returning 4,096 leaves 0, not
     * -3,096.
     */
    private void clearReservedStorage(int bytes)
    {
        config.lock.lock();
        if ((config.storageLimit -= (double) bytes) < 0.0)
        {
            if (Logger.isLoggable(3))
            {
                Logger.debug("clear reserved storage reset reserved");
            }
            config.storageLimit = 0.0;
        }
        config.condition.signalAll();
        config.lock.unlock();
    }

    /**
     * Handles the head of pendingMessages on the message thread. addMessage posts one pass for
     * each message, and onStopped posts a pass too, which reaches doNone when nothing is queued.
     * The message is removed only when its handler returns true. Mapping: 1 and 7 local and remote
     * removal, 2 unfiltered resume after an optional delay, 3 switch, 4 pause, 5 resume that
     * clears a pause, 6 settings change, 8 asset deletion, 9 and 10 flush start and end, 11 item
     * pause.
     */
    private synchronized void processNextMessage()
    {
        Message message = null;
        int what;
        // Only the peek happens under messageLock, so new messages can be added while the handler
        // runs.
        synchronized (messageLock)
        {
            if (!pendingMessages.isEmpty())
            {
                message = pendingMessages.get(0);
                what = message.what;
            }
            else
            {
                what = 0;
            }
        }
        if (Logger.isLoggable(3))
        {
            Logger.debug("Handling  MESSAGE " + message);
        }
        boolean handled;
        switch (what)
        {
            case 0:
                doNone();
                handled = false;
                break;
            case 1:
                handled = doRemove(false);
                break;
            case 2:
            {
                // delayed resume: arg1 holds the delay in milliseconds
                int delay = message.arg1;
                // onCancelled queues this message with 1,000, so the message thread sleeps one
                // second before resuming.
                if (delay > 0)
                {
                    try
                    {
                        Thread.sleep(delay);
                    }
                    catch (InterruptedException e)
                    {
                    }
                }
                handled = doResume(true);
                break;
            }
            case 3:
                handled = doSwitch(false);
                break;
            case 4:
                handled = doPause();
                break;
            case 5:
                handled = doResume(false);
                break;
            case 6:
                handled = applySettingsChange(message.arg1);
                break;
            case 7:
                handled = doRemove(true);
                break;
            case 8:
                handled = doDeletionComplete(message.arg1);
                break;
            case 9:
                handled = doFlushStart();
                break;
            case 10:
                handled = doFlushEnd();
                break;
            case 11:
                handled = doItemPause(message.arg1);
                break;
            default:
                Logger.error("UNHANDLED MESSAGE " + message);
                handled = false;
                break;
        }
        if (handled)
        {
            synchronized (messageLock)
            {
                pendingMessages.remove(0);
            }
        }
    }

    /**
     * Moves written bytes from the reservation to used storage under config.lock, clamping the
     * reserve at 0, and wakes storage waiters. Example: with 8,192 reserved, writing 4,096 adds
     * 4,096 to currentStorage and leaves 4,096 reserved.
     */
    private void safeIncrementStorage(int bytes)
    {
        this.config.lock.lock();
        DownloadState config = this.config;
        double amount = bytes;
        config.currentStorage += amount;
        if ((config.storageLimit -= amount) < 0.0)
        {
            if (Logger.isLoggable(3))
            {
                Logger.debug("safe increment storage reset reserved");
            }
            this.config.storageLimit = 0.0;
        }
        this.config.condition.signalAll();
        this.config.lock.unlock();
    }

    /**
     * Queues a PROGRESS_CHECK (type 9) for a segment that finished with status 0; its task saves
     * the segment and may report progress.
     */
    private void addFileMessage(IEngVSegmentedFile file, SegmentRecord segment, DownloadThread dt)
    {
        // the thread has been killed for a removal or shutdown: do not add messages
        if (dt != null && dt.aborted.get() && (dt.killCode == 17 || dt.killCode == 16 || dt.killCode == 515))
        {
            Logger.warn("Skipping message add as thread killed");
            return;
        }
        asyncMessage(new SegmentWork(9, file, segment, dt, this));
    }

    /**
     * Called after a segment finishes with status 0; the caller only logs a mismatch and goes on.
     */
    private boolean isSegmentSizeValid(SegmentRecord segment)
    {
        double contentLength = segment.getDuration();
        double currentSize = segment.getOffset();
        // The check compares sizes through CommonUtil.DoubleUtil.approxEquals rather than ==, and it logs
        // only on a mismatch.
        boolean matches = CommonUtil.DoubleUtil.approxEquals(currentSize, contentLength);
        boolean valid = false;
        if (!matches)
        {
            Logger.notice("Current size does not match content length: current size: " + currentSize + ", content length: " + contentLength);
        }
        else
        {
            valid = true;
        }
        return valid;
    }

    /**
     * Creates the shared TLS socket factory from the keystore directory setting; with no directory
     * the factory stays null and the next DownloadThread constructor tries again.
     */
    private void loadSecurity()
    {
        try
        {
            String keystoreDir = settings.getValue("root_keystore_dir_path");
            if (keystoreDir != null)
            {
                keyStore = new TlsSocketFactory(keystoreDir, config.tag);
            }
            else
            {
                Logger.error("Keystore directory unavailable upon common startup complete. Delaying creation of internal security objects.");
            }
        }
        catch (KeyStoreException e)
        {
            Logger.error("problem loading security", e);
        }
    }

    /**
     * Handles a local or remote removal on the message thread. While downloading, a non-zero state
     * of the active asset stops its thread with kill code 17 (state 3), 16 (other states) or 515
     * (remote), and queued work is retagged by purgeDependencies; the thread's completion then
     * reports the removal. In the other states the listener gets action 16 at once, and a download
     * is requested unless the engine is paused.
     */
    private boolean doRemove(boolean remote)
    {
        if (Logger.isLoggable(3))
        {
            Logger.debug("com.briridor.virtuososdk.DefaultMessageHandler doRemove+ " + remote);
        }
        boolean signalRemoval;
        boolean restartDownload;
        if (engineStatus.getState() == 0)
        {
            if (Logger.isLoggable(3))
            {
                Logger.debug("com.briridor.virtuososdk.DefaultMessageHandler c[ " + config.tag
                        + "] checking current download");
            }
            signalRemoval = true;
            try
            {
                // With no active thread this throws; the catch keeps both flags true, so the
                // removal is still signalled and downloading restarts.
                int id = activeThread.get().asset.getId();
                int state = config.storage.getStateManager().getDownloadState(id);
                if (Logger.isLoggable(3))
                {
                    Logger.debug("com.briridor.virtuososdk.DefaultMessageHandler checking current download id: " + id
                            + " state: " + state);
                }
                // State 0 means the active asset is unaffected, so the removal concerns another
                // asset and is signalled here.
                if (state != 0)
                {
                    onStopped();
                    int killCode;
                    if (state == 3)
                    {
                        killCode = 17;
                    }
                    else
                    {
                        killCode = 16;
                    }
                    if (remote)
                    {
                        killCode = 515;
                    }
                    if (Logger.isLoggable(4))
                    {
                        Logger.info("com.briridor.virtuososdk.DefaultMessageHandler sending kill: " + killCode);
                    }
                    DownloadThread thread = activeThread.get();
                    if (thread != null)
                    {
                        thread.kill(killCode, this);
                    }
                    // The killed thread's completion reports the removal through handleKillCodes,
                    // so it is not signalled twice.
                    signalRemoval = false;
                    purgeDependencies(remote);
                }
                else
                {
                    if (Logger.isLoggable(4))
                    {
                        Logger.info("com.briridor.virtuososdk.DefaultMessageHandler Not sending kill");
                    }
                    signalRemoval = true;
                }
                restartDownload = signalRemoval;
            }
            catch (Exception e)
            {
                restartDownload = signalRemoval;
                if (Logger.isLoggable(3))
                {
                    Logger.debug("com.briridor.virtuososdk.DefaultMessageHandler Exception on remove download rem "
                            + signalRemoval + " req " + restartDownload, e);
                }
            }
        }
        else if (engineStatus.getState() == 2)
        {
            Bundle itemBundle = networkListener.getItemBundle();
            if (itemBundle != null)
            {
                Bundle bundle = new Bundle();
                bundle.putInt("failure_reason", 2);
                Parcelable parcelable = itemBundle.getParcelable("download_file_data");
                if (parcelable != null)
                {
                    bundle.putParcelable("virtuoso_file", (DownloadableAsset) parcelable);
                }
                changeStatus(2, bundle, true);
            }
            restartDownload = false;
            signalRemoval = true;
        }
        else
        {
            if (Logger.isLoggable(4))
            {
                Logger.info("com.briridor.virtuososdk.DefaultMessageHandler c[ " + config.tag
                        + "] no current download or state not downloading");
            }
            signalRemoval = true;
            restartDownload = signalRemoval;
        }
        if (signalRemoval)
        {
            if (Logger.isLoggable(4))
            {
                Logger.info("com.briridor.virtuososdk.DefaultMessageHandler signal removal of file no longer needed?");
            }
            Bundle bundle = new Bundle();
            if (remote)
            {
                bundle.putBoolean("INTERNAL_FILE_REMOVED_REMOTE", true);
            }
            // Action 16 tells the listener a file was removed; the flag marks a remote removal.
            config.listener.onAction(this, 16, bundle);
        }
        if (restartDownload)
        {
            startDownloading();
        }
        if (Logger.isLoggable(3))
        {
            Logger.debug("com.briridor.virtuososdk.DefaultMessageHandler doRemove-");
        }
        return true;
    }

    /**
     * True when a resume message (what 2) is waiting.
     */
    private boolean hasPendingStart()
    {
        for (Message message : pendingMessages)
        {
            if (message.what == 2)
            {
                return true;
            }
        }
        return false;
    }

    private Message createArgMessage(int what, int arg1)
    {
        return buildMessage(what, null, arg1, 0);
    }

    /**
     * Starts the primary download of the item offered by networkListener and returns true only
     * when a thread was started. It refuses during a flush, when the device is not download
     * enabled, and while the engine stays blocked or in authentication failure. A thread still
     * registered is stopped and restarted instead, and with no item the bundle's markers pick the
     * blocked (4) or error (5) state.
     */
    private boolean requestDownload()
    {
        if (Logger.isLoggable(3))
        {
            Logger.debug("requestDownload+");
        }
        if (this.config.paused)
        {
            if (Logger.isLoggable(3))
            {
                Logger.debug("requestDownload- flush in progress: will wait..");
            }
            return false;
        }
        if (!serverSettings.isDownloadEnabled())
        {
            if (Logger.isLoggable(3))
            {
                Logger.debug("requestDownload- device is not download enabled.");
            }
            return false;
        }
        // A thread left from the previous download is still registered: a live one is stopped with
        // code 15 and recovery is scheduled ten seconds later, a dead one is cleared and a new
        // pass is queued.
        DownloadThread thread = activeThread.get();
        if (thread != null)
        {
            Logger.error("requestDownload- Download Request while current download in progress. Forcing restart!!");
            if (thread.isAlive())
            {
                if (Logger.isLoggable(3))
                {
                    Logger.debug("requestDownload- thread still appears to be alive");
                }
                onStopped();
                thread.kill(15, this);
                sendDelayedRestart(this, thread);
            }
            else
            {
                if (Logger.isLoggable(3))
                {
                    Logger.debug("requestDownload- thread dead, resetting state");
                }
                onStopped();
                AtomicReference<DownloadThread> current = activeThread;
                current.compareAndSet(current.get(), null);
                startDownloading();
            }
            return false;
        }
        double allowedCellQuota = networkListener.getAllowedCellQuota();
        double allowedStorageQuota = networkListener.getAllowedStorageQuota();
        if (Logger.isLoggable(3))
        {
            String url = this.config.tag;
            Locale locale = Locale.US;
            Logger.debug("c[ " + url + "] New Storage Settings received store_usage[ "
                    + String.format(locale, "%1$,.2f", allowedStorageQuota) + " ] cell_usage[ "
                    + String.format(locale, "%1$,.2f", allowedCellQuota) + " ]");
        }
        // In the blocked state the block must be gone. Example: reason 1 with an allowed cellular
        // quota of 0 stays blocked; the same reason with a positive quota goes on.
        if (engineStatus.getState() == 4)
        {
            int reason = checkPermissions();
            // a cell or storage block is lifted once the matching quota is positive
            boolean unblocked = reason == 0
                    || (reason == 1 ? allowedCellQuota > 0.0 : reason == 4 && allowedStorageQuota > 0.0);
            if (!unblocked)
            {
                if (Logger.isLoggable(3))
                {
                    Logger.debug("requestDownload- still blocked " + reason);
                }
                return false;
            }
        }
        // In authentication failure, a server status of 4 or a non-zero license error keeps the
        // download from starting.
        if (engineStatus.getState() == 6)
        {
            if (serverSettings.getStatus() == 4)
            {
                if (Logger.isLoggable(3))
                {
                    Logger.debug("requestDownload- still blocked shutdown");
                }
                return false;
            }
            DrmStatus.LicenseError error = DrmStatus.newLicenseError();
            if (error.getCode() != 0)
            {
                if (Logger.isLoggable(3))
                {
                    Logger.debug("requestDownload- still blocked " + error);
                }
                return false;
            }
        }
        Bundle itemBundle = networkListener.getItemBundle();
        if (itemBundle != null)
        {
            DownloadState config = this.config;
            // The session is created once, with the throttle from the concurrency setting, and
            // reused afterwards.
            if (config.config == null)
            {
                config.config = new DownloadSession(getConcurrency(config.context, config.tag));
            }
            // Item bundle values override the session's progress interval and percent.
            if (itemBundle.containsKey("virtuososdk.progressupdate.onMillisecond"))
            {
                this.config.config.setUpdateInterval(itemBundle.getLong("virtuososdk.progressupdate.onMillisecond"));
            }
            if (itemBundle.containsKey("virtuososdk.progressupdate.onPercent"))
            {
                this.config.config.setUpdatePercent(itemBundle.getInt("virtuososdk.progressupdate.onPercent"));
            }
            Parcelable parcelable = itemBundle.getParcelable("download_file_data");
            // Per-download accounting restarts from the current quotas: used storage, used
            // cellular, reserved storage and reserved cellular all go back to 0.
            if (parcelable != null)
            {
                this.config.allowedStorage = allowedStorageQuota;
                this.config.lastUpdate = System.nanoTime();
                this.config.allowedCell = allowedCellQuota;
                this.config.currentStorage = 0.0;
                this.config.currentCell = 0.0;
                this.config.storageLimit = 0.0;
                this.config.estimate = 0.0;
                this.config.retryCount = networkListener.getMaxSegmentErrors();
                this.config.cancelled.set(false);
                DownloadableAsset asset = (DownloadableAsset) parcelable;
                if (Logger.isLoggable(3))
                {
                    Logger.debug("c[ " + this.config.tag + "] Creating download thread for " + asset.getAssetId());
                }
                // The compare-and-set keeps a second thread from being registered; losing it
                // throws UnhandledDownloadException.
                if (!activeThread.compareAndSet(null, new DownloadThread(asset, this, this.config)))
                {
                    throw new UnhandledDownloadException("Download thread is still active");
                }
                // The engine enters the downloading state before the thread starts.
                changeState(0);
                expiryTime = Long.MAX_VALUE;
                // Expiry from the asset's windows; checkPermissions calls the listener's expire
                // once this time has passed.
                expiryTime = PermissionManager.computeExpiry(asset.getExpiryAfterDownload(), asset.getExpiryAfterPlay(),
                        asset.getEndWindow(), asset.getCompletionTime(), asset.getFirstPlayTime());
                activeThread.get().setPriority(this.config.config.getThreadPriority());
                activeThread.get().start();
                if (Logger.isLoggable(3))
                {
                    Logger.debug("requestDownload-");
                }
                return true;
            }
            // No asset offered: a queue holding only items at their error limit with one of these
            // markers blocks the engine (4).
            if (itemBundle.containsKey("JUST_MAX_ERRED_ITEMS_WITH_MDA"))
            {
                if (Logger.isLoggable(3))
                {
                    Logger.debug("c[" + this.config.tag + "] no file provided as queue only has erred and mda items.");
                }
                changeState(4);
            }
            else if (itemBundle.containsKey("JUST_MAX_ERRED_ITEMS_WITH_MAD"))
            {
                if (Logger.isLoggable(3))
                {
                    Logger.debug("c[" + this.config.tag + "] no file provided as queue only has erred and mad items.");
                }
                changeState(4);
            }
            else if (itemBundle.containsKey("JUST_MAX_ERRED_ITEMS_WITH_MAC"))
            {
                if (Logger.isLoggable(3))
                {
                    Logger.debug("c[" + this.config.tag + "] no file provided as queue only has erred and mac items.");
                }
                changeState(4);
            }
            else if (itemBundle.containsKey("JUST_BLOCKED_FP_ITEMS"))
            {
                if (Logger.isLoggable(3))
                {
                    Logger.debug("c[" + this.config.tag + "] no file provided as queue only has blocked FP items.");
                }
                // Blocked FP items block the engine only when the permission check also denies
                // downloads.
                if (checkPermissions() != 0)
                {
                    if (Logger.isLoggable(3))
                    {
                        Logger.debug("c[" + this.config.tag
                                + "] FP items blocked due to environmental conditions. Marking download blocked.");
                    }
                    changeState(4);
                }
            }
            else if (itemBundle.containsKey("JUST_MAX_ERRED_ITEMS"))
            {
                if (Logger.isLoggable(3))
                {
                    Logger.debug("c[" + this.config.tag + "] no file provided as queue only has erred items.");
                }
                // Items that only reached their error limit put the engine in the error state (5).
                changeState(5);
            }
            else if (Logger.isLoggable(3))
            {
                Logger.debug("c[" + this.config.tag + "] no file provided.");
            }
        }
        if (Logger.isLoggable(3))
        {
            Logger.debug("requestDownload-");
        }
        return false;
    }

    /**
     * Queues a message for the message thread and asks that thread to handle the next one.
     */
    private void addMessage(Message message)
    {
        synchronized (messageLock)
        {
            pendingMessages.add(message);
        }
        // One handling pass for each message added (onStopped keeps at most one pending pass, which would leave a
        // second message added before the pass runs waiting for the next one).
        messageHandler.sendMessage(messageHandler.obtainMessage(1, this));
    }

    /**
     * Builds a new Message with the given fields; these objects are kept in pendingMessages or
     * wrapped into tasks rather than sent through the handler.
     */
    private Message buildMessage(int what, Object obj, int arg1, int arg2)
    {
        Message message = new Message();
        message.what = what;
        message.obj = obj;
        message.arg1 = arg1;
        message.arg2 = arg2;
        return message;
    }

    private Message createMessageWithObject(int what, Object obj)
    {
        return buildMessage(what, obj, 0, 0);
    }

    /**
     * Wraps a message holding a SegmentWork in a download task and submits it to the update
     * scheduler; the callback is told once the task has run. The task is keyed by the segment
     * record's id, or by the asset's id when there is no record. After cleanup, when the scheduler
     * is gone, the message is dropped.
     */
    private void submitMessageTask(Message message, PriorityThreadPoolExecutor.Callback callback)
    {
        SegmentWork work = (SegmentWork) message.obj;
        // Example: PROGRESS_CHECK of record 17 in asset 4 gets the key (17, 9) and the pair (17,
        // 4), and is named update_17_4_9_PROGRESS_CHECK.
        int id = work.segmentData == null ? work.segment.getId() : work.segmentData.getId();
        // Read once into a local, since cleanup sets the field to null on another thread.
        CnCThreadPoolExecutor scheduler = taskScheduler;
        if (scheduler != null)
        {
            scheduler.submit(new DownloadMessageTask(message, new Named.IntPair(id, work.segment.getId()), callback));
        }
    }

    /**
     * Names the download message types handled by DownloadMessageTask, for logging.
     */
    static String messageTypeName(int type)
    {
        switch (type)
        {
            case 7:
                return "REQUEUE";
            case 8:
                return "RESCHEDULE";
            case 9:
                return "PROGRESS_CHECK";
            case 10:
                return "PROGRESS";
            case 20:
                return "ASSET_COMPLETE";
            case 30:
                return "ASSET_SANITY_CHECK";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Queues the completion message (20) of an asset, carrying the reason its download ended.
     */
    private void enqueueItem(DownloadableAsset asset, int reason, DownloadThread thread)
    {
        asyncMessage(new SegmentWork(20, asset, reason, thread, this));
    }

    /**
     * True on messageThread, where onError can resume directly.
     */
    private boolean isOnMessageThread()
    {
        return Looper.myLooper() == messageThread.getLooper();
    }

    /**
     * Records the engine state and reports it to the listener as update type 0, in the form the
     * secondary status observer uses. An unchanged state without new details is reported again
     * only when always is set.
     */
    private void changeStatus(int state, Bundle data, boolean always)
    {
        // Example: setting state 1 while already idle, with no bundle and always false, reports
        // nothing.
        if (!always && data == null && state == engineStatus.getState())
        {
            return;
        }
        logStateChange(state);
        // The state is stored before the listener is called, so a listener reading getStatus sees
        // the new state; the update sent carries a separate copy.
        engineStatus.setState(state);
        engineStatus.setBundle(data);
        VirtuosoEngineStatus update = new VirtuosoEngineStatus();
        update.setState(state);
        update.setBundle(data);
        Bundle message = new Bundle();
        message.putInt("download_update_type", 0);
        message.putParcelable("download_update_data", update);
        // cleanup clears the listener
        if (config.listener != null)
        {
            config.listener.onAction(this, 0, message);
        }
        broadcastEngineStatus();
    }

    /**
     * Asks the message thread for the next download; doNone starts it once no other message is
     * pending.
     */
    private void startDownloading()
    {
        onStopped();
    }

    /**
     * Runs when no message is pending: unless it is downloading or paused, the engine requests
     * the next download.
     */
    private void doNone()
    {
        int state = engineStatus.getState();
        // Downloading (0) and paused (2) engines start nothing; idle, blocked, error and auth
        // failure states recheck through requestDownload.
        if (state != 0 && state != 2)
        {
            requestDownload();
        }
    }

    /**
     * Pauses downloading. A running download is stopped with kill code 2, which leaves the engine
     * paused (state 2) once the thread has finished; otherwise the engine is paused at once.
     */
    private boolean doPause()
    {
        // Set first, so checkPermissions reports the pause even while the thread is stopping.
        paused = true;
        DownloadThread thread = activeThread.get();
        if (engineStatus.getState() == 0 && thread != null)
        {
            thread.kill(2, this);
        }
        else
        {
            changeState(2);
        }
        return true;
    }

    /**
     * A settings change that can alter what downloads are permitted. A cell quota reset (flag 4)
     * takes the new allowance with no usage counted; then, as on a battery change, an idle engine
     * starts downloading when that is now permitted and a running download rechecks its
     * conditions.
     */
    private boolean applySettingsChange(int flags)
    {
        // Bit 4 of the flags requests a cellular quota reset; for example flags 5 or 6 include it,
        // flags 3 does not.
        if ((flags & 4) > 0)
        {
            synchronized (this)
            {
                config.allowedCell = networkListener.getAllowedCellQuota();
                config.currentCell = 0.0;
            }
        }
        // onBatteryLevelChanged ignores its argument; -1 only fills the parameter.
        onBatteryLevelChanged(-1);
        return true;
    }

    /**
     * The asset with the given id is gone (expired or deleted). When it is the one downloading,
     * its thread is stopped with kill code 15 so the engine moves on; otherwise an idle or
     * blocked engine asks for the next download, since a download slot may have come free.
     */
    private boolean doDeletionComplete(int id)
    {
        DownloadThread thread = activeThread.get();
        if (engineStatus.getState() == 0)
        {
            // Only the active asset's thread is stopped; a deletion of another asset while
            // downloading does nothing here.
            if (thread != null && thread.asset != null && thread.asset.getId() == id)
            {
                thread.kill(15, this);
            }
        }
        else
        {
            startDownloading();
        }
        return true;
    }

    /**
     * A flush has started (flush() has set the flush flag): the running download is cancelled
     * with kill code 517, which skips completion handling.
     */
    private boolean doFlushStart()
    {
        DownloadThread thread = activeThread.get();
        if (thread != null)
        {
            thread.kill(517, this);
        }
        return true;
    }

    /**
     * The flush is over (onFlushComplete has cleared the flag): downloading starts again.
     */
    private boolean doFlushEnd()
    {
        startDownloading();
        return true;
    }

    /**
     * Pauses one item: when it is the one downloading, its thread is stopped with kill code 15 so
     * the engine moves on to the next item.
     */
    private boolean doItemPause(int id)
    {
        DownloadThread thread = activeThread.get();
        if (engineStatus.getState() == 0 && thread != null && thread.asset != null && thread.asset.getId() == id)
        {
            thread.kill(15, this);
        }
        return true;
    }

    /**
     * The cellular quota minus usage and outstanding reservations. It can be negative.
     */
    synchronized double availableCellQuota()
    {
        // Example: allowed 1,000, used 600 and reserved 500 give -100.
        return config.allowedCell - config.currentCell - config.estimate;
    }

    private static class EngineThreadRef
    {
        public DownloadEngine engine;
        public DownloadThread thread;
    }

    /**
     * Names for the same codes as DownloadBlockReason.describe.
     */
    public static final class DownloadPermissions
    {
        static String describe(int permission)
        {
            switch (permission) {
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
     * Logs the old and new state names at debug level before a state change.
     */
    private void	logStateChange(int newState)
    {
        if (Logger.isLoggable(Log.DEBUG)) {
            Logger.debug("com.briridor.virtuososdk.HARNESS_NOTIFICATION_SENDER", "OLD: " + engineStatusName(engineStatus.getState()) + " NEW: " + engineStatusName(newState));
        }
    }

	private void setIdleState()
	{
        changeState(1);
	}

    /**
     * Queues the sanity check (30) for a finished download and, when its task completes, queues
     * the completion (20). The completion code is 517 during a flush, the sanity check's result
     * when it is not -1, and 514 otherwise. Example: a download that returned 0 and passes the
     * check completes with 0.
     */
    private void	queueAddAsset(final DownloadableAsset file, int result, final DownloadThread thread)
    {
        SegmentWork work = new SegmentWork(30, file, result, thread, this);
        asyncMessageWithCallback(work,
                new PriorityThreadPoolExecutor.Callback() {
                    @Override
                    public <T,E> void onComplete(T sender, E data) {
                        Logger.verbose("COMPLETION CALLBACK - add asset sanity check");
                        if (sender instanceof  DownloadMessageTask) {
                            try {
                                // Held while the completion is enqueued; acceptSubmit takes the
                                // same lock for its bookkeeping.
                                queueLock.lock();
                                // A task skipped during a flush, or one that threw, holds -1.
                                DownloadMessageTask.TaskResult res = ((DownloadMessageTask) sender).getResult2();
                                int killCode = -1;
                                if (config.paused)
                                {
                                    killCode = 517;
                                }
                                else if (res != null && (int)res.getResult() != -1)
                                {
                                    killCode = (int)res.getResult();
                                }
                                else
                                {
                                    killCode = 514;
                                }
                                Logger.verbose("ADD ASSET COMPLETE");
                                enqueueItem(file, killCode, thread);
                            }
                            finally
                            {
                                queueLock.unlock();
                            }
                        }
                    }
                });
    }

    /**
     * Builds the pools on the first call only, while downloadExecutor is null; each DownloadThread
     * constructor calls it. Both pools take their thread counts from DownloadProfile, and rejected
     * scheduler tasks go to rejectedExecution.
     */
    private void	initExecutors()
    {
        if (downloadExecutor == null) {
            DownloadProfile profile = DownloadProfile.getDefault();
            int threads = profile.resolveDownloadThreads(authorizer);

            if (Logger.isLoggable(Log.DEBUG)) {
                Logger.debug("Starting up downloader with params: %s, and max download threads: %d", profile.toString(), threads);
            }

            downloadExecutor = new CnCThreadPoolExecutor(threads, threads, new NamedThreadFactory("downld"));
            // The scheduler runs from the engine's queue, the deque purgeDependencies drains.
            taskScheduler = new PriorityThreadPoolExecutor(profile.getUpdateThreads(), profile.getUpdateThreads(), new NamedThreadFactory("upd", 6), queue);
            callbackHandler = new TaskListener(queueLock, pendingDependencies, activeDownloads, lockHandle, taskScheduler, queue);
            taskScheduler.setListener(callbackHandler);
            // Built only here, not in checkRecoverDownloader.
            this.executor = Executors.newSingleThreadExecutor(new NamedThreadFactory("rej", 5));
            taskScheduler.setRejectedExecutionHandler(this);
        }
    }

    /**
     * Queues a PROGRESS message (type 10) for a segment whose bytes changed, unless the thread was
     * killed for a removal.
     */
    private void	postAddMessage(IEngVSegmentedFile parent, SegmentRecord rec, DownloadThread thread)
    {
        if (thread != null && thread.aborted.get() && (thread.killCode == 17 || thread.killCode == 16 || thread.killCode == 515))
        {
            Logger.verbose("Skipping message add as thread killed");
        }
        else {
            asyncMessage(new SegmentWork(10, parent, rec, thread, this));
        }
    }

    /**
     * @param unfiltered is the query type unfiltered by state?
     */
	private boolean doResume(boolean unfiltered)
	{
        if (Logger.isLoggable(Log.DEBUG)) {
            Logger.debug("doResume+ " + unfiltered);
        }

    	if (engineStatus.getState() != 0)
    	{
    		int r = checkPermissions();
    		
    		// Special check for storage quota
    		if (engineStatus.getState() == 4)
    		{
        		double allowedCellQuota = networkListener.getAllowedCellQuota();
        		double allowedStorageQuota = networkListener.getAllowedStorageQuota();
    			
    			if (Logger.isLoggable(Log.DEBUG)) {
                    Logger.debug("c[ " + config.tag + "] New Storage Settings received store_usage[ " + String.format(Locale.US, "%1$,.2f", allowedStorageQuota) + " ] cell_usage[ " + String.format(Locale.US, "%1$,.2f", allowedCellQuota) + " ]");
                }
    			// Example: reason 4 with a positive storage quota becomes 0; reason 1 with a
    			// cellular quota of 0 stays 1.
    			r = (r == 0 || (r == 1 && allowedCellQuota > 0.0) || (r == 4 && allowedStorageQuota > 0.0)) ? 0 : r;
    		}
    		// Special check for license errors
    		if (engineStatus.getState() == 6)
            {
                // In debug mode the auth failure does not block; otherwise the license failure is
                // reported again.
                if (serverSettings.isDebug2())
                    r = 0;
                else {
                    if (Logger.isLoggable(Log.DEBUG))
                        Logger.debug("AUTH FAILURE ");
                    sendLicenseFailure();
                }
            }
    		if (engineStatus.getState() == 5)
    		{
    			// In the error state, a queue whose active count is below its size allows a new
    			// attempt.
    			if (config.storage.getQueue2().activeCount() < config.storage.getQueue2().size())
    			{
    				r = 0;
    			}
    		}
    		// a request that is not unfiltered clears the pause
    		if (!unfiltered && r == 5)
    		{
    			r = 0;
    			paused = false;
    		}
    		if (r == 0)
    		{
                if (Logger.isLoggable(Log.DEBUG)) {
                    Logger.debug("on resume changing to idle");
                }
                onPaused();
    		}
    		else
    		{
    			// A remaining authentication block with a positive connect timeout setting moves
    			// the engine to auth failure (state 6).
    			if (r == 6 && serverSettings.getConnectTimeout2() > 0)
                {
                    if (!unfiltered)
                    {
                        if (paused)
                            paused = false;
                    }
                    shutdownDownloads();
				}
    			if (Logger.isLoggable(Log.DEBUG)) {
                    Logger.debug("Cannot resume permissions do not allow " + r);
                }
    			// An unfiltered resume blocked on cellular, with items queued, reports the blocked
    			// state with reason 1 even when the state is unchanged.
    			if (unfiltered && r == 1 && networkListener.itemsQueued())
    			{
    				Bundle data = new Bundle();
    				data.putInt("failure_reason", 1);
    				changeStatus(4, data, true);
    			}
    			
    		}
    		onStopped();
    	}
    	else
    	{
    		if (paused)
    		{
    			try
    			{
                    DownloadThread thread = activeThread.get();
                    // Kill code 0 marks the thread aborted without setting its kill code.
                    if (thread != null)
                        thread.kill(0, this);
    			}
    			catch(Exception e)
    			{
    				Logger.verbose("Exception on pause download", e);
    				reset();
                }
    		}
    		
    		Logger.notice("Currently downloading resume is pointless!");
    	}
        if (Logger.isLoggable(Log.DEBUG)) {
            Logger.debug("doResume-");
        }
    	return true;
    }

    /**
     * Returns cellular reservation, clamped at 0. Example: estimate 2,000 minus 4,096 gives 0.
     */
    private synchronized void	reduceBudget(int bytes)
    {
    	config.estimate -= bytes;
    	
    	// safe limit check
    	if (config.estimate < 0.0)
    		config.estimate = 0.0;
    }

	/**
	 * Triggers a switch event
     * @param unfiltered is the query type unfiltered by state?
	 * @return true
	 */
	private boolean doSwitch(boolean unfiltered)
	{
        if (Logger.isLoggable(Log.DEBUG)) {
            Logger.debug("doSwitch+ " + unfiltered);
        }
		// While downloading, the thread is stopped with code 15 when the queue's current item is
		// no longer the active asset (keys compared ignoring case), or when unfiltered; its
		// completion then lets the next item start.
		if (engineStatus.getState() == 0)
        {
            try
            {
                String current = activeThread.get().asset.getKey();
                IIdentifier f = config.storage.getQueue2().getCurrentIdentifier();

                boolean triggerAction = true;

                if (f != null) {
                    if (f.getKey().equalsIgnoreCase(current)) {
                        triggerAction = false;
                    }
                }
            	if (triggerAction || unfiltered)
                {
                    if (Logger.isLoggable(Log.INFO))
                		Logger.info("Sending kill");
                    // Cancels pending periodic permission checks before the stop.
                    onPrepared();
                    DownloadThread thread = activeThread.get();
                    if (thread != null)
                        thread.kill(15, this);
                }
            }
            catch(Exception e)
            {
                Logger.verbose("Exception on switch", e);
            }
        }
        else
        {
            // Blocked, error and auth failure states request a resume through onError.
            if (engineStatus.getState() == 4)
            {
                if (Logger.isLoggable(Log.DEBUG)) {
                    Logger.debug("Currently blocked requesting resume");
                }
                onError();
            }
            else if (engineStatus.getState() == 5)
            {
                if (Logger.isLoggable(Log.DEBUG)) {
                    Logger.debug("Currently errored requesting resume");
                }
                onError();
            }
            else if (engineStatus.getState() == 6)
            {
                sendLicenseFailure();
                if (Logger.isLoggable(Log.DEBUG)) {
                    Logger.debug("Currently no license requesting resume");
                }
                onError();
            }
            else if (engineStatus.getState() == 2)
            {
                if (Logger.isLoggable(Log.DEBUG)) {
                    Logger.debug("Currently paused updating notification");
                }
                // A paused engine reports its paused status again with the current item.
                Bundle data = this.networkListener.getItemBundle();
                if (data != null)
                {
                    Bundle b = new Bundle();
                    b.putInt("failure_reason", 2);
                    Parcelable item = data.getParcelable("download_file_data");
                    if (item != null) {
                        b.putParcelable("virtuoso_file", (DownloadableAsset) item);
                    }
                    changeStatus(2, b, true);
                }
                onStopped();
            }
            else
            {
                if (Logger.isLoggable(Log.INFO))
                {	
                	Logger.info("requesting next");
                }
            	onStopped();
            }
        }
        if (Logger.isLoggable(Log.DEBUG)) {
            Logger.debug("doSwitch-");
        }
		return true;
	}

    /**
     * Reports an authentication failure (state 6, failure reason 18) for the queue's current item
     * straight to the listener, without changing engineStatus. It is sent only when the event
     * store's findStatus(199, key) gives 0.
     */
    private void sendLicenseFailure()
    {
        DownloadableAsset asymmetricFile = (DownloadableAsset) config.storage.getQueue2().getCurrentIdentifier();
        if (asymmetricFile != null) {
            Integer status = settings2.findStatus(199, asymmetricFile.getKey());
            if (status != null && status.intValue() == 0) {
                Bundle data = new Bundle();
                data.putParcelable("virtuoso_file", asymmetricFile);
                data.putInt("failure_reason", 18);
                VirtuosoEngineStatus status_f = new VirtuosoEngineStatus();
                status_f.setBundle(data);
                status_f.setState(6);
                Bundle message = new Bundle();
                message.putInt("download_update_type", 0);
                message.putParcelable("download_update_data", status_f);
                config.listener.onAction(this, 0, message);
            }
        }
    }

    /**
     * Filters queued message work for assets whose queueOf value is not 0. Tasks other than
     * completion and sanity check have their key removed from pendingDependencies and the filter
     * returns TRUE for them; completion and sanity check tasks get FALSE and their messageType
     * retagged. lockHandle is signalled afterwards so waiting tasks test again.
     */
    private void purgeDependencies(final boolean force)
    {
        try
        {
            queueLock.lock();
            ArrayList<PriorityTask> orphans = new ArrayList(queue.size());
            queue.drainFiltered(orphans, new Transformer<Boolean, PriorityTask>() {
                @Override
                public Boolean apply(PriorityTask input) {
                    DownloadMessageTask msg = null;
                    Boolean isDependency = Boolean.FALSE;
                    // Tasks are either message tasks or wrappers holding one; the filter returns
                    // FALSE for any other task.
                    if ( input instanceof DownloadMessageTask)
                        msg = (DownloadMessageTask)input;
                    else if (input instanceof WrappedTask)
                    {
                        Runnable r = ((WrappedTask) input).getWrapped();
                        if (r instanceof DownloadMessageTask)
                            msg = (DownloadMessageTask)r;
                    }
                    if (msg == null)
                        return isDependency;
                    // find which queue still holds the segment
                    SegmentWork w = msg.message;
                    int containingQueue = config.storage.getQueue2().queueOf(w.segment.getId());
                    if (containingQueue != 0)
                    {
                        if (w.segmentId != 30 && w.segmentId != 20)
                        {
                            for (DownloadKey k : pendingDependencies)
                            {
                                // Only the first matching key is removed.
                                if (k.equals(msg.getResult()))
                                {
                                    pendingDependencies.remove(k);
                                    break;
                                }
                            }
                            return Boolean.TRUE;
                        }
                        // Example: an asset in queue 3 gets 17 and one in another queue 16; a
                        // forced (remote) purge gets 515 whatever the queue.
                        int messageType = containingQueue == 3 ? 17 : 16;
                        if (force)
                            messageType = 515;

                        if (containingQueue == -1 || containingQueue == 1 || containingQueue == 2 || containingQueue == 3)
                        {
                            w.messageType = messageType;
                        }
                        else
                        {
                            Logger.warn("invalid purge");
                        }
                    }
                    return isDependency;
                }
            } );
        }
        finally {
            Logger.verbose("remaining dependency identifiers before signalling: " + pendingDependencies.size());
            lockHandle.signal();
            queueLock.unlock();
        }
    }

    /**
     * Reserves cellular bytes when used plus reserved plus the request fit in the allowance.
     * Example: allowance 10,000, used 6,000, reserved 3,000 and a request of 2,000 sum to 11,000,
     * so nothing is reserved and false is returned.
     */
    private synchronized boolean	reserveBandwidth(int bytes)
    {
    	boolean allowed = (config.allowedCell >= (config.currentCell + config.estimate + bytes)) ? true : false;
    	
    	if (allowed)
    	{
    		config.estimate += bytes;
    	}
    	
    	return allowed;
    }

    private Message	createMessage(int type)
    {
        return buildMessage(type, null, 0, 0);
    }

    /**
     * Runs a secondary download of the payload's asset on its own thread and blocks until that
     * thread reports its first state, returning true when that state's failure reason is 0 or
     * less. A segmented asset must be of type 10. Updates go to secondaryListener through a
     * DelegatingObserver, which has its own byte counter and stop flags.
     */
    @Override
    public boolean restoreState(Bundle initialPayload, StateListener secondaryListener) {
		boolean result = false;
		if (initialPayload != null) {
            Parcelable ab = initialPayload.getParcelable("download_file_data");
            if (ab != null) {
                DownloadableAsset asset = (DownloadableAsset) ab;

				if ( asset instanceof IEngVSegmentedFile )
				{
					if ( asset.getType() != 10 )
                        throw new IllegalArgumentException("Secondary downloads cannot be used for segmented files");
				}
                try
                {
                	// Serialises secondary starts; the await below waits for an earlier secondary
                	// start to clear its slot.
                	lock.lock();
                	
                	DelegatingObserver observer = new DelegatingObserver(secondaryListener, this.config.listener);
            
                    CountDownLatch waitForStart = new CountDownLatch(1);
                    
                    // released by the observer once the thread reports its first event
                    EngineStatusObserver statusObserver = new EngineStatusObserver(waitForStart, secondaryListener, this);

					// working copy which just has values we need for thread execution
                    DownloadState scratch = new DownloadState();
                    scratch.context = config.context;
                    scratch.tag = config.tag;
                    scratch.storage = config.storage;
                    scratch.listener = observer;
                    
                    if ( config.config == null ) {
						config.config = new DownloadSession( getConcurrency( config.context, config.tag ) );
					}
                    scratch.config = config.config;

                    // Don't permit multiple secondary downloads
                    // Don't start another until first is cleaned up
                    while ( pendingThread.get() != null )
                    {
                		this.condition.await();
                    }

                    if (Logger.isLoggable(Log.INFO))
					{
						Logger.info("c[ " + config.tag + "] Creating secondary download thread for " + asset.getKey() );
					}
                    
                    DownloadThread first_thread;
                    // The thread's callback is the status observer, so the state updates its
                    // completion makes go to the secondary listener.
                    pendingThread.compareAndSet(null, (first_thread = new DownloadThread( asset, this, scratch, statusObserver, observer, observer.getStats(), observer.getPermission())));
                	pendingThread.get().setPriority( scratch.config.getThreadPriority() );
                	pendingThread.get().start();


                    // Released by the thread's first status update.
                    waitForStart.await();
                    int errResult = statusObserver.status.getFailureReason();
                    result = (errResult <= 0) ? true : false;
                }
                catch(InterruptedException e)
                {
                    if (Logger.isLoggable(Log.INFO)) {
                        Logger.info("Secondary download queued item failed to start. Interrupted.");
                    }
                    return false;
                }
                finally
                {
                    try
                    {
                        // The slot is cleared and waiters woken when this call returns, whatever
                        // the outcome.
                        pendingThread.set(null);
                        this.condition.signalAll();
                        lock.unlock();
                    }
                    catch(Exception e)
                    {
                        if (Logger.isLoggable(Log.DEBUG))
                            Logger.debug("Exception caught and handled in SecondaryDownloadThread cleanup");
                    }
                }
            }
        }
        if (Logger.isLoggable(Log.DEBUG)) {
            Logger.debug("Secondary download request missing details");
        }
		return result;
	}

    /**
     * Retags or drops queued message work for the removal first, then queues message 1 for a local
     * or 7 for a remote removal, both handled by doRemove.
     */
    @Override
    public void	handleRemoval(boolean remote)
    {
    	// Purging with force equal to remote means a remote removal retags purged work as 515,
    	// while a local one uses 16 or 17.
    	purgeDependencies(remote);
    	if (remote == false)
    	{
    		Message m = createMessage(1);
    		addMessage(m);
    	}
    	else
    	{
    		Message m = createMessage(7);
    		addMessage(m);
    	}
    }

    /**
     * The controller's name for handleRemoval: messages 1 and 7.
     */
    @Override
    public void setCellularAllowed(boolean remote)
    {
    	handleRemoval(remote);
    }

	/**
	 * Cancels the periodic permission checks (handler what 2) this engine posted through
	 * onResumed.
	 */
	@Override
	public void onPrepared() {
        messageHandler.removeMessages(2, this);
	}

	/**
	 * Both parameters are unused; the value comes from the settings, and setThrottleFactor clamps
	 * it to 1 through 100.
	 */
	public int getConcurrency(Context context, String base_url) {
		int concurrency = authorizer.getConcurrency();
		return concurrency;
	}

	/**
	 * Integer.parseInt throws NumberFormatException for a non-numeric value; an empty or missing
	 * value gives 0.
	 */
	int getSdkFeatureFlags() {
		int flags = 0;
		String flags_s = settings.getValue("sdkfeatureflags");
		if (!TextUtils.isEmpty(flags_s))
			flags = Integer.parseInt(flags_s);
		return flags;
	}

	/**
	 * Returns the engine pause flag; handleKillCodes calls reset on a successful completion while
	 * it is set.
	 */
	public boolean isSecondaryRunning() { return paused; }

	/**
	 * LockedTaskRunnable marks the task completed before resubmitting it, which lets acceptSubmit
	 * take it past the retry list.
	 */
	@Override
	public void rejectedExecution(final Runnable r, ThreadPoolExecutor e) {

	    Logger.log("Rejected Execution for " + r.toString());

	    // nothing useful to do while shutting down
	    if (((MessageHandler) messageHandler).isStopped()) {
            Logger.log("Shutting down so not rescheduling");
        } else {
            // put the task back on
            this.executor.submit(
                    new LockedTaskRunnable(r, e, queueLock)
            );
        }
    }

	/**
	 * Reports a state with no bundle; an unchanged state is not reported again.
	 */
	public void changeState(int state) {
        onStatusUpdate(state, null);
    }

	/**
	 * Sends a delayed message that fires in 10 seconds.
	 */
    void sendDelayedRestart(DownloadEngine engine, DownloadThread thread) {
        Message msg = new Message();
        msg.what = MSG_SLOT_AVAILABLE;
        DownloadHolder obj = new DownloadHolder();
        obj.downloader = engine;
        obj.thread = thread;
        msg.obj = obj;
        messageHandler.sendMessageDelayed(msg, 10 * 1000);
    }

	/**
	 * Restores the battery threshold, the headers and the last persisted state.
	 */
    @Override
    public void release2() {
        extras.putInt("battery_threshold", authorizer.getBatteryThreshold());
        saveProgress(authorizer.getHeaders(), authorizer.getRetries(), authorizer.getMaxRetries());

        // set to the last state we were in
        int lastState;
        // A missing or non-numeric saved state falls back to idle.
        String state = settings.getValue("downloader_init_state");
        try {
            lastState = Integer.parseInt(state);
        } catch (Exception e) {
            Logger.warn("error parsing state defaulting to IDLE");
            lastState = 1;
        }
        if (lastState != 1) {
            // A saved paused state restores the pause flag, so checkPermissions keeps reporting
            // the pause.
            paused = (lastState == 2);
            changeState(lastState);
        } else {
            setIdleState();
        }

        // A pass is queued so doNone can request a download.
        onStopped();
	}

    /**
     * Queues a RESCHEDULE (type 8) for a segment whose size or state changed; its task saves the
     * segment and reports progress when due.
     */
    protected void queueSegmentMessage(IEngVSegmentedFile asset, SegmentRecord newFileSegment, DownloadThread thread) {
        // skip threads that were already killed
        if (thread != null && thread.aborted.get() &&
                (thread.killCode.intValue() == 17
                        || thread.killCode.intValue() == 16
                        || thread.killCode.intValue() == 515)) {
            Logger.log("Skipping message add as thread killed");
            return;
        }
        asyncMessage(new SegmentWork(MSG_SEGMENT_START, asset, newFileSegment, thread, this));
    }

    @Override
    public void onStatusUpdate(int status, Bundle data) {
        changeStatus(status, data, false);
    }

    /**
     * Storage allowance left after used and reserved bytes, read under config.lock. Example:
     * allowed 1,000,000, used 900,000 and reserved 150,000 give -50,000; downloadFile2 treats 0 or
     * less as no room.
     */
    double availableStorage()
	{

        double available = 0;

		config.lock.lock();
		try {
			available = config.allowedStorage - config.currentStorage - config.storageLimit;

		}
		finally {
			config.lock.unlock();
		}
		return available;
	}

	/**
	 * Starts a flush: until onFlushComplete, only completion and sanity check messages run.
	 */
	@Override
	public void flush() {
		config.paused = true;
		addMessage(createMessage(9));
	}

	/**
	 * Cancels the downloads under way: a flush (see flush).
	 */
	@Override
	public void cancel() {
		flush();
	}

    /**
     * Stores the request headers and passes them on to the running download thread.
     */
    @Override
    public void saveProgress(Bundle extras, int retries, int maxRetries) {
        // The new headers reach the active thread for its next request; new threads copy this
        // bundle when built.
        lastBundle = extras;
        if (activeThread.get() != null) {
            try {
                activeThread.get().setExtras(lastBundle);
            } catch (Exception e) {
                Logger.log("Could not set headers on current download thread");
            }
        }
    }

    /**
     * Passes the settings' request headers on as a Bundle of strings.
     */
    private void saveProgress(Map<String, String> headers, int retries, int maxRetries) {
        Bundle bundle = new Bundle();
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                bundle.putString(header.getKey(), header.getValue());
            }
        }
        saveProgress(bundle, retries, maxRetries);
    }

    /**
     * Long-term rate, with no window.
     */
    @Override
    public ProgressSource getProgressSource() {
        return config.throughputLong;
    }

    /**
     * Rate over the 15 second window.
     */
    @Override
    public ProgressSource getStorageQuotaSource() {
        return config.throughputWindow;
    }

    /**
     * Short-term rate, reset at each primary download start.
     */
    @Override
    public ProgressSource getCellQuotaSource() {
        return config.throughputShort;
    }

    /**
     * Re-reads the battery threshold and re-evaluates whether downloads may run.
     */
    @Override
    public void pause() {
        extras.putInt("battery_threshold", authorizer.getBatteryThreshold());
        onBatteryLevelChanged(-1);
    }

    /**
     * Returns the live status object, which changeStatus updates in place.
     */
    @Override
    public VirtuosoEngineStatus getStatus() {
        return engineStatus;
    }

    /**
     * Clears the flush flag before queueing message 10, so requestDownload does not refuse the
     * restart.
     */
    @Override
	public void onFlushComplete() {
		config.paused = false;
		addMessage(createMessage(10));
	}

	/**
	 * Resumes the downloads after cancel: the flush ends (see onFlushComplete).
	 */
	@Override
	public void resumeDownload() {
		onFlushComplete();
	}

    /**
     * Puts the engine in auth failure (state 6); checkPermissions then returns
     * DOWNLOAD_BLOCKED_AUTHENTICATION.
     */
    public void shutdownDownloads() {
        changeState(6);
    }

	/**
	 * Queues message 11 with the asset id for doItemPause.
	 */
	@Override
	public void pauseItem(int id) {
		addMessage(createArgMessage(11, id));
	}

	/**
	 * The controller's name for pauseItem: message 11.
	 */
	@Override
	public void setMaxErrors(int id) {
		pauseItem(id);
	}

    /**
     * Queues message 6; the argument is taken as settings-change flags, bit 4 resetting the
     * cellular quota.
     */
    @Override
    public void setProgressInterval(int newNetworkStatus) {
        addMessage(createArgMessage(6, newNetworkStatus));
    }

    /**
     * Queues message 8; doDeletionComplete takes the argument as the id of a deleted asset.
     */
    @Override
	public void setPriority2(int priority) {
		addMessage(createArgMessage(8, priority));
	}

    /**
     * Queues message 3, handled by doSwitch(false).
     */
    @Override
    public void checkQueue() {
        addMessage(createMessage(3));
    }

    /**
     * Starts downloading what the queue holds (see checkQueue).
     */
    @Override
    public void start2() {
        checkQueue();
    }

    /**
     * Queues message 2, an unfiltered resume.
     */
    @Override
    public void stopDownload() {
        addMessage(createMessage(2));
    }

    /**
     * Queues message 4, handled by doPause.
     */
    @Override
    public void prepare() {
        addMessage(createMessage(4));
    }

    /**
     * Queues message 5, a resume that clears the pause flag.
     */
    @Override
    public void clear() {
        addMessage(createMessage(5));
    }

    /**
     * Posts a permission check to the handler in 3,000 ms. doDownload calls this when a transfer
     * starts, and the check posts itself again through this method while downloads stay permitted,
     * so a running transfer is checked every three seconds.
     */
    @Override
    public void onResumed() {
        Message msg = new Message();
        msg.what = 2;
        msg.obj = this;
        messageHandler.sendMessageDelayed(msg, 3000L);
    }

    /**
     * Returns the engine state code, not a count.
     */
    @Override
    public int getErrorCount() {
        return engineStatus.getState();
    }

    /**
     * Clears a pause and requests a resume.
     */
    @Override
    public void reset() {
        paused = false;
        onError();
    }

    /**
     * Returns the first block reason found, or 0. Order: auth failure state, server
     * authentication, engine pause, cellular quota, network availability, storage quota, download
     * limit, then battery. It has side effects: an expired queue is expired and a changed network
     * is recorded through onConnectivityChange.
     */
    int checkPermissions() {
    	if (Logger.isLoggable(2)) {
    		Logger.verbose("CHECKING PERMISSIONS");
    	}
        if (engineStatus.getState() == 6) {
            return DownloadBlockReason.DOWNLOAD_BLOCKED_AUTHENTICATION;
        }

    	if (!serverSettings.isAuthenticated()) {
    		if (Logger.isLoggable(3)) {
    			Logger.debug("Blocked authentication on licence check");
    		}
    		return DownloadBlockReason.DOWNLOAD_BLOCKED_AUTHENTICATION;
    	}

        // A paused engine, or the pause flag, skips every other check and returns
        // DOWNLOAD_BLOCKED_PAUSED.
        if (engineStatus.getState() != 2 && !paused) {

            // expire the queue once the authentication expiry time has passed
            if (expiryTime != 0L && (expiryTime <= CommonUtil.getSdkConfig().getTimeSource().getClock().currentTime())) {
            	config.listener.expire();
            }

            // The network is compared by type and connection state; a change is recorded before
            // the checks below read currentNetwork.
            ConnectivityMonitor.NetworkStatus newNetInfo = CommonUtil.getSdkConfig().getDownload().getNetworkInfo(config.context);

             // check the network
            if (newNetInfo != null && (currentNetwork == null || currentNetwork.getType() != newNetInfo.getType() ||
            		currentNetwork.isConnected() != newNetInfo.isConnected())) {
                if (Logger.isLoggable(3)) Logger.debug("Resetting network info from permissions check");
                onConnectivityChange(newNetInfo, !newNetInfo.isAvailable());
            } else if (newNetInfo == null && currentNetwork != null) {
            	if (Logger.isLoggable(3)) Logger.debug("Resetting network info to NULL from permissions check");
            	onConnectivityChange(null, true);
            }

            boolean onCellular = currentNetwork != null && currentNetwork.getType() == 0;

            if (onCellular && Logger.isLoggable(3)) {
            	Logger.debug("CHECKING PERMISSIONS WITH A CELL CONNECTION.");
            }

            // cellular connection that is not allowed to use more data
            boolean cellAllowed = !onCellular || reserveBandwidth(1);
            if (onCellular && cellAllowed) {
                // release the reservation made for this check
                reduceBudget(1);
            }
            // Example: an allowance of 500 with 500 used and nothing reserved cannot take the
            // 1-byte probe, so the download is blocked on cellular.
            if (!cellAllowed) {
                if (Logger.isLoggable(4)) {
                	Logger.info("c[ " + config.tag + "] Blocking download because of cellular considerations");
                	Logger.info("c[ " + config.tag + String.format(Locale.US, "] Allowed Cell: %1$,.2f Current Usage: %2$,.2f", Double.valueOf(config.allowedCell), Double.valueOf(config.currentCell)));
                }
                return DownloadBlockReason.DOWNLOAD_BLOCKED_CELL;
            }

            // check network connection is there ATM
            if (currentNetwork != null && (currentNetwork == null || currentNetwork.isAvailable())) {

                // are we over our storage limit
                if (!reserveStorage(1)) {
                    // reserveStorage adds the probe byte even when it fails, so it is returned in
                    // both branches.
                    clearReservedStorage(1);
                    if (Logger.isLoggable(4)) Logger.info("c[ " + config.tag + "] Blocking download because storage not available");
                    return DownloadBlockReason.DOWNLOAD_BLOCKED_STORAGE;
                }
                else {
                	// release the storage reserved for this check
                	clearReservedStorage(1);
                }

                // are we over our slot capacity
                if (!isBelowDownloadLimit()) {
                    if (Logger.isLoggable(4)) Logger.info("c[ " + config.tag + "] Blocking download because download limit reached");
                    return DownloadBlockReason.DOWNLOAD_BLOCKED_MAX_ASSETS_REACHED;
                }

                // are we charging or battery limits okay
                int settingLimit = extras.getInt("battery_threshold", -1);

                // -1 means the threshold has not been stored yet by release2 or pause.
                if (settingLimit < 0) {
                    if (Logger.isLoggable(4)) Logger.info("c[ " + config.tag + "] Blocking download for battery because we could not get the setting from the bundle!!");
                    return DownloadBlockReason.DOWNLOAD_BLOCKED_BATTERY;
                }

                // A threshold of 0 turns the battery check off.
                if (settingLimit > 0) {
                    int batteryLimit = batteryStatus.getStatus();
                    if (batteryLimit < 0) {
                        if (Logger.isLoggable(4)) Logger.info("c[ " + config.tag + "] battery level not known, Setting as if full");
                        batteryLimit = 100;
                    }
                    // A threshold above 100 counts as 100.
                    settingLimit = Math.min(100, settingLimit);


                    boolean charging = batteryStatus.isActive();

                    // while charging with at least 10% the battery setting is not enforced
                    if (charging && batteryLimit >= 10) {

                    } else {


                        if (Logger.isLoggable(4)) Logger.info("c[ " + config.tag + "] battery level (" + batteryLimit + ") setting (" + settingLimit + ") charging = " + charging);

                        // Example: threshold 30 at level 25 while not charging blocks; the same at
                        // level 12 while charging passes, because the charging test comes first.
                        if (settingLimit > batteryLimit) {
                            if (Logger.isLoggable(4)) Logger.info("c[ " + config.tag + "] Blocking download because battery level (" + batteryLimit + ") < setting (" + settingLimit + ")");
                            return DownloadBlockReason.DOWNLOAD_BLOCKED_BATTERY;
                        }
                    }
                }

            } else {
    			if (Logger.isLoggable(4)) Logger.info("c[ " + config.tag + "] Blocking download because of no network");
            	return DownloadBlockReason.DOWNLOAD_BLOCKED_WIFI;

            }
            return DownloadBlockReason.DOWNLOAD_ALLOWED;
        }
    	return DownloadBlockReason.DOWNLOAD_BLOCKED_PAUSED;
    }

    /**
     * Reserves storage for a download, refreshing the allowed quota when it is older than 30 seconds
     * or too small.
     */
    public boolean reserveStorage(int amount) {
        config.lock.lock();
        try {
            try {
                // Seconds since the quota was last read, measured with System.nanoTime.
                long toSeconds = TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - config.lastUpdate);
                boolean okay = config.allowedStorage >= config.currentStorage + amount + config.storageLimit;
                if (toSeconds > 30L || !okay) {
                    Logger.log("Previous allowed storage: " + Double.toString(config.allowedStorage));
                    Logger.log("Previous current storage: " + Double.toString(config.currentStorage));
                    Logger.log("Previous available storage: " + Double.toString(config.allowedStorage - config.currentStorage));
                    double previousAllowed = config.allowedStorage;
                    config.lastUpdate = System.nanoTime();
                    config.allowedStorage = networkListener.getAllowedStorageQuota();
                    // A smaller quota lowers used storage by the drop, a larger one resets it to
                    // 0. Example: a quota going from 5,000 to 4,000 with 1,500 used leaves 500
                    // used.
                    if (config.allowedStorage <= previousAllowed) {
                        if ((config.currentStorage -= previousAllowed - config.allowedStorage) < 0.0) {
                            config.currentStorage = 0.0;
                        }
                    } else {
                        config.currentStorage = 0.0;
                    }
                    Logger.log("New allowed storage: " + Double.toString(config.allowedStorage));
                    Logger.log("New current storage: " + Double.toString(config.currentStorage));
                    Logger.log("New available storage: " + Double.toString(config.allowedStorage - config.currentStorage));
                    okay = config.allowedStorage >= config.currentStorage + amount + config.storageLimit;
                }
                // The amount is reserved even when the result is false, so callers return it with
                // clearReservedStorage in both cases.
                config.storageLimit += amount;
                return okay;
            } catch (Exception e) {
                if (Logger.isLoggable(3)) {
                    Logger.debug("Issue in storageokay: " + e.getMessage());
                }
                return false;
            }
        } finally {
            config.lock.unlock();
        }
    }

	/**
	 * Queues one handler pass to process the next message, replacing a pass still waiting, so
	 * repeated calls collapse into one; with no message queued the pass reaches doNone.
	 */
	@Override
	public void onStopped() {
		messageHandler.removeMessages(1, this);
		Message msg = new Message();
		msg.what = 1;
		msg.obj = this;
        messageHandler.sendMessage(msg);
	}

	/**
	 * Idle state with DO_NOT_ISSUE_STOP_NOTIFICATON, reported even when only the bundle is new.
	 */
	@Override
	public void onPaused() {
		final Bundle data = new Bundle();
		data.putBoolean("DO_NOT_ISSUE_STOP_NOTIFICATON", true);
		onStatusUpdate(1, data);
	}

	/**
	 * With the stop flag set (downloads denied during the transfer) the engine is blocked (4);
	 * otherwise it reports error (5) and then idle with no stop notification.
	 */
	@Override
	public void onItemBundle(Bundle data) {
		if (1 == (getStopFlags() & 1)) {
			onStatusUpdate(4, data);
		} else {
			onStatusUpdate(5, data);
			onPaused();
		}
	}

	/**
	 * Bit 1 is set while downloads are stopped because the permission check denied them (see the
	 * permission check message).
	 */
	int getStopFlags() {
		return downloadFlags.isStopped() ? 1 : 0;
	}

	/**
	 * The network came back while no download runs: a resume is queued for the message thread,
	 * which rechecks the permissions once the new network has been recorded.
	 */
	private void onNetworkAvailable() {
		addMessage(createMessage(2));
	}

	/**
	 * The level is unused. An engine not downloading starts when permissions allow; a downloading
	 * one has its thread recheck the conditions.
	 */
	@Override
	public void onBatteryLevelChanged(int level) {
		if (engineStatus.getState() != 0 && checkPermissions() == 0) {
			startDownloading();
		} else if (engineStatus.getState() == 0 && activeThread.get() != null) {
			activeThread.get().recheckConditions();
		}
	}

	/**
	 * Same handling as a battery change.
	 */
	@Override
	public void onPowerConnected() {
		if (engineStatus.getState() != 0 && checkPermissions() == 0) {
			startDownloading();
		} else if (engineStatus.getState() == 0 && activeThread.get() != null) {
			activeThread.get().recheckConditions();
		}
	}

	/**
	 * Records the new network status for the shared network state, then reacts to a CONNECTED
	 * network unless paused: with no download a resume is queued, and while downloading a change
	 * of network type stops the thread with code 519 so the transfer restarts. currentNetwork is
	 * replaced afterwards, so the type test compares old and new.
	 */
	@Override
	public void onConnectivityChange(ConnectivityMonitor.NetworkStatus networkStatus, boolean noConnection) {
		CommonUtil.NetworkState.setNetworkStatus(networkStatus);
		CommonUtil.NetworkState.setWifiManager((WifiManager) CommonUtil.getAppContext().getSystemService("wifi"));
		if (networkStatus != null && networkStatus.getState() == NetworkInfo.State.CONNECTED) {
			if (Logger.isLoggable(4)) {
				Logger.info("c[ " + config.tag + "] onConnectivityChange(): Network gained - current status " + engineStatus.getState());
			}
			if (!paused) {
				if (engineStatus.getState() != 0) {
					onNetworkAvailable();
				} else {
					DownloadThread thread = activeThread.get();
					if (thread != null) {
						try {
							if (currentNetwork != null && networkStatus.getType() != currentNetwork.getType()) {
								if (Logger.isLoggable(4)) {
									Logger.info("c[ " + config.tag
											+ "] onConnectivityChange(): Network type change causing download restart");
								}
								thread.kill(519, this);
							}
						} catch (Exception e) {
							Logger.error("Unhandled exception in downloader connectivity change");
						}
					} else {
						Logger.error("DOWNLOAD status but no download thread");
					}
				}
			}
		}
		if (Logger.isLoggable(3)) {
			Logger.debug("c[ " + config.tag + "] onConnectivityChange(): current connection type is: "
					+ (currentNetwork != null ? (Object) Integer.valueOf(currentNetwork.getType()) : "unknown"));
		}
		currentNetwork = networkStatus;
		// Network completions within 30 seconds of this time try an internal resume.
		lastUpdateTime = System.currentTimeMillis();
		if (Logger.isLoggable(3)) {
			Logger.debug("c[ " + config.tag + "] onConnectivityChange(): new connection type is: "
					+ (currentNetwork != null ? (Object) Integer.valueOf(currentNetwork.getType()) : "unknown"));
		}
	}

	/**
	 * Applies an update reported for an asset. For the active segmented asset, the reported bytes
	 * are added to its size and its segment index advances by one, capped at the segment count (4
	 * of 5 becomes 5, 5 of 5 stays 5). For other assets the queued copy is updated: a segmented
	 * asset saves the named segment, reset first when the update marks it complete, and a plain
	 * file takes the size and is checked for completion.
	 */
	@Override
	public synchronized void onAssetUpdated(IAsset asset, Bundle info) {
		long totalBytesProcessed = info.getLong("virtuoso_file_segment_size", 0L);
		boolean apiCall = info.getBoolean("virtuoso_file_complete", false);
		if (activeThread.get() != null && activeThread.get().asset != null
				&& activeThread.get().asset.getKey().equals(asset.getKey())) {
			if (asset instanceof ISegmentedAsset) {
				IEngVSegmentedFile file = (IEngVSegmentedFile) activeThread.get().asset;

                long currentSize = (long) file.getCurrentSize();
				currentSize += totalBytesProcessed;
				file.setCurrentSize(currentSize);

				int calcSegmentIndex = file.getSegmentIndex() + 1;
                int segmentCount = file.getSegmentCount();
				calcSegmentIndex = Math.min(calcSegmentIndex, segmentCount);
				file.setSegmentIndex(calcSegmentIndex);
			}
		} else {
			// not the active download so get it from the queue
			IIdentifier assetFromQueue = config.storage.get(asset.getId());

			if (asset instanceof ISegmentedAsset) {
				IEngVSegmentedFile segmentedAsset = (IEngVSegmentedFile) assetFromQueue;
                int segId = info.getInt("virtuoso_file_segment", -1);

                SegmentRecord segment = (SegmentRecord) segmentedAsset.getSegmentAt(config.context, segId);

                if (segment != null) {
                    if (apiCall)
                    {
                        segment.reset();
                    }
                    segmentedAsset.isSegmentComplete(config.context, segment);

                    config.storage.getQueue2().updateItem(segmentedAsset, false);
                }
			} else {
				IEngVFile adv = (IEngVFile) assetFromQueue;
				adv.setCurrentSize(totalBytesProcessed);
                config.storage.getQueue2().updateItem(adv, false);
				// The file counts as complete when its size approximately equals its expected
				// size.
				if (CommonUtil.DoubleUtil.approxEquals(adv.getCurrentSize(), adv.getExpectedSize())) {
					//download complete
					config.storage.getQueue2().isPermitted(adv);
				}
			}
		}
	}

	/**
	 * Waits once per download, up to ten seconds in 100 ms steps, for storage reserved by other
	 * workers to be returned, and reports whether the reserve reached 0. Later calls in the same
	 * download return false at once.
	 */
	boolean awaitStorageRelease() {
		boolean result = false;

		if (!config.cancelled.getAndSet(true)) {

			config.lock.lock();
			try {
				final long expiry = System.currentTimeMillis() + 10000;	// set expiry time to 10 seconds
				while (CommonUtil.DoubleUtil.greaterThan(config.storageLimit, 0.0) && System.currentTimeMillis() < expiry) {
					try {
						config.condition.await(100, TimeUnit.MILLISECONDS);
					} catch (InterruptedException e) {
						// just loop around
					}
				}
				// reserved storage is released - else it has taken too long
				result = !(CommonUtil.DoubleUtil.greaterThan(config.storageLimit, 0.0));
			}
			finally {
				config.lock.unlock();
			}
		}
		return result;
	}

    /**
     * Shuts the engine down: stops the handler and TaskListener, stops the active thread with code
     * 519 while keeping its resources, shuts the pools down, then finishes on a background thread
     * and calls the listener's cleanupComplete. A call after the listener was cleared reports
     * completion at once.
     */
    @Override
    public synchronized void setCleanupCallback(CleanupListener listener)
    {
        if(Logger.isLoggable(Log.DEBUG)) Logger.debug("Called cleanup on downloader");
        if(config.listener == null)
        {
            if(Logger.isLoggable(Log.DEBUG)) Logger.debug("Downloader already shutting down");
            if(listener != null) { listener.cleanupComplete(); }
            return;
        }
        // Cancels the periodic permission checks before the handler stops.
        onPrepared();
        ((MessageHandler)messageHandler).stop();
        if(callbackHandler != null)
        {
            // A stopped TaskListener treats an interrupted dependency wait as shutdown rather than
            // an error.
            callbackHandler.markStopped();
        }
        
        final DownloadThread active = activeThread.get();
        if(active != null)
        {
            try
            {
                // retainOnStop is set before kill(519, ...) so that it is in place for
                // that stop.
                active.setRetainOnStop(true);
                active.kill(519, this);
            }
            catch (Exception e)
            {
                
            }
        }
        
        if(downloadExecutor != null)
        {
            // executor is built together with downloadExecutor, so both are shut down when that
            // one exists.
            executor.shutdownNow();
            downloadExecutor.shutdownNow();
        }
        
       new Thread(new Runnable() {
            
            @Override
            public void run()
            {
                // Holding the engine's monitor keeps its synchronized methods from running while
                // the pools are taken down.
                synchronized(DownloadEngine.this)
                {
                    ExecutorService exS = downloadExecutor;
                    if(exS != null)
                    {
                        try
                        {
                            exS.awaitTermination(60, TimeUnit.SECONDS);
                        }
                        catch (InterruptedException e)
                        {
                            Logger.warning("Exception while awaiting thread pool termination");
                        }
                        catch(NullPointerException e)
                        {
                            if(Logger.isLoggable(Log.VERBOSE))
                            {
                                Logger.verbose("NPException while trying to wait on download thread pool termination");
                            }
                        }
                    }
                    downloadExecutor = null;
                    final DownloadThread thread = active;
                    if(thread != null)
                    {
                        try
                        {
                            // The latch reaches zero after both the thread's run and its
                            // completion's onFinished.
                            thread.getFinishedLatch().await(10, TimeUnit.SECONDS);
                        }
                        catch (InterruptedException e)
                        {
                            Logger.warning("Exception while awaiting download thread termination");
                        }
                    }
                    activeThread.set(null);
                    
                    CnCThreadPoolExecutor scheduler = taskScheduler;
                    if(scheduler != null)
                    {
                        // The listener is detached before the scheduler shuts down.
                        scheduler.setListener(null);
                        taskScheduler.shutdown();
                        try
                        {
                            taskScheduler.awaitTermination(60, TimeUnit.SECONDS);
                        }
                        catch (InterruptedException e)
                        {
                            Logger.warning("Exception while awaiting thread pool termination");
                        }
                        catch(NullPointerException e)
                        {
                            if(Logger.isLoggable(Log.VERBOSE))
                            {
                                Logger.verbose("NPException while trying to wait on update thread pool termination");
                            }
                        }
                    }
                    taskScheduler = null;
                    if(callbackHandler != null)
                    {
                        callbackHandler.release();
                    }
                    callbackHandler = null;
                    // Clearing the listener marks cleanup as done for a later call and stops
                    // changeStatus reports.
                    config.listener = null;
                    messageHandler.removeMessages(1);
                    messageHandler.removeMessages(2);
                    messageThread.quit();

                    if(thread != null)
                    {
                        thread.release();
                    }
                    CleanupListener cl = listener;
                    if(cl != null) { cl.cleanupComplete(); }
                    if(Logger.isLoggable(Log.DEBUG)) Logger.debug("Downloader shutdown complete");
                }
            }
        }).start();
    }

    /**
     * Broadcasts the engine state to the client's receiver under the action built from the
     * authority.
     */
    public void broadcastEngineStatus()
    {
        Bundle bundle = new Bundle();
        int status = engineStatus.getState();
        // an auth failure is reported as idle when the server settings report state 4
        bundle.putInt("engineStatus", status == 6 && serverSettings.getAuthenticationStatus() == 4 ? 1 : status);
        NetworkConfig.BroadcastSender.sendBroadcast(config.tag + ".virtuoso.intent.action.ENGINE_STATUS_UPDATE", bundle,
                VirtuosoContentBox.ClientMessageReceiver.class);
    }

    /**
     * Whether another download fits under the maximum number of downloads; a limit of 0 or less means unlimited.
     */
    public boolean isBelowDownloadLimit()
    {
        // Example: 3 allowed with 3 rows in the current downloads cursor returns false.
        long allowed = serverSettings.getMaxPermittedDownloads();
        if (allowed > 0L)
        {
            long current;
            Cursor cursor = null;
            try
            {
                cursor = config.storage.getAssetRepository().getCurrentDownloadsCursor();
                current = cursor.getCount();
            }
            finally
            {
                if (cursor != null)
                {
                    cursor.close();
                }
            }
            if (Logger.isLoggable(Log.DEBUG))
            {
                Logger.debug("c[ " + config.tag + " ] Current Downloads[" + Long.toString(current) + "] Allowed Downloads["
                        + Long.toString(allowed) + "]");
            }
            return current < allowed;
        }
        if (Logger.isLoggable(Log.DEBUG))
        {
            Logger.debug("c[ " + config.tag + " ] Current Downloads[" + Long.toString(0L) + "] Allowed Downloads[unlimited]");
        }
        return true;
    }

    /**
     * Requests an unfiltered resume: run directly on the message thread, queued as message 2
     * elsewhere.
     */
    @Override
    public void onError()
    {
        synchronized (messageLock)
        {
            if (!isOnMessageThread())
            {
                addMessage(createMessage(2));
            }
            else
            {
                doResume(true);
            }
        }
    }

    /**
     * Queues a resume that waits one second on the message thread; called from the message thread
     * it does nothing.
     */
    @Override
    public void onCancelled()
    {
        synchronized (messageLock)
        {
            if (!isOnMessageThread())
            {
                if (Logger.isLoggable(Log.DEBUG))
                {
                    Logger.debug("ADDING DELAYED RESUME MESSAGE ");
                }
                addMessage(createArgMessage(2, 1000));
            }
        }
    }

    /**
     * Engine state codes used throughout: 0 downloading, 1 idle, 2 paused, 3 disabled, 4 blocked,
     * 5 error, 6 authentication failure.
     */
    private String engineStatusName(int status)
    {
        switch (status)
        {
            case 0:
                return "DOWNLOADING";
            case 1:
                return "IDLE";
            case 2:
                return "PAUSED";
            case 3:
                return "DISABLED";
            case 4:
                return "BLOCKED";
            case 5:
                return "ERROR";
            case 6:
                return "AUTH_FAILURE";
            default:
                return "INVALID";
        }
    }

    @Override
    public void onPowerDisconnected() {}

    /**
     * Encrypts data with an AES/GCM key derived from values held in the settings.
     */
    private static class CredentialCipher
    {
        static
        {
            "0123456789ABCDEF".toCharArray();
        }

        /**
         * Returns the first available PBKDF2 factory of three algorithm names tried in turn; when
         * none exists the last NoSuchAlgorithmException is thrown.
         */
        private static SecretKeyFactory keyFactory() throws Exception
        {
            SecretKeyFactory instance;
            try
            {
                instance = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
                if (Logger.isLoggable(Log.DEBUG))
                    Logger.debug("PBKDF2WithHmacSHA1");
            }
            catch (NoSuchAlgorithmException e)
            {
                try
                {
                    instance = SecretKeyFactory.getInstance("PBEWITHHMACSHA1");
                    if (Logger.isLoggable(Log.DEBUG))
                        Logger.debug("PBEWITHHMACSHA1");
                }
                catch (NoSuchAlgorithmException e2)
                {
                    try
                    {
                        instance = SecretKeyFactory.getInstance("PBEWITHHMACSHA");
                        if (Logger.isLoggable(Log.DEBUG))
                            Logger.debug("PBEWITHHMACSHA");
                    }
                    catch (NoSuchAlgorithmException e3)
                    {
                        Logger.error("Exhausted algorithm attempts");
                        throw e3;
                    }
                }
            }
            return instance;
        }

        /**
         * Returns the random 12 byte IV followed by the encrypted data.
         */
        static byte[] encrypt(KeyMaterial material, byte[] data) throws Exception
        {
            // A new random IV for each call, since GCM needs a unique IV for each encryption under
            // one key.
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            // The key is derived again on every call from the settings' seed and salt.
            byte[] encrypted = aesEncrypt(deriveKey(material.seed.toCharArray(), material.salt), data, iv);
            // Example: a 32-byte cipher output gives a 44-byte array with the IV first.
            return ByteBuffer.allocate(encrypted.length + 12).put(iv).put(encrypted).array();
        }

        /**
         * Salt from the "simpleWidgetTextLength" setting, Base64 without padding; an empty value
         * throws.
         */
        private static byte[] salt(SettingsRegistry settings)
        {
            String value = settings.getValue("simpleWidgetTextLength");
            if (TextUtils.isEmpty(value))
            {
                throw new RuntimeException("Invalid Salt");
            }
            return Base64.decode(value, Base64.NO_PADDING);
        }

        private static byte[] aesEncrypt(byte[] key, byte[] data, byte[] iv) throws Exception
        {
            SecretKeySpec spec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, spec, new IvParameterSpec(iv));
            return cipher.doFinal(data);
        }

        /**
         * PBKDF2 with 1,000 iterations and a key length of eight bits per salt byte, so a 16-byte
         * salt gives a 128-bit AES key and a 32-byte salt a 256-bit key.
         */
        private static byte[] deriveKey(char[] password, byte[] salt) throws Exception
        {
            PBEKeySpec spec = new PBEKeySpec(password, salt, 1000, salt.length * 8);
            SecretKeyFactory factory = keyFactory();
            try
            {
                return factory.generateSecret(spec).getEncoded();
            }
            catch (InvalidKeySpecException e)
            {
                Logger.error("InvalidKeySpecException: " + e.getMessage());
                throw e;
            }
        }

        /**
         * Password from the "simpleWidgetLineLength" setting; an empty value throws.
         */
        private static String seed(SettingsRegistry settings)
        {
            String value = settings.getValue("simpleWidgetLineLength");
            if (TextUtils.isEmpty(value))
            {
                throw new RuntimeException("Invalid Seed");
            }
            return value;
        }

        /**
         * Read again for each key file written.
         */
        static KeyMaterial loadKeyMaterial(SettingsRegistry settings)
        {
            KeyMaterial material = new KeyMaterial();
            material.seed = seed(settings);
            material.salt = salt(settings);
            return material;
        }

        private static class KeyMaterial
        {
            String seed;
            byte[] salt;
        }
    }

    /**
     * Inner class for keeping track of byte totals for the asset download operation.
     *
     */
    private static class ByteCounter
    {
        /**
         * True while the primary download transfers; the periodic permission check runs only while
         * it is set.
         */
        boolean active = false;
        /**
         * Bytes added by the last attempt; downloadWithRetries retries after an exception only
         * when this is above 0.
         */
        long bytes = 0;
        /**
         * Consecutive failures: at 2 downloadWithRetries waits 2.5 s before retrying, and at
         * MAX_REPETITIVE_NETWORK_ERRORS it gives up with 12.
         */
        int count = 0;

        public synchronized void addBytes( long l )
        {
            bytes += l;
        }
    }

    /**
     * A Runnable that unwraps a wrapped download message task, marks it completed and
     * submits it to the executor while holding the lock.
     *
     */
    static class LockedTaskRunnable implements java.lang.Runnable
    {
        private final java.lang.Runnable task;
        private final ThreadPoolExecutor executor;
        private final CnCReentrantLock lock;

        /**
         * Constructor
         *
         * @param runnable The wrapped task to monitor
         * @param executor The executor used to run the unwrapped task
         * @param lock The lock to use
         */
        LockedTaskRunnable(java.lang.Runnable runnable, ThreadPoolExecutor executor, CnCReentrantLock lock)
        {
            this.task = runnable;
            this.executor = executor;
            this.lock = lock;
        }

        /**
         * Tasks that are not wrappers are dropped.
         */
        @Override
        public void run()
        {
            if (task instanceof WrappedTask)
            {
                try
                {
                    lock.lock();
                    // Set the task to completed and run it
                    DownloadMessageTask t = (DownloadMessageTask)((WrappedTask)task).getWrapped();
                    t.setCompleted(true);
                    executor.submit(t);
                }
                finally
                {
                    lock.unlock();
                }
            }
        }
    }

	/**
	 * Puts a rejected download task back on its executor.
	 */
	static class ResubmitRunnable implements Runnable {
		private final Runnable task;
		private final ThreadPoolExecutor executor;
		private final CnCReentrantLock lock;

		ResubmitRunnable(Runnable task, ThreadPoolExecutor executor, CnCReentrantLock lock) {
			this.task = task;
			this.executor = executor;
			this.lock = lock;
		}

		/**
		 * Same steps as LockedTaskRunnable.run: unwrap, mark completed and resubmit under the
		 * lock; other tasks are dropped.
		 */
		@Override
		public void run() {
			if (task instanceof WrappedTask) {
				try {
					lock.lock();
					DownloadMessageTask downloadTask = (DownloadMessageTask) ((WrappedTask) task).getWrapped();
					downloadTask.setCompleted(true);
					executor.submit(downloadTask);
				} finally {
					lock.unlock();
				}
			}
		}
	}

	/**
	 * Accepts a task only when none of the given tasks it depends on are still pending.
	 */
	static class DependencyCondition implements CnCReentrantLock.Predicate<DownloadKey> {
		private List<DownloadKey> pending;

		public DependencyCondition(List<DownloadKey> pending) {
			this.pending = pending;
		}

		@Override
		public boolean test(DownloadKey key) {
			// Same test as DependencyChecker, logging at verbose level.
			if (key.isPending()) {
				for (DownloadKey other : pending) {
					if (key.conflictsWith(other)) {
						Logger.verbose("Dependancy : " + other + " not yet complete for " + key);
						return false;
					}
				}
				Logger.verbose("Dependancies for " + key + "completed ");
			}
			return true;
		}
	}

	/**
	 * One unit of update work. segmentId is the message type (7, 8, 9, 10, 20 or 30), segment the
	 * asset, segmentData the segment record or null, and messageType the download result carried
	 * by completion and sanity check work.
	 */
	final static class SegmentWork
	{
		final int 					segmentId;
		final DownloadableAsset 	segment;
		/**
		 * Set only for asset types 4 and 10 and null for plain files; TaskListener tracks
		 * dependencies only for work where it is set.
		 */
		final IEngVSegmentedFile 	segmentFile;
		/**
		 * Not final: purgeDependencies retags it with 16, 17 or 515 for a removed asset.
		 */
		int						 	messageType;
		final DownloadThread 		thread;
		final DownloadEngine 		downloader;
		final SegmentRecord		segmentData;

		
		/**
		 * Dependency keys handed to the task: the work's own key expanded by type.
		 */
		DownloadKey [] getInitialMessages()
		{
			return expandMessage( new DownloadKey((segmentData == null ? segment.getId() : segmentData.getId()),segmentId ) );
		}
		
		/**
		 * Keys this type depends on, all for the same id. Example for asset 42: REQUEUE (7) and
		 * PROGRESS (10) depend on nothing, RESCHEDULE (8) on (42, 10), PROGRESS_CHECK (9) on (42,
		 * 8), ASSET_COMPLETE (20) on types 7, 8, 9, 10, 15 and 30, and ASSET_SANITY_CHECK (30) on
		 * the same list without 30. Other types throw.
		 */
		DownloadKey [] expandMessage(DownloadKey message)
		{
			switch(message.priority)
			{
			case -1:
			case 0:
				return new DownloadKey[]{};

			case 7:
				return new DownloadKey[]{};

			case 8:
				return new DownloadKey[]{new DownloadKey(message.id, 10) };

			case 9:
				return new DownloadKey[]{new DownloadKey(message.id, 8) };

			case 10:
				return new DownloadKey[]{};

			case 20:
				return new DownloadKey[]{new DownloadKey(message.id, 8), new DownloadKey(message.id, 9), new DownloadKey(message.id, 10), new DownloadKey(message.id, 7), new DownloadKey(message.id, 15), new DownloadKey(message.id, 30) };

			case 30:
				return new DownloadKey[]{new DownloadKey(message.id, 8), new DownloadKey(message.id, 9), new DownloadKey(message.id, 10), new DownloadKey(message.id, 7), new DownloadKey(message.id, 15) };

			default:
				throw new IllegalArgumentException("Not  A DownloadMessage Type");
			}
		}
		
		/**
		 * Segment work, with messageType -1.
		 */
		SegmentWork(final int segmentId, final IEngVSegmentedFile segmentFile, final SegmentRecord segmentData, final DownloadThread thread, final DownloadEngine downloader)
		{
			this(segmentId, segmentFile, segmentData, -1, thread, downloader);
		}

		/**
		 * Asset-level work with no segment record; messageType carries the result code.
		 */
		SegmentWork(final int segmentId, final DownloadableAsset segment, final int messageType, final DownloadThread thread, final DownloadEngine downloader)
		{
			this(segmentId, segment, null, messageType, thread, downloader);
		}
		

		SegmentWork(final int segmentId,  final DownloadableAsset segment, final SegmentRecord segmentData, final int messageType, final DownloadThread thread, final DownloadEngine downloader)
		{
			this.segmentId = segmentId;
			// asset types 4 and 10 are segmented files
			this.segmentFile = ((segment.getType() ==  4 || segment.getType() ==  10 ) ?  ((IEngVSegmentedFile)segment) : null);
			this.segment = segment;
			this.segmentData = segmentData;
			this.messageType = messageType;
			this.thread = thread;
			this.downloader = downloader;
		}
	}

	/**
	 * Execution hooks of the update scheduler. acceptSubmit registers each segmented message
	 * task's key in dependencies or folds it into a queued duplicate, acceptExecute blocks a task
	 * on lockHandle until no conflicting key is pending, and onFinish removes the key and wakes
	 * waiters. Each of these holds the shared lock while it touches the lists.
	 */
	private static class TaskListener implements CnCThreadPoolExecutor.ExecutionListener
	{
		private CnCReentrantLock.PredicateCondition lockHandle;
		private CnCReentrantLock lock;
		private List<DownloadKey> dependencies;
		/**
		 * The engine's activeDownloads list, used as the retry list.
		 */
		private List<DownloadKey> retries;
		/**
		 * Set by markStopped; an interrupted dependency wait is then logged as shutdown and
		 * acceptExecute still returns true.
		 */
		private boolean stopped = false;
		private OrderedBlockingDeque<PriorityTask> queue;
		private CnCThreadPoolExecutor scheduler;
		
		private String threadLabel()
		{
			return  " ThreadId: (" + Thread.currentThread().getId()  + ") ";
		}
		
		public TaskListener(final CnCReentrantLock l, final List<DownloadKey> dependencies,  final List<DownloadKey>retries, CnCReentrantLock.PredicateCondition handle, CnCThreadPoolExecutor scheduler, OrderedBlockingDeque<PriorityTask> queue)
		{
			lock = l;
			this.dependencies = dependencies;
			this.retries = retries;
			lockHandle = handle;
			this.scheduler = scheduler;
			this.queue = queue;
		}
		
		
		/**
		 * Compares the segment's size with its duration value, as a diagnostic in onFinish.
		 */
		private boolean verifySize(SegmentRecord segment)
		{
			boolean result = false;
			double bytesTotal = segment.getDuration();
		    double bytes = segment.getSize();
			
	
			if ( CommonUtil.DoubleUtil.approxEquals(bytes, bytesTotal) )
			{
				result = true;
			}
			else
			{
				Logger.warn("Current size does not match content length: " + "current size: " + bytes  + ", content length: " + bytesTotal);
			}

		    return result;   
		}
		
		/**
		 * Asks the queue to replace a queued task whose key equals key with a task built from it
		 * and the new one. When priorities differ the new task's key is used and, for a tracked
		 * task, both result lists are merged; otherwise the queued task's list is kept. Returns
		 * the queue's answer.
		 */
		private boolean tryReplace(final DownloadMessageTask task, final DownloadKey key)
		{
			try
			{
				lock.lock();
			  return  queue.replace(task, new Transformer<Runnable, Runnable>() {

				@SuppressWarnings("unchecked")
				@Override
				public Runnable apply(Runnable arg0) {
					ValueTask<DownloadKey> other = (ValueTask<DownloadKey>)arg0;
					
					if ( other.getResult().equals(key) )
					{
						FutureTask<DownloadKey> newTask = (FutureTask<DownloadKey>)arg0;
						DownloadKey newKey = key;
						List<DownloadKey> list;
						
						if ( task.getResult().priority != key.priority )
						{
							newKey = task.getResult();
							if ( newTask instanceof TrackedTask<?>)
							{
							  TrackedTask<DownloadKey>  dm = (TrackedTask<DownloadKey>)newTask;
							  list = new ArrayList<DownloadKey>((other.getResultList()));
							  list.addAll(task.getResultList());
							}
							else
							{
								list = Collections.emptyList();
							}
						}
						else
						{
							list = other.getResultList();
						}
						
						return scheduler.createTask(newTask, task, newKey, list);
					}
					
					return null;
				}
			  });
			}
			finally
			{
				lock.unlock();
			}
			
		}
		
		@Override
		public void onBeforeExecute(Runnable arg0, Thread arg1) 
		{
			
			if ( arg0 instanceof Named ) 
			{
				
			Logger.debug(threadLabel() +
					"Starting Run for " + 
					((Named)arg0).getName() +
					" thread : " +  arg1.getName());
			}
		}

		@Override
		public void onSubmit(Runnable arg0, Future<?> arg1) {
			if ( arg0 instanceof Named )
			{
			    Logger.debug(threadLabel() + "Submitted " + ((Named)arg0).getName() + " for Execution");
			}
		}

		@Override
		public boolean onAfterExecute(Runnable arg0, Throwable arg1) {
            if (arg0 instanceof Named)
            {
                Logger.debug(threadLabel() + "Ending Run for " + ((Named)arg0).getName());
            }
			// Returning false leaves any error with the task's result.
			return false;
		}

		@Override
		public void onStart(Thread arg0, Runnable arg1) {
			if ( arg1 instanceof TrackedTask<?> )
			{
			   @SuppressWarnings("unchecked")
			   TrackedTask<DownloadKey> dm = ((TrackedTask<DownloadKey> )arg1);
			   Logger.debug(threadLabel() + "Starting Execution for " + dm.getResult()  + " named: " + ((Named)dm.getWrapped()).getName() + " in thread : " + arg0.getName());
			}
		}

		/**
		 * Decides whether a message task is queued; only tasks for segmented assets are tracked. A
		 * key already pending is folded into the queued task and refused; a key awaiting retry is
		 * refused unless the task was marked completed; a PROGRESS_CHECK whose RESCHEDULE is
		 * pending replaces it and takes over its key. Accepted tasks register their key.
		 */
		@Override
		public boolean acceptSubmit(Runnable arg0)
		{
			String threadLabel = threadLabel();
			
			try
			{
			    boolean result = true;
			    lock.lock();
			    
			    if ( arg0 instanceof DownloadMessageTask )
			    {
			    		DownloadMessageTask message = (DownloadMessageTask)arg0;
			    	
			    		if ( message.message.segmentFile != null )
			    		{   
			    		   // Example: a second PROGRESS for segment 7 while (7, 10) is pending
			    		   // replaces the queued one and is itself refused when the replace
			    		   // succeeds.
			    		   if ( dependencies.contains(message.getResult()))
		    		       {
			    			   boolean replaced = tryReplace(message, message.getResult());
			    			   result = !replaced;
			    		       Logger.debug(threadLabel + "NOT Storing submission of " + message.getName() + " one already submitted for processing. Tried replace with result " + replaced);
		    		       }
			    		   else if ( retries.contains(message.getResult() ))
			    		   {
			    			   if ( message.isCompleted() )
			    			   {
			    			      Logger.debug(threadLabel + " Storing submission of Retry : " + message.getName());
			    			      retries.remove(message.getResult());
			    			   }
			    			   else 
			    			   {
			    		          Logger.debug(threadLabel + "NOT Storing submission of " + message.getName() + " one already awaiting retry.");		    				   
			    				   result = false;
			    			   }
			    		   }
			    		   else if (  message.getResult().isReplaceable() && dependencies.contains(message.getResult().asReplacement()))
			    		   {
			    			   // Example: PROGRESS_CHECK (7, 9) while (7, 8) is pending replaces
			    			   // the queued RESCHEDULE, and (7, 8) in the list becomes (7, 9).
			    			   DownloadKey replacement = message.getResult().asReplacement();
			    			   
			    			   boolean replaced = tryReplace(message, replacement);
			    			   
			    			   result = !replaced;
			    			   
			    			   if ( replaced )
			    			   {
			    				   int index = dependencies.indexOf(replacement);
			    			       
			    				   if ( index >= 0 )
			    					   dependencies.remove(index);
			    				   
			    				   dependencies.add(new DownloadKey(message.getResult()));
			    			   }
	    		       
	    		              Logger.debug(threadLabel + "NOT Storing submission of " + message.getName() + " upgrading already submitted task for processing. Tried replace with result " + replaced);
			    		   }
		    		       else
		    		       {
		    		          Logger.debug(threadLabel + " Storing submission of : " + message.getName());
		    		       }
			    	
			    		   if ( result)
			    		   {
			    			   dependencies.add(new DownloadKey(message.getResult()));
			    		   }
			    		}
			    }
			    
			   return result;
			}
			finally
			{
		       lock.unlock();
			}
		}

		/**
		 * Called before a tracked task runs; blocks until lockHandle's DependencyChecker lets the
		 * task's key through, returning false only when interrupted outside shutdown.
		 */
		@SuppressWarnings("unchecked")
		@Override
		public boolean acceptExecute(Runnable arg0) 
		{
			boolean result = true;
			
			if ( arg0 instanceof TrackedTask<?> )
		    {
			    String threadLabel = threadLabel();
				
				try
				{
				   lock.lock();
				   
				   TrackedTask<DownloadKey> task = (TrackedTask<DownloadKey>)arg0;
				   
				   DownloadMessageTask dm = ((DownloadMessageTask)task.getWrapped());
				   
				   Logger.debug(threadLabel + " - Permit Execution request for " + dm);
				   Logger.debug(threadLabel + " - Permit Execution dependencies list :  " + dependencies);
		    		    
		    	   Logger.debug(threadLabel + "awaiting dependancyCondition");
		    	   
		    	   // on an aborted thread, messages 20 and 30 with kill code 17, 16 or 515 run without waiting for dependencies
		    	   if ( dm.message.thread != null )
		    	   {
		    		   if (dm.message.thread.aborted.get()  ) 
		    		   {
		    			   if ( (dm.message.segmentId == 30 || dm.message.segmentId == 20) && 
		    					(dm.message.thread.killCode.intValue() == 17 || dm.message.thread.killCode.intValue() == 16 || dm.message.thread.killCode.intValue() == 515))
		    			   {
		    				   return true;
		    			   }
		    			   
		    		   }
		    	   }
		    	   
		    	   
		    	   lockHandle.awaitOn(dm.getResult());
		    	   
		    	   
		    	   Logger.debug(threadLabel + "dependancyCondition okay");
		    		    
				}
				catch (InterruptedException e) 
				{
					if ( !stopped )
					{
			           Logger.error(threadLabel + " Permit Execution request interrupted .");
			           e.printStackTrace();
			           result = false;
					}
					else
					{
				        if ( Logger.isLoggable(2) )
				        {
				           Logger.verbose(threadLabel +" Permit execution request interrupted for shutdown");
				        }
					}
				}
				finally
				{
					lock.unlock();
					
				}
				
		        Logger.debug(threadLabel + " Permit Execution request okay = " + result);
				
			}
			
			return result;
		}

		/**
		 * After a tracked message task runs, removes one occurrence of its key from dependencies
		 * for segmented work and signals all waiters, so blocked tasks test their keys again.
		 */
		@SuppressWarnings("unchecked")
		@Override
		public void onFinish(Runnable arg0, Throwable arg1) 
		{
			if ( arg0 instanceof TrackedTask<?> )
		    {
				try
				{
				   lock.lock();
				   Runnable wrapped = ((TrackedTask<DownloadKey>)arg0).getWrapped();
				   
				   if ( wrapped instanceof DownloadMessageTask )
				   {
					   DownloadMessageTask dm = (DownloadMessageTask)wrapped;

					   if ( dm.message.segmentFile != null )
					   {
                           Logger.debug(threadLabel() + "Ending Execution  for " + 
                                dm.getResult() + " named: " + dm.getName() + " of type " + messageTypeName(dm.what));

                           int index = dependencies.indexOf(dm.getResult());

                           if (index >= 0 )
                           {
                              dependencies.remove(index);
                              Logger.debug(threadLabel() + " Removed " + dm.getResult() + " from dependency list.");
                           }
                           else
                           {
                              Logger.warn(threadLabel() + " could NOT remove " + dm.getResult() + " from dependency list index less than 0.");
                           }

                           // Finished PROGRESS_CHECK work has its segment size checked, for
                           // logging only.
                           if ( dm.what == 9 )
                           {
                        	   if ( dm.message.segmentData != null && dm.message.thread != null )
                        	   {
                        		   Logger.debug(threadLabel() + "onEndRun Unregistering  " + dm.message.segmentData.getId() + " from loaded set");
                        		   
                        		   if ( !verifySize(dm.message.segmentData) )
                        		   {
                        			   Logger.error(threadLabel() + "onEndRun of  SEGMENT_COMPLETE " + dm.message.segmentData.getId() + " is not  correct size");
                        		   }
                        		   
                        	   }
                           }
                            Logger.debug(threadLabel() + " onAfterExecute Removing tracker of  "  + dm.getName());                           
                            Logger.debug(threadLabel() + "onAfterExecute Tracking Progress Runnables  " + dependencies.size());
					   }
					
                       Logger.debug(threadLabel() + "onAfterExecute Signalling conditions for continue");                           
                       lockHandle.signalAll();
				   }
				
				}
				finally
				{
				   lock.unlock();
				}
		    }
		}
		
		/**
		 * Drops the scheduler and queue references at the end of cleanup.
		 */
		public void release()
		{
			this.scheduler = null;
			this.queue = null;
		}
		
		public void markStopped()
		{
			stopped = true;
		}
		
	}

/**
 * Key of a queued download message: the id it belongs to and the message type.
 */
static class DownloadKey
{


  public final int id;
  /**
   * Holds the message type (7, 8, 9, 10, 15, 20, 30, or -1 and 0).
   */
  public final int priority;

  DownloadKey(int id, int priority)
  {
    this.id = id;
    this.priority = priority;
  }

  DownloadKey(DownloadKey key)
  {
    this(key.id, key.priority);
  }


  public boolean isReplaceable()
  {
    return this.priority == 9;
  }

  public boolean conflictsWith(DownloadKey downloadMessage)
  {
    boolean isReplacing = false;
    switch (this.priority)
    {
      case -1:
      case 0:
      case 7:
      case 10:
        break;
      case 8:
        isReplacing = downloadMessage.priority == 10 && downloadMessage.id == this.id;
        break;
      case 9:
        isReplacing = downloadMessage.priority == 8 && downloadMessage.id == this.id;
        break;
      case 20:
        if (
                downloadMessage.priority == 8
                        ||
                        downloadMessage.priority == 9
                        ||
                        downloadMessage.priority == 10
                        ||
                        downloadMessage.priority == 7
                        ||
                        downloadMessage.priority == 30
                )
        {
          isReplacing = true;
        }
        break;
      case 30:
        isReplacing = downloadMessage.priority == 8
                || downloadMessage.priority == 9
                || downloadMessage.priority == 10
                || downloadMessage.priority == 7;
        break;
      default:
        throw new IllegalArgumentException("Not  A DownloadMessage Type");
    }
    return isReplacing;
  }


  public boolean isPending()
  {
    switch (this.priority)
    {
      case -1:
      case 0:
      case 7:
      case 10:
        return false;
    }
    return true;
  }

  public DownloadKey asReplacement()
  {
    if (this.priority != 9)
      throw new IllegalArgumentException("Not a valid replacable identifier: " + this.priority);
    return new DownloadKey(this.id, 8);
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o)
      return true;
    if (o == null)
      return false;
    if ((o instanceof DownloadKey))
    {
      return ((this.id == ((DownloadKey) o).id) && this.priority == ((DownloadKey) o).priority);
    }
    return false;
  }

  @Override public int hashCode() {
    int result = 17;
    result = 31 * result + id;
    result = 31 * result + this.priority;
    result = 31 * result + super.hashCode();
    return result;
  }

  @Override
  public String toString()
  {
    return "_id : " + this.id + ", Priority : " +priority;
  }



}

static class DownloadMessageTask extends com.briridor.virtuososdk.internal.interfaces.concurrent.BaseEvent.DependantRunnable<DownloadKey,DownloadMessageTask>
  implements com.briridor.virtuososdk.internal.interfaces.concurrent.ExecutorHooks.Attachable
{
  private com.briridor.virtuososdk.internal.interfaces.concurrent.ExecutorHooks callback;
  TaskResult result;
  private boolean completed = false;
  private final com.briridor.virtuososdk.internal.interfaces.concurrent.Named.IntPair descriptor;
  private final String name;
  final int what;
  final SegmentWork message;
  private final DownloadState state;

  public DownloadMessageTask(Message m, com.briridor.virtuososdk.internal.interfaces.concurrent.Named.IntPair pair,
  PriorityThreadPoolExecutor.Callback completion)
  {
    super(m.what, completion, new DownloadKey(pair.first,m.what),((SegmentWork)m.obj).getInitialMessages());
    descriptor = pair;
    name = "update_"+pair.first+"_"+pair.second+"_"+m.what+"_"+DownloadEngine.messageTypeName(m.what);
    Logger.trace("Created  : DownloadMessage: "+getName() + "with _id " + String.valueOf(getKey()));
    this.what = m.what;
    this.message = (SegmentWork) m.obj;
    this.state = this.message.thread.params;
  }

  private void notifyListener(IEngVSegmentedFile file, boolean paused, boolean success)
  {
    Bundle data = new Bundle();
    data.putParcelable("virtuoso_file", file);
    data.putBoolean("download_success", success);
    state.listener.onPaused(this.message.downloader, data, paused);
  }

  private boolean doProgress(boolean reschedule)
  {
    message.segmentFile.isSegmentComplete(CommonUtil.getAppContext(), message.segmentData);

    if (!reschedule)
      message.thread.lastUpdate = System.currentTimeMillis();

    message.segmentFile.isSegmentComplete(CommonUtil.getAppContext(), message.segmentData);

    notifyListener(message.segmentFile, reschedule, true);
    return true;
  }

  private boolean doAssetComplete()
  {

    Logger.trace("c[ " + state.tag + "] ++ doNewAssetComplete");
    {
      synchronized (message.thread.killCodesLock) {
        try
        {
          switch (message.segment.getType())
          {
            case 1:
            case 4:
            case 9:
            case 10:
              Logger.trace("c[ " + state.tag + "]  doNewAssetComplete handle completion");
              message.thread.handleFileCompletion(message.messageType, message.segment);

            break;
            default:
              Logger.error("c[ " + state.tag + "] doAssetComplete invalid contentType[" + message.segment.getType() + "] completion reason -> " + message.messageType);
              break;

          }
          Logger.trace("c[ " + state.tag + "]  doNewAssetComplete handle kill");
          message.thread.handleKillCodes(message.messageType,message.thread.manager);
        }
        catch (final Exception e)
        {
          Logger.error("c[ " + state.tag + "] Uncaught exception in Download Completion: ", e);
        }
        finally
        {
          // Clears the slot only while it still holds this message's thread, so a secondary
          // download leaves the primary thread registered.
          this.message.downloader.activeThread.compareAndSet(this.message.thread, null);
          if(message.segmentFile != null)message.segmentFile.release();
          Logger.trace("c[ " + state.tag + "]  doNewAssetComplete requesting next");
          this.message.thread.onFinished();
        }
      }
      Logger.trace("c[ " + state.tag + "] -- doNewAssetComplete");
    }
    return true;
  }

  private int doAssetSanityCheck()
    {
      final String apId = "doNewAssetSanityCheck";
      if (Logger.isLoggable(3)) {
        Logger.debug("++ " + apId);
      }

      // any message type other than 0 is returned unchanged
      int killCodes = message.messageType;
      if ((message.messageType == 0) ) {
        if (!message.thread.isFinished()) {
          SegmentSanityChecker checker = new SegmentSanityChecker(message.segment, state, message.thread);
          boolean sanityCheckPassed = checker.checkFragmentCount(state.retryCount);
          if (!sanityCheckPassed) {
            Logger.info("doAssetSanityCheck manifest incomplete");
          }
          else {
            sanityCheckPassed = checker.validateContentLengths(state.retryCount);
            if (!sanityCheckPassed) {
              Logger.info("doAssetSanityCheck invalid content length");
            }
          }


          if (sanityCheckPassed == false) {
            if (Logger.isLoggable(3)) {
              Logger.debug(" doAssetSanityCheck failed handling invalid content");
            }
            // try and fix the sanity failure if possible; its codes count only if the content is still invalid
            int recoveryCodes = checker.handleSanityFailure(message.thread.manager);
            sanityCheckPassed = true;

            boolean contentRecovered = checker.checkFragmentCount(state.retryCount);
            if (!contentRecovered) {
              Logger.warn( "doAssetSanityCheck manifest incomplete after attempted recovery");
              sanityCheckPassed = false;
              killCodes = recoveryCodes;
            }
            else {
              contentRecovered = checker.validateContentLengths(state.retryCount);
              if (!contentRecovered) {
                Logger.warn( "doAssetSanityCheck invalid content length after attempted recovery");
                sanityCheckPassed = false;
                killCodes = recoveryCodes;
              }
            }
          }

          if ((sanityCheckPassed) && (Logger.isLoggable(3)))
            Logger.debug(" " + apId + " passed");
          if ((sanityCheckPassed) && (message.segment.getType() == 4)) {
            double completedSize = checker.getCompletedSize();
            IEngVSegmentedFile dsf = (IEngVSegmentedFile)message.segment;
            dsf.setDuration(completedSize);
          }



          if ((killCodes == 0) && (message.segment.getType() == 4)) {
            IEngVSegmentedFile f = (IEngVSegmentedFile)message.segment;
            if (f.getErroredSegmentCount() > 0) {
              if (Logger.isLoggable(3)) {
                Logger.debug(" " + apId + " has errored segments - removing them...");
              }
              int numRemoved = checker.deleteIncompleteSegments(message.thread.manager);
              Logger.warn("Removed incomplete Segments : " + numRemoved);
            }
            if (Logger.isLoggable(3)) {
              Logger.debug("fetching licenses if needed");
            }
            boolean isProtected = f.isReady();
            boolean supportedProtection = f.isLive();
            boolean hasLicenses = f.isDownloadable(state.context);

            if (isProtected && supportedProtection && !hasLicenses) {
            	DrmRefreshWorker.triggerRefresh(CommonUtil.getAppContext(), f.getKey());
            	Logger.debug("Scheduling fetch of missing licenses for asset in sanity check");
            } else {
            	if (Logger.isLoggable(3)) {
        		    	Logger.debug("Not fetching licenses protected: " + isProtected + ", supportedProtection:" + supportedProtection + ", hasLicenses:" + hasLicenses);
        	    }
            }
          }
        }
      }
      if (Logger.isLoggable(3)) {
        Logger.debug("-- " + apId + " passed");
      }
      return killCodes;
    }

  private boolean doRequeue()
  {
    message.thread.sendStarted();
    return true;
  }

  private boolean doProgressCheck()
  {

    // progress never exceeds the estimated size
    double estFileSize = message.segmentFile.getEstimatedSize();
    double currentProgress = message.segmentFile.getCurrentSize();
    double progressDiff = Math.min(currentProgress, estFileSize);

    int p = (int)((progressDiff * 100) / estFileSize);

    boolean p2w = (state.config.minUpdatePercent < 100) &&
            (p > 0) &&
            (p % state.config.minUpdatePercent == 0) ;

    boolean matched = false;
    if (p2w)
    {
      int report = message.thread.counter.get();
      if((p - report) >= state.config.minUpdatePercent)
      {
        matched  =  message.thread.counter.compareAndSet(report, p);
      }
    }
    return doProgress(!matched);
  }


  private boolean doReschedule()
  {
    message.segmentFile.isSegmentComplete(CommonUtil.getAppContext(), message.segmentData);

	  if (message.thread.isProgressDue())
	  {
      notifyListener(message.segmentFile, false, false);
    }
  	  return true;
    }

    @Override
  public String getName()
  {
    return name;
  }

  @Override
  public void attach(com.briridor.virtuososdk.internal.interfaces.concurrent.ExecutorHooks hooks)
  {
    callback = hooks;
  }



  public <T> TaskResult<T> getResult2()
  {
    return result;
  }

  public void setCompleted(boolean completed) {
    this.completed = completed;
  }

  public boolean isCompleted() {
    return completed;
  }

  @Override public void run()
  {
    try
    {
      if (callback != null)
      {
        callback.onBeforeExecute(this, Thread.currentThread());
      }
      Logger.trace("DownloadMessage: " + getName());

      // while flushing only completion (20) and sanity check (30) messages run
      if (state.paused && what != 30 && what != 20)
      {
        Logger.trace("DownloadMessage: " + getName() + " not running because of flush :" + state.paused + " and Message: " + messageTypeName(what));
        result = new TaskResult(getKey(), -1);
      }
      else
      {
        Logger.trace("DownloadMessage: " + getName() + " Starting "+ messageTypeName(what));

        switch (what)
        {
          case 20:
            result = new TaskResult(getKey(), doAssetComplete());
            break;

          case 30:
            result = new TaskResult(getKey(), doAssetSanityCheck());
            break;

          case 7:
            result = new TaskResult(getKey(), doRequeue());
            break;

          case 8:
            result = new TaskResult(getKey(), doReschedule());
            break;

          case 9:
            result = new TaskResult(getKey(), doProgressCheck());
            break;

          case 10:
            result = new TaskResult(getKey(), doProgress(false));
            break;

          default:
            result = new TaskResult(getKey(), -1);
            Logger.error("UNHANDLED DOWNLOAD MESSAGE " + message);
            break;
        }

        Logger.trace("DownloadMessage: " + getName() + " completed " + messageTypeName(what));
      }
    }
    catch (Throwable e)
    {
      Throwable error = e;
      if (callback != null && callback.onAfterExecute(this, error))
      {
        error = null;
      }
      callback = null;
      if (result == null)
      {
        result = new TaskResult(getKey(), -1);
      }
      if (error != null)
      {
        result.error = error;
      }
      return;
    }
    if (callback != null)
    {
      callback.onAfterExecute(this, null);
    }
    callback = null;
    if (result == null)
    {
      result = new TaskResult(getKey(), -1);
    }
  }

  @Override public String toString()
  {
    return "{ super={ "+super.toString()+" },\r\n" +
            "DownloadProgressRunnable={, name='" + name + '\'' +", assetDescriptor=" + descriptor +
            '}' +
    '}';
  }

  @Override
  public boolean isRetained()
  {
    return true;
  }

  public static class TaskResult<T>
  {
    Throwable error;
    T result;
    TaskResult(DownloadKey key, T result){
      this.result = result;
    }
    public T getResult()
    {
      return result;
    }
  }
}

  /**
   * No objects of this class allowed to be instantiated except from within this class.
   */
  private static class EngineStatusObserver implements EngineCallback
  {
    private final com.briridor.virtuososdk.internal.interfaces.download.StateListener listener;
    private final com.briridor.virtuososdk.internal.interfaces.download.DownloadController session;
    private VirtuosoEngineStatus status;
    private final CountDownLatch latch;
    
    public EngineStatusObserver(CountDownLatch latch, com.briridor.virtuososdk.internal.interfaces.download.StateListener l, com.briridor.virtuososdk.internal.interfaces.download.DownloadController session)
    {
      this.listener = l;
      this.session = session;
      status = new VirtuosoEngineStatus();
      this.latch = latch;
      status.setState(0);
    }
    
    @Override
    public void onStatusUpdate(int state,Bundle statusData)
    {
      status.setState(state);
      status.setBundle(statusData);
      VirtuosoEngineStatus notification = new VirtuosoEngineStatus();
      notification.setBundle(statusData);
      notification.setState(state);
      Bundle data = new Bundle();
      data.putInt("download_update_type", 0);
      data.putParcelable("download_update_data", notification);
      listener.onStateChanged(session, 0, data);
      if (latch != null)
        latch.countDown();  
    }
    
    @Override
    public VirtuosoEngineStatus getStatus()
    {
      return status;
    }

    @Override
    public void onPrepared() {
  }

    @Override
    public void onPaused()
    {
      onStatusUpdate(1, null);
    }

    @Override
    public void onResumed() {
  }

    @Override
    public void onCancelled() {
  }

    @Override
    public void onStopped() {
  }

    @Override
    public void onError() {
  }

    @Override
    public void onItemBundle(Bundle data) {
        onStatusUpdate(5, data);
    }
  }

	static class MessageHandler extends Handler {
		private boolean stopped = false;

		public MessageHandler(Looper iLooper) {
			super(iLooper);
		}

		public boolean isStopped() {
			return stopped;
		}

		public void stop() {
			stopped = true;
		}

		// 1: state messages, 2: permission check, 3: recovery of a download thread
		@Override
		public void handleMessage(Message msg) {
			if (stopped) return;
			switch (msg.what) {
			case 1:
				DownloadEngine engine = (DownloadEngine) msg.obj;
				if (null != engine) {
					try {
						engine.processNextMessage();
					} catch (Exception e) {
						Logger.error("Exception in state messages at top level " + e.getMessage());
					}
				} else {
					Logger.error("Found NULL DownloaderImpl handling message in iMessageHandler");
				}
				break;
			case 3:
				DownloadHolder holder = (DownloadHolder) msg.obj;
				if (null != holder) {
					DownloadEngine downloader = holder.downloader;
					if (null != downloader) {
						try {
							downloader.checkRecoverDownloader(holder.thread);
						} catch (Exception e) {
							Logger.error("Exception while trying to recover downloader from unknown state");
						}
					} else {
						Logger.error("Found NULL DownloaderImpl handling message in iHandler");
					}
				} else {
					Logger.error("Found NULL payload handling message in iHandler");
				}
				break;
			case 2:
				DownloadEngine obj = (DownloadEngine) msg.obj;
				if (null != obj) {
					try {
						if (!obj.byteCounter.active) {
							// nothing is downloading
						} else if (obj.downloadFlags.isStopped()) {
							// downloads are already blocked
						} else {
							boolean bAllowed = false;
							int denyReason = obj.checkPermissions();
							if (Logger.isLoggable(3)) {
								Logger.debug("Permission is: [" + denyReason + "] - " + DownloadBlockReason.blockReasonName(denyReason));
							}
							if (denyReason != 0) {
								if (Logger.isLoggable(4)) {
									Logger.info("Downloads not permitted: " + denyReason);
								}
								obj.downloadFlags.attempts = denyReason;
								obj.downloadFlags.retries = 1;
								bAllowed = true;
								obj.downloadFlags.setActive(true);
							}

							if (obj.byteCounter.active && !bAllowed) {
								obj.onResumed();
							}
						}
					} catch (Exception e) {
						Logger.error("Exception in check permissions at top level", e);
					}
				} else {
					Logger.error("Found NULL DownlaoderImpl handling message in iHandler");
				}
				break;
			default:
				Logger.error("c[] Wrong message " + msg.what);
				break;
			}
		}
	}

	private static class DownloadSession {
		private int throttleFactor = 1;
		private int threadPriority = 10;
		private int threadSleep = 1;
		private int bufferSize = 100 * 1024; // default 100K
		private long minUpdateInterval = 3000L;
		private int minUpdatePercent = 1;
		private int defaultWorkers = 10;
		private int maxWorkerThreads = 5;
		private int minWorkerThreads = 2;

		DownloadSession(int threadModifier) {
			this.setThrottleFactor(threadModifier);
		}

		int getThreadPriority()	{
			return threadPriority;
		}

		void setUpdatePercent(int i) {
			setUpdateThrottle(this.minUpdateInterval, i);
		}

		void setUpdateInterval(long i) {
			setUpdateThrottle(i, this.minUpdatePercent);
		}

		void setUpdateThrottle(long interval, int percent) {
			this.minUpdateInterval = interval;
			this.minUpdatePercent = percent;
		}

		synchronized void setThrottleFactor(int factor) {
			if ( factor <= 0 ) {
				factor = 1;
			}
			if ( factor > 100 ) {
				factor = 100;
			}

			throttleFactor = factor;
			//set the number of workers based on the throttle
			int workers = Math.max(1, throttleFactor / 10);
			this.maxWorkerThreads = Math.max(1, 5 - (int)(-throttleFactor*0.05f));
			this.minWorkerThreads = Math.max(1, 2 - (int)(-throttleFactor*0.02f));

			threadPriority = 1;
			bufferSize = Math.min( 100 * 1024 / throttleFactor + 1024, 100 * 1024);
			Math.min( 100 * 1024 / throttleFactor + 1024, 64 * 1024);
			threadSleep = workers * throttleFactor;
			if (Logger.isLoggable(2)) {
				Logger.verbose(DownloadSession.class.getName(), "Setting Throttle Factor: " + this.toString());
			}
		}

		@Override
		public String toString() {
			return "mThrottleDownloadFactor: " + throttleFactor + " mThreadPriority: " + threadPriority +
					" mThreadSleep: " + threadSleep + " mDownloadBufferSize: " + bufferSize +
					" mMinimumUpdateInterval: " + minUpdateInterval + " mMinimumUpdateIntervalPercent: " + minUpdatePercent +
					" mMaxWorkerThreads: " + maxWorkerThreads + " mMinWorkerThreads: " + minWorkerThreads;
		}
	}

	private static class DelegatingObserver implements SessionListener {
		private final StateListener listener;
		private final ByteCounter stats;
		private final DownloadFlags permission;
		private final SessionListener forward;

		public DelegatingObserver(StateListener notify,
				SessionListener orig) {
			this.listener = notify;
			stats = new ByteCounter();
			permission = new DownloadFlags();
			forward = orig;
		}

		@Override
		public void onCreated(DownloadController engine, Bundle ext) {
			if ( forward != null )
			{
				forward.onCreated(engine, ext);
			}
		}

		@Override
		public void onDestroyed() {
			if ( forward != null )
			{
				forward.onDestroyed();
			}
		}

		@Override
		public void onAction(DownloadController engine, int action,
				Parcelable config) {
			if ( Logger.isLoggable(3) ){
				Logger.debug( "secondary download update " + action );
			}
			listener.onStateChanged(engine, action, config);
		}

		@Override
		public void onPaused(DownloadController engine, Bundle ext, boolean isAuto) {
		}

		@Override
		public void onResumed(DownloadController engine, Bundle ext, boolean isAuto) {
			listener.onStateChanged(engine, 2, ext );
		}

		/**
		 * The expiry of the secondary download's asset is handled by the primary listener.
		 */
		public void expire() {
			if ( forward != null )
			{
				forward.expire();
			}
		}

		public ByteCounter getStats() {
			return stats;
		}

		public DownloadFlags getPermission() {
			return permission;
		}
	}

    static class DownloadThread extends Thread {

        // Maps a failure reason and its sub code to a kill code.
        private int mapKillCode( int reason, int code) {
            switch (reason) {
                case 0:
                    if ( code == 2 ) return 15;
                    if ( code == 3 ) return 16;
                    if ( code == 4 ) return 17;
                    break;
                case 1:
                    return 1;
                case 2:
                    return 3;
                case 3:
                    return 4;
                case 4:
                    return 5;
                case 5:
                    return 2;
                case 6:
                    break;
                case 7:
                    return 7;
                case 8:
                    return 19;
                default:
                    return 14;
            }
            return 18;
        }

        // Maps a kill code to a status code.
        private int mapStatusCode( int statusId, boolean before) {

            switch ( statusId) {
                case 0:
                    return 10;
                case 6:
                    return 4;
                case 27:
                    return 18;
                case 515:
                    return 5;
                case 518:
                    return 4;
                case 12:
                    return 3;
                case 13:
                case 17:
                    return 11;
                case 16:
                    return 5;
                case 23:
                    return 16;
                case 24:
                    return 17;
                case 8:
                    return 5;
                case 9:
                    return 6;
                case 10:
                    return 7;
                case 19:
                    return 12;
                case 20:
                    return 13;
                case 21:
                    return 14;
            }
            return 1;
        }


        private void prefetchSize(SegmentRecord sr) {
            if (sr.getLength() > 0 || sr.isEncrypted()) {
                return;
            }
            HttpURLConnection conn = null;
            try {
                URL url = new URL(sr.getKeyUri());
                conn = openConnection(url);
                applyHeaders(conn, requestHeaders);
                applyHeaders(conn, asset.getExtras());

                // apply bundle to segments
                applyHeaders(conn, sr.getSegmentExtras());

                setRequestHeader(conn, "Range", PREFETCH_BYTE_RANGE);
                conn.connect();
                int responseCode = conn.getResponseCode();
                double contentEstimate = 0;
                if (responseCode == HttpURLConnection.HTTP_PARTIAL) {
                    contentEstimate = contentLength(conn, false);
                    sr.setProgress(contentEstimate);
                } else if (responseCode == HttpURLConnection.HTTP_OK) {
                    contentEstimate = contentLength(conn, true);
                    sr.setProgress(contentEstimate);
                } else {
                    contentEstimate = estimateSegmentSize(sr);
                }
                if (contentEstimate >= 0) {
                    manager.queueSegmentMessage((IEngVSegmentedFile) asset, sr, this);
                }
            } catch (Exception e) {
                Logger.warn("Encountered issue while trying to prefetch size on low segment count asset: " + e.getMessage());
            } finally {
                if (conn != null) {
                    closeStream(conn);
                    conn.disconnect();
                }
            }
        }


        private final DownloadState params;
        private final EngineCallback callback;

        private DownloadEngine manager;
        private final ByteCounter byteCounter;
        private final DownloadFlags flags;

        private DownloadableAsset asset;
        private MemoryStats assetFile;
        private AtomicBoolean cancelRequested;


        private String errorMessage;



        /**
         * Headers sent with all requests.
         */
        private Bundle requestHeaders;

        /**
         * When set, onFinished() leaves the callback and the manager reference untouched.
         */
        private boolean paused = false;
        private boolean finished2;

        private AtomicInteger retryCount = new AtomicInteger();

        /**
         * Set once the download has been aborted through kill().
         */
        private AtomicBoolean aborted = new AtomicBoolean(false);

        /**
         * Completed is used as a check against the abort flag.  If set to 'true', kill codes
         * received later are handled directly, since the process is already finished.
         */
        private boolean completed = false;

        /**
         * The kill code identifies why a download operation was aborted.
         */
        private Integer killCode = null;

        /**
         * All kill codes received for this download.
         */
        private List<Integer> killCodes = new ArrayList<>();

        private final Object killCodesLock = new Object();

        private final EngServerSettings engineSettings;

        private EngSettings downloadData;

        private SettingsRegistry fileStore;


        private boolean awaitDisabled;

        private boolean finished = false;

        DownloadThread(DownloadableAsset asset, DownloadEngine manager, DownloadState params, EngineCallback callback, SessionListener dataSource, ByteCounter byteCounter, DownloadFlags flags)
        {
            super("VirtuosoSecondaryDownloadThread-" + asset.getId());

            manager.initExecutors();

            awaitDisabled = false;

            latch = new CountDownLatch(2);

            this.manager = manager;
            this.params = params;
            this.callback = callback;
            this.listener = dataSource;
            this.byteCounter = byteCounter;
            this.flags = flags;
            this.requestHeaders = manager.lastBundle;
            this.engineSettings = manager.serverSettings;
            this.downloadData = manager.authorizer;
            this.fileStore = manager.settings;
            this.eventBus = manager.settings2;
            this.lastUpdate = 0;
            this.counter.set(0);
            this.asset = asset;
            completed = false;
            assetFile = new MemoryStats(params.context);
            cancelRequested = new AtomicBoolean(false);
            errorMessage = "";


            if ( manager.keyStore == null) {
                try {
                    fileSource = new TlsSocketFactory( fileStore.getValue("root_keystore_dir_path"), params.tag );
                    manager.keyStore = fileSource;
                }
                catch (Exception e) {
                    Logger.error("problem loading security for downloader",e);
                }

            } else {
                fileSource = manager.keyStore;
            }


        }

        protected void setRequestHeader(HttpURLConnection urlConnection, String key, String value)
        {
            urlConnection.setRequestProperty(key, value);
        }

        protected void setDefaultHeaders(HttpURLConnection urlConnection)
        {
            urlConnection.setRequestProperty("Accept-Encoding", "identity");
            urlConnection.setRequestProperty("Connection", "Keep-Alive");
        }

        /**
         * Sets every entry of the bundle as a request header.
         */
        protected void addBundleHeaders(HttpURLConnection urlConnection, Bundle bundle)
        {
            if (bundle != null) {
                for (String key : bundle.keySet()) {
                    setRequestHeader(urlConnection, key, bundle.getString(key));
                }
            }
        }

        /**
         * Called to indicate to the downloader to retain the resources for resuming of the
         * same downloaded item later.
         * @param retainOnStop If <code>true</code> then onFinished() does not notify the
         *                     callback that the download stopped.
         */
        public void setRetainOnStop(boolean retainOnStop)
        {
            paused = retainOnStop;
        }


        /**
         * Informs the thread which condition aborted the download.  A code of 0 stops the
         * download without changing a kill code already set.
         *
         * @param code The kill code.
         * @param manager The engine that handles kill codes once completion has already run.
         */
        void kill(int code, DownloadEngine manager)
        {
            synchronized (killCodesLock) {
                if (Logger.isLoggable(Log.INFO)) {
                    Logger.debug("c[ " + params.tag + "] kill Download:  uuid -> " + asset.getKey() + " Reason -> " + code);
                }
                switch (code) {
                    case 0:
                    case 2:
                    case 15:
                    case 18:
                    case 517:
                    case 519:
                        break;
                    case 16:
                    case 17:
                    case 515:
                        int id = asset.getId();
                        int count = params.storage.getQueue2().queryRetryCount(id);
                        asset.setRetryCount(count);
                        break;
                    default:
                        throw new IllegalArgumentException("Invalid kill code " + code);
                }

                boolean aborted2 = aborted.get();
                if (!completed) {
                    if ((!aborted2) && (code != 0)) {
                        this.killCode = code;
                    }

                    killCodes.add(code);
                    aborted.set(true);
                } else {
                    if (Logger.isLoggable(Log.INFO)) {
                        Logger.debug("c[ " + params.tag + "] kill file completion already run received code " + code);
                    }
                    killCodes.add(code);
                    handleKillCodes(0, manager);
                    this.killCode = code;
                }
                if (Logger.isLoggable(Log.INFO)) {
                    Logger.debug("c[ " + params.tag + "] kill Download: code -> " + this.killCode);
                }
            }
        }

        public void release()
        {
            manager = null;
            asset = null;
            assetFile = null;
            downloadData = null;
        }

        /**
         * @return Returns the paused state of the download context.
         */
        public boolean isFinished()
        {
            return params.paused;
        }

        /**
         * Updates the http.maxConnections system property to the wanted value and makes
         * sure http.keepAlive is enabled.
         * @param maxConnections the wanted maximum number of connections
         */
        void setMaxConnections(int maxConnections) {
            String prop = System.getProperty("http.maxConnections");

            int max = 0;

            if (!TextUtils.isEmpty(prop)) {

                max = Integer.valueOf(prop);
            }
            if (Logger.isLoggable(Log.DEBUG)) {
                Logger.info("checking http.maxConnections current=" + max + " want=" + maxConnections);
            }
            if ((max != maxConnections)) {
                if (Logger.isLoggable(Log.DEBUG)) {
                    Logger.info("attempting to update http.maxConnections to " + maxConnections);
                }
                System.setProperty("http.maxConnections", "" + maxConnections);

                if (Logger.isLoggable(Log.DEBUG)) {
                    Logger.info("after set the property http.maxConnections is: " + System.getProperty("http.maxConnections"));
                }
                prop = System.getProperty("http.keepAlive");
            } else{
                if (Logger.isLoggable(Log.DEBUG)) {
                    Logger.info("property http.maxConnections is already good at " + max);
                }
                prop = System.getProperty("http.keepAlive");

            }
            if (Logger.isLoggable(Log.DEBUG)) {
                Logger.info("property http.keepAlive is  " + prop);
            }
            if (TextUtils.isEmpty(prop) || "false".equalsIgnoreCase(prop)) {
                System.setProperty("http.keepAlive", "true");
                if (Logger.isLoggable(Log.DEBUG)) {
                    Logger.info("property http.keepAlive is  now set as: "+ System.getProperty("http.keepAlive"));
                }
            }
         }



        volatile boolean cancelled = false;

        private CountDownLatch latch;

        public CountDownLatch getFinishedLatch()
        {
            return latch;
        }

        public void requestStop() {
            cancelled = true;
        }

        /**
         * A battery, power or settings change while downloading: the permissions are checked
         * again, and a denial stops the download the way the periodic permission check does,
         * through the download flags.
         */
        void recheckConditions() {
            DownloadEngine engine = manager;
            if (engine != null && !flags.isStopped()) {
                int denyReason = engine.checkPermissions();
                if (denyReason != 0) {
                    if (Logger.isLoggable(4)) {
                        Logger.info("Downloads not permitted: " + denyReason);
                    }
                    flags.attempts = denyReason;
                    flags.retries = 1;
                    flags.setActive(true);
                }
            }
        }




        @SuppressLint("NewApi")
        @Override
        public void run()
        {
            try
            {
                if (Logger.isLoggable(Log.INFO))
                {
                    Logger.debug("c[ " + params.tag + "] Download thread started");
                }
                assetFile.refresh(params.context);
                if ( Logger.isLoggable( Log.INFO ) ) {
                    Logger.debug("Start run download Memory on " + asset.getKey() + "  " + assetFile.toString());
                }

                DownloadProfile prof = DownloadProfile.getDefault();

                setMaxConnections(prof.resolveDownloadThreads(downloadData));


                if (asset.getDownloadAttempts() != 11)
                {
                    int state = callback.getStatus().getState();
                    IAssetPermission lastPermission = null;
                    if ( state != 0) {
                        callback.onStatusUpdate(0, null);
                    }

                    int failureCount = asset.getFailureCount();

                    boolean permitted;
                    int permissionCode;


                    if (!manager.isBelowDownloadLimit()) {
                        if ( failureCount > -1 ) {
                            try {
                                ContentValues values = new ContentValues();
                                values.put("assetId", asset.getFilePath() );
                                values.put("uuid", asset.getKey() );
                                values.put("reason", "DOWNLOAD ERROR:MPD");
                                params.context.getContentResolver().insert( DendColumns.buildDendUri(params.tag), values);
                                ScheduledRequestWorker.runDownloadEndPermissionNow(params.context);
                            } catch (Exception e) {
                                Logger.error("could not add a Download End Permission request for " + asset.getFilePath());
                            }
                        }

                        permitted = false;
                        permissionCode = -301;
                    }
                    else
                    if (CommonUtil.requiresPermission(asset, engineSettings, downloadData)) {

                        if (failureCount <= -1 && asset.getPermission() != null) {
                            try {
                                ScheduledRequestWorker.runDownloadEndPermissionNow(params.context);
                                ScheduledRequestWorker.runDownloadRemovedNow(params.context);
                                ScheduledRequestWorker.acquireSyncLock(params.context, "DOWNLOADER");

                                ServerResponse response = BackplaneAssetSync.requestDownloadStart(params.context, asset.getFilePath(), asset.getKey(), asset.getState());
                                lastPermission = new AssetPermissionResponse(response);
                                int code = lastPermission.getPermissionCode();
                                permitted = CommonUtil.isSuccess(code);
                                permissionCode = CommonUtil.normalizeResultCode(code);

                            } finally {
                                ScheduledRequestWorker.releaseSyncLock(params.context, "DOWNLOADER");
                            }
                        } else {
                            IAssetPermission assetPermission = asset.getPermission();
                            if (assetPermission != null) {
                                permitted = assetPermission.isPermitted();
                                permissionCode = assetPermission.getPermissionCode();
                            } else{
                                Logger.warn("Downloader encountered asset requiring permission with empty last permission response");
                                permitted = (failureCount == -1 || failureCount == 0);
                                permissionCode = failureCount;
                            }
                        }
                    }
                    else
                    {
                        permitted = true;
                        permissionCode = failureCount;
                    }

                    asset.setErrorCode(permissionCode);

                    int previousErrorCode = asset.getDownloadAttempts();


                    if (lastPermission != null )
                        asset.setPermission(lastPermission);


                    sendUpdate(1, asset);



                    if (!permitted)
                    {
                        int value;
                        switch (permissionCode) {
                            case -301:
                                value = 19;
                                if (lastPermission == null) {
                                    asset.setErrorCode(-1);
                                } else {
                                    asset.setErrorCode(failureCount);
                                }
                                break;
                            case -300:
                                value = 23;
                                break;
                            case -64:
                                value = 24;
                                break;
                            case -63:
                                value = 520;
                                asset.setErrorCode(-1);
                                break;
                            case -62:
                                value = 21;
                                break;
                            case -61:
                                value = 20;
                                break;
                            default:
                                if ( permissionCode > 0 )
                                    value = 23;
                                else
                                    value = 22;
                                break;
                        }
                        manager.enqueueItem(asset, value, this);
                    }
                    else
                        {
                        byteCounter.count = 0;

                        cancelled = false;


                        params.config.setThrottleFactor(
                                manager.getConcurrency(CommonUtil.getAppContext(), params.tag));

                        int id = downloadWithRetries();

                        recordCellUsage(0, true);
                        if (this.aborted.get()) {
                            id = this.killCode;
                        }
                        if ( id == 7 || id == 518) {
                            int perm2 = manager.checkPermissions();
                            if ( id == 518 ) {

                                if (!flags.isStopped() && ( perm2 == 7 || perm2 == 1 ) ) {
                                    id = 7;
                                }
                            }
                            if ( id == 7 &&  !flags.isStopped() && perm2 == 0 &&
                                    previousErrorCode == 4 &&
                                    byteCounter.count < MAX_REPETITIVE_NETWORK_ERRORS) {
                                if (Logger.isLoggable(Log.DEBUG)) {
                                    Logger.info("Downloader overriding completion state due to previous repetitive network errors on asset: " + asset.getFilePath());
                                }
                                id = 518;
                            }
                        }
                        /**
                         * Finished the download, so we reset our DownloadFlags object.
                         */
                        flags.reset();


                        manager.queueAddAsset(asset, id, this);

                    }


                }
                else
                {
                    manager.enqueueItem(asset, 13, this);
                }
            }
            catch (Exception ex)
            {


                if (!awaitDisabled) {
                    Bundle b = new Bundle();
                    b.putInt("failure_reason", 14 );
                    b.putParcelable("virtuoso_file", asset);
                    callback.onItemBundle(b);
                }

                Logger.error("c[ " + params.tag + "] Uncaught exception in Download Thread: ", ex );
            }
            this.latch.countDown();
            if (Logger.isLoggable(Log.DEBUG))
            {
                Logger.info("VirtuosoDownloadThread run finished");
            }

        }

        /**
         * Post run processing of the secondary download thread.  Unless the download is
         * retained on stop, the callback is told that the download stopped and the manager
         * reference is released.
         */
        public void onFinished()
        {
            if (!paused)
            {
                callback.onStopped();
                manager = null;
            }
            latch.countDown();

        }

        public void setExtras(Bundle extras) {
            this.requestHeaders = extras;
        }

        private String fileExtension;

        private AtomicInteger masterStatus = new AtomicInteger();

        private long lastUpdate = 0;

        private AtomicInteger counter = new AtomicInteger();

        private SSLSocketFactory socketFactory = null;

        private final SessionListener listener;

        private EventStore eventBus;

        /**
         * Sets up the state needed for the download of the given asset.
         */
        DownloadThread(DownloadableAsset asset, DownloadEngine downloadHandler, DownloadState params)
        {
            super("VirtuosoDownloadThread-" + asset.getId());
            downloadHandler.initExecutors();

            awaitDisabled = true;
            latch = new CountDownLatch(2);
            this.manager = downloadHandler;
            this.params = params;
            this.callback = downloadHandler;
            this.listener = params.listener;
            this.byteCounter = downloadHandler.byteCounter;
            this.flags = downloadHandler.downloadFlags;
            this.requestHeaders = downloadHandler.lastBundle;
            this.engineSettings = manager.serverSettings;
            this.downloadData = manager.authorizer;
            this.fileStore = manager.settings;
            this.eventBus = downloadHandler.settings2;
            lastUpdate = 0;
            counter.set(0);

            this.asset = asset;
            completed = false;

            assetFile = new MemoryStats(params.context);
            cancelRequested = new AtomicBoolean(false);
            errorMessage = "";

            if(this.manager.keyStore == null)
            {
                try
                {
                    fileSource = new TlsSocketFactory(this.manager.settings.getValue("root_keystore_dir_path"), this.params.tag);
                    this.manager.keyStore = fileSource;
                }
                catch (Exception e)
                {
                    Logger.error("problem loading security for downloader", e);
                }
            }
            else
            {
                fileSource = downloadHandler.keyStore;
            }
            
        }

        private void downloadSegments(IEngVSegmentedFile seg, int mstatus, CountDownLatch latch) throws IOException
        {
            SegmentCursor cursor = null;
            boolean inline = false;

            int vCount = seg.getSegmentCount();
            int sCount = seg.getRemainingSegmentCount();

            if (Logger.isLoggable(Log.DEBUG))
                Logger.debug("Segmented asset has segment count of:  " + vCount);

            // prefetch segment sizes for small assets and type 10 assets
            if ( (vCount < 8) || (sCount < 8 && sCount > 0) || seg.getType() == 10 )
            {
                if (vCount < 8 || seg.getType() == 10)
                    inline = true;
                try
                {
                    cursor = seg.getSegmentCursor(params.context);
                    while (cursor.hasNext())
                    {
                        ISegment s = cursor.next();
                        if (s == null)
                            break;
                        if (s instanceof SegmentRecord)
                        {
                            if (inline)
                            {
                                ((SegmentRecord) s).setIndex(2);
                            }
                            prefetchSize((SegmentRecord) s);
                        }
                    }
                }
                catch (Exception e)
                {
                    Logger.warning("Encountered issue while iterating segments in low segment count asset to prefetch sizes: " + e.getMessage());
                }
                finally
                {
                    if (cursor != null)
                    {
                        cursor.close();
                    }
                }
            }

            if ( vCount >= 8 && seg.getType() != 10)
            {
            	new SegmentQueue(seg, mstatus, latch).start3();
            }
            else
            {
                seg.finishSegments();

                finished = true;
                
                masterStatus.set(0);
                retryCount.set(0);

                AtomicBoolean abort = new AtomicBoolean(false);
                try
                {
                    while (true)
                    {
                        SegmentRecord status;
                        int fstatus;
                        status = seg.getSegmentStatus(CommonUtil.getAppContext());
                        if (status != null)
                        {
                            fstatus = 0;
                            do
                            {
                                // 516: throughput drop
                                if (fstatus == 516)
                                {
                                    if (Logger.isLoggable(Log.DEBUG))
                                        Logger.debug("fragment download returned THROUGHPUT_DROP");
                                }

                                fstatus = downloadFragment2(seg, status, mstatus, abort);
                                if (Logger.isLoggable(Log.DEBUG))
                                    Logger.debug("fragment download returned " + " mstatus: " + masterStatus.get() + " fstatus: " + fstatus);

                                if (aborted.get())
                                {
                                    fstatus = killCode;
                                }

                            }
                            while (fstatus == 516);

                            masterStatus.set(fstatus);
                            retryCount.set(fstatus);

                            if (fstatus == 0)
                            {
                                seg.markSegmentDone(status.getIndex());
                                continue;
                            }
                            abort.compareAndSet(false, true);
                        }
                        byteCounter.count = 0;
                        break;
                    }
                }
                catch (Exception x)
                {
                    Logger.error("exception on fragment ", x);
                }
                finally
                {
                    if (Logger.isLoggable(Log.DEBUG))
                        Logger.debug("worker finished with abort " + abort.get() + " mstatus: " + masterStatus.get());
                    if (Logger.isLoggable(Log.VERBOSE))
                        Logger.verbose("Signalling complete");
                    latch.countDown();
                }

            }
        }

        private void notifyFragment(IEngVSegmentedFile segments2, SegmentRecord fragment)
        {            
            manager.postAddMessage(segments2, fragment, this);
        }

		private void logHeaders(String label, Set<Map.Entry<String, List<String>>> headers) {
			if (Logger.isLevelEnabled(3)){
				StringBuilder builder = new StringBuilder();
				builder.append(label).append(":\r\n");
				for (Map.Entry<String, List<String>> entry : headers) {
					builder.append("\t");
					builder.append(entry.getKey()).append(":[\r\n");
					for (String val : entry.getValue()) {
						builder.append("\t\t").append(val).append("\r\n");
					}
					builder.append("]\r\n");
				}
				Logger.debug(builder.toString());
			}
		}

		private void closeStream(HttpURLConnection connection) {
			try {
				//close down the unused stream
				InputStream in = connection.getInputStream();
				if (in != null) {
					in.close();
				}
			} catch (IOException ex) {
				Logger.info("Issue closing unused inputstream " + ex.getMessage());
			}
		}

		private void applyHeaders(HttpURLConnection connection, Bundle extras) {
			addBundleHeaders(connection, extras);
		}

		private boolean isMimeAccepted(SegmentRecord segment, DownloadableAsset asset, String mime){
			boolean accepted = true;
			
			if (segment.isSkipped()) {
				return true;
			}
			
			// if the download system does not return a mime, assume it is ok.
			if (TextUtils.isEmpty(mime)){
				return true;
			}
			// identify segment type and also type of parent if applicable
			int targetType = segment.getType();
			int parentType = -1;
			if (asset instanceof IEngVSegmentedFile){
				 parentType = ((IEngVSegmentedFile)asset).getAssetType();
			}

			// by default we are accepting
			boolean matched = true;
			ArrayList<String> types = new ArrayList<String>();

			// always accept binary mimes
			boolean isBinary = false;
			// lower the mime for compare
			String mimLow = mime.toLowerCase(Locale.US);
			// binary types commonly returned from site
			if(mimLow.contains("application/binary") || mimLow.contains("binary/octet-stream") || mimLow.contains("application/octet-stream")) {
				isBinary = true;
			}
			
			// ignore issues if this is just binary type mime
			if(!isBinary){
				types.add("application/binary");
				types.add("binary/octet-stream");
				types.add("application/octet-stream");

				switch (targetType){
					case 2:
					case 3:
					{
						// media and text track types
						matched = mimLow.contains("audio/") || mimLow.contains("video/")
								|| mimLow.contains("text/vtt") || mimLow.contains("application/ttml+xml");
						if (!matched) {
							types.add("audio/");
							types.add("video/");
							types.add("text/vtt");
							types.add("application/ttml+xml");
							// compare to accepted mimes of the parent
							if (parentType != -1) {
								matched = downloadData.getMimeTypeSettings().isMimeTypeAllowed(parentType, targetType, mime, types);
							}
						}
					}
					break;

					case 4:
					case 5:
					{
						matched = MimeTypes.matches(mime, types);
						if (!matched && parentType != -1){
							matched = downloadData.getMimeTypeSettings().isMimeTypeAllowed(parentType, targetType, mime, types);
						}
					}
					break;
				}
			}

			if (!matched) {
				if (!NetworkConfig.isDebug() && !mimLow.contains("text/html") && !mimLow.contains("text/xml")) {
					// record the mismatch once as an error event, but accept the fragment
					if (cancelRequested.compareAndSet(false, true)) {
						String msg = invalidMimeMessage(segment.getKeyUri(), mime, types);
						long size = 	(long) asset.getProgressValue();
						eventBus.recordError(asset.getFilePath(), asset.getKey(), msg, size);
					}
				} else {
					// html/xml responses, or debug mode, reject the fragment
					accepted = false;
				}
				if (!accepted) {
					synchronized(errorMessage) {
						if (errorMessage.isEmpty()) {
							errorMessage = invalidMimeMessage(segment.getKeyUri(), mime, types);
						}
					}
				}

				Logger.warn("[parent: " + segment.getParentId()
						+ ", id: " + segment.getId() + "] Returning MIME-MISMATCH for fragment of type "
						+ FileSegmentTypes.segmentTypeName(segment.getType()) + " with " + mime);
				matched = accepted;
			}

			return matched;
		}

		private double estimateSegmentSize(SegmentRecord segment) {
			double size = -1;
			HttpURLConnection dlConn = null;
			try{
				dlConn  = openConnection(new URL(segment.getKeyUri()));
				applyHeaders(dlConn, requestHeaders);
				applyHeaders(dlConn, asset.getExtras());
				applyHeaders(dlConn, segment.getSegmentExtras());
				//prepare connection for HEAD request
				dlConn.setRequestMethod("HEAD");
				dlConn.connect();
				int statusCode = dlConn.getResponseCode();
				if(statusCode >= 200 && statusCode < 300) {
					size = contentLength(dlConn,true);
					//set the segment progress to the fetched size
					segment.setProgress(size);
				}
			} catch (Exception ex) {
				Logger.error("Encountered issue while trying to prefetch size on low segment count asset: " + ex.getMessage());
			} finally {
				if(dlConn != null) {
					closeStream(dlConn);
					dlConn.disconnect();
				}
			}

			return size;
		}

		private void reportProgress(int inc){
			if (!awaitDisabled){
				return;
			}

			double downloadTimeSeconds = (double)(CommonUtil.getSdkConfig().getClock().getNow()) / 1000 - asset.getDownloadedBytes();
			
			long dataIncrement = 0;
			if (asset instanceof ISegmentedAsset){
				dataIncrement = ((ISegmentedAsset)asset).getSegmentSize();
			}
			
			eventBus.recordProgress(asset.getFilePath(), asset.getKey(), (long) asset.getProgressValue(), dataIncrement, downloadTimeSeconds);
		}

		private synchronized void recordCellUsage(int bytes, boolean force)
		{
			params.priority += bytes;
			long nowNanos = System.nanoTime();
			long delta = TimeUnit.NANOSECONDS.toSeconds(nowNanos-params.bytesDownloaded);
			if (delta <= 30L && !force) { return; }
			params.bytesDownloaded = System.nanoTime();
			final int cellBytes = params.priority;
			params.priority = 0;
			final SessionListener manager = params.listener;
			if(manager == null){
				Logger.error("Cannot send a quota update, observer removed!");
			}else
			{
				//sending on separate thread
				new Thread(new Runnable(){
					@Override
					public void run() {
						Bundle b = new Bundle();
						b.putInt("bearer", 2);
						b.putInt("bearer_action", 1);
						b.putInt("bearer_data_usage", cellBytes);
						if (Logger.isLoggable(3)){
							Logger.info("Sending cell quota update: " + cellBytes);
						}
						manager.onCreated(DownloadThread.this.manager, b);
					}
				}).start();
			}
		}

		/**
		 * Throttle check on update
		 * 
		 * @return true if an update is due
		 */
		private synchronized boolean isProgressDue(){
			boolean callback = false;
			long now = System.currentTimeMillis();
			if ((now - lastUpdate) >= params.config.minUpdateInterval) {
				callback = true;
				lastUpdate = now;
			}
			return callback;
		}

		private void applyThrottle(int throttle){
			asset.setSegmentCount(throttle);
			sendStarted();
		}

		private int doDownload() throws Exception {

			if (Logger.isLoggable(3)) {
				Logger.info("c[ " + params.tag + "] DownloadItem");
			}
			byteCounter.active = true;
			callback.onResumed();

			boolean noCell = CommonUtil.NetworkUtil.isMobileNetwork(params.context);

			// log the network state
			CommonUtil.NetworkUtil.logNetworkState(params.context);

			noCell = !noCell;

			if (Logger.isLoggable(3)) {
				if(!noCell)
					Logger.info( "USING CELL NETWORK");
				else
					Logger.info( "USING WIFI NETWORK");

			}

			if (flags.isStopped()){
			    //download has not yet started, kill it off
			    DownloadFlags flagSnapshot = flags;
				int attempts = flagSnapshot.attempts;
				int retries = flagSnapshot.retries;
				if (Logger.isLoggable(3)) {
					Logger.info("downloadItem(): Download being stopped: " + attempts);
				}
				callback.onPrepared();
				return mapKillCode(attempts, retries);
			}
			
			if (manager.checkPermissions() != 0) {
				int code = manager.checkPermissions();
				if (Logger.isLoggable(4)){
					Logger.verbose("Downloads not permitted: " + code);
				}
				callback.onPrepared();
                return failDownload(code);
			}
			
			if (awaitDisabled){
				//stop any running jobs before the download
				((CnCThreadPoolExecutor) manager.taskScheduler).cancel();
			}
			
			int code = 0;
			
			try {
				if (awaitDisabled){
					params.throughputLong.markStart();
					params.throughputWindow.markStart();
					params.throughputShort.reset();
					params.throughputShort.markStart();
				}

				if(!engineSettings.isSecure2()) {
					if(!finished2) {
						finished2 = true;
						notifyProgress();
					}
				}


				if (asset.getType() == 1 || asset.getType() == 9)
				{
					if (Logger.isLoggable(3)) {
						Logger.info( "com.briridor.virtuososdk.TIMED_DOWNLOAD Start SINGLE " + new Date().getTime()/1000);
					}
					
					code = 0;
					do {
						// 516: throughput drop, retry the download
						if (code == 516 && Logger.isLoggable(3)) {
							Logger.info("file download returned THROUGHPUT_DROP");
						}
						code = attemptDownload(noCell ? 1 : 0, new AtomicBoolean(false));
					}while (code == 516);
					if (flags.isStopped()){
					    //reset flags if we were stopped
					    flags.reset();
                    }
					if (Logger.isLoggable(3)) {
						Logger.info( "com.briridor.virtuososdk.TIMED_DOWNLOAD Stop SINGLE " + new Date().getTime()/1000);
					}
				}
				else if (asset.getType() == 4 || asset.getType() == 10)
				{
					if (Logger.isLoggable(3)) {
						Logger.info( "com.briridor.virtuososdk.TIMED_DOWNLOAD Start HLS " + new Date().getTime()/1000);
						Logger.info( "DWLDMonitor Start HLS " + new Date());
					}
			        final CountDownLatch latch = new CountDownLatch(1);
					downloadSegments((IEngVSegmentedFile)this.asset, noCell ? 1 : 0, latch);
					try {
					latch.await();
					} catch (InterruptedException iex) {
						if (Logger.isLoggable(3)) {
							Logger.info("Handled exception " + iex.getClass().getSimpleName());
						}
					}
					if (flags.isStopped()){
					    //reset flags if we were stopped
					    flags.reset();
                    }
					code = retryCount.get();
					byteCounter.active = false;
		
			
					
					if (Logger.isLoggable(3)) {
						Logger.info( "com.briridor.virtuososdk.TIMED_DOWNLOAD Stop HLS " + new Date().getTime()/1000);
						Logger.info( "DWLDMonitor END HLS " + new Date());
						Logger.info( "END DOWNLOAD total reserved storage unaccounted " + params.storageLimit);
						Logger.info( "END DOWNLOAD total reserved cell unaccounted" + params.estimate);
					}

				} else {
					Logger.warn("c[ " + params.tag + "] downloadItem invalid contentType[" + asset.getType() + "]");			
					throw new RuntimeException("Invalid item for download");
				}
			} finally {
				callback.onPrepared();
			}
			return code;
		}

		private int failDownload(int code){
			return mapKillCode(code, 1);
		}

		/**
		 * Download a file.
		 *
		 * @return result code of attempt, with a response of zero equating to success
		 */
		private int attemptDownload(int networkType, AtomicBoolean cancelled) throws Exception {

			int code = 0;

			boolean requiresNetwork = false;
			int cellErrorCount = 0;
            int timeoutErrorCount = 0, quickError = 0;

			do {
				//capture pre-retry downloaded bytes
				double preProgress = asset.getProgressValue();
				try {
					code = downloadFile3((IEngVFile)asset, networkType, cancelled);
				if(quickError == 0 && 513 == code){
					//try once more on this error
					quickError = 1;
					code = downloadFile3((IEngVFile)asset, networkType, cancelled);
				}

				if( ( 10 == code ) || ( 9 == code) || (6 == code) ){

					int increment = 1;

					while( ( ( 10 == code )||
						( 9 == code ) || (513 == code) || (6 == code))
							&& ( increment < MAX_REPETITIVE_NETWORK_ERRORS ) ){

						if(Logger.isLoggable(3)) {
							Logger.info("received a http error or file size error retry attempt " + increment);
						}

						code = downloadFile3((IEngVFile)asset, networkType, cancelled);

						increment++;
					}

				}

				//reset consecutive error count
				byteCounter.count = 0;
				requiresNetwork = false;

				} catch (UnknownHostException ex) {
					Logger.error("Received unknown host excpetion: " + ex.getMessage());
					NetworkDiagnostics.dumpState();
					code = 7;

				//check total progress delta so we know if we dld anything
				cellErrorCount++;
				double postProgress = asset.getProgressValue();

					double delta = postProgress - preProgress;

					// set the bytecount to the file size we fetched (if any)
					byteCounter.bytes = (long)delta;

				//our threshold for total fails
				requiresNetwork = (cellErrorCount < MAX_REPETITIVE_NETWORK_ERRORS) || CommonUtil.DoubleUtil.greaterThan(delta, 0.0);
				} catch (SocketTimeoutException ex) {
					timeoutErrorCount++;
					if (timeoutErrorCount < MAX_REPETITIVE_NETWORK_ERRORS) {
						requiresNetwork = true;
					} else {
						requiresNetwork = false;
					}
					code = 7;
				} catch (FileNotFoundException ex) {
					requiresNetwork = false;
					MediaStorage mediaStorage = MediaStorage.instance;
					mediaStorage.refresh();
					if (mediaStorage.isLow() && mediaStorage.getAvailableBytes() < 8192.0) {
						// 5: no space
						code = 5;
						requiresNetwork = (CommonUtil.DoubleUtil.greaterThan(0.0, 0.0));
					} else {
						boolean fileExists = false;
						try {
							File fileCheck = new File(((IEngVFile) asset).getRemotePath());
							fileExists = fileCheck.exists() && fileCheck.canRead() && fileCheck.canWrite();
						} catch (Exception ex2) {
							// treat as missing
						}
						if (fileExists) {
							//reuse network count for storage error for this scenario
							cellErrorCount++;
							code = 8;
							requiresNetwork = cellErrorCount < MAX_REPETITIVE_NETWORK_ERRORS || CommonUtil.DoubleUtil.greaterThan(0.0, 0.0);
						} else {
							code = 25;
							requiresNetwork = false;
						}

					}
				} catch (IOException ex) {

					if (cancelled.get()) {
						// 519: download cancelled
						code = 519;
						requiresNetwork = false;
						break;
					}
					Logger.error("IOException: " + ex.getMessage());

					boolean filesystemCrash = false;
					String exmsg = ex.getMessage();
					if(exmsg != null && exmsg.contains("ENOENT")){
						filesystemCrash = true;
						Logger.error("Blocked on file access: ",ex);
					}

					if(filesystemCrash){
						code = 8;
					}else if(exmsg != null && exmsg.contains("ENOSPC")){
						Logger.error( "IOException: NO SPACE CHECK 1");
						code = 5;
					}else {
						//storage can be keyed off of exception message or lazy check.
						try {
							MediaStorage mediaStorage = MediaStorage.instance;
							mediaStorage.refresh();
							boolean isLow = mediaStorage.getAvailableBytes() < 8192.0;
							if (isLow) {
								Logger.error("IOException: NO SPACE CHECK 2");
								code = 5;
							} else {
								code = 7;
							}
						} catch (Throwable hopeNotOOM) {
							code = 5;
						}
					}

					//check total progress delta so we know if we dld anything
					cellErrorCount++;
					double postProgress = asset.getProgressValue();
					double delta = postProgress - (double)preProgress;
					// set the bytecount to the file size we fetched (if any)
					byteCounter.bytes = (long)delta;
					//count cell errors
					requiresNetwork = cellErrorCount < MAX_REPETITIVE_NETWORK_ERRORS || CommonUtil.DoubleUtil.greaterThan(delta, 0.0);
				} catch(Throwable t){
					//catch any throwables at download level so we at least get error out put
					Logger.error( "Network problem -- unknown error: " + t.getMessage());
					byteCounter.count++;
					cellErrorCount++;
					double postProgress = asset.getProgressValue();
					double delta = postProgress - (double)preProgress;
					// set the bytecount to the file size we fetched (if any)
					byteCounter.bytes = (long)delta;
					//count cell errors
					requiresNetwork = cellErrorCount < MAX_REPETITIVE_NETWORK_ERRORS || CommonUtil.DoubleUtil.greaterThan(delta, 0.0);
					code = 7;
				}

				//break on this - means our connection dropped
				//can also happen for storage events
				if( ( cellErrorCount >= MAX_REPETITIVE_NETWORK_ERRORS ) || ( timeoutErrorCount >= MAX_REPETITIVE_NETWORK_ERRORS ) ){

					Logger.warn("c[ " + params.tag + "] No internet connection: connection not usable");

					//map the code specific to parent asset
					asset.setSegmentCount(mapStatusCode(code, true));
					if (code == 7){
						code = 518;
					}
					byteCounter.count++;
					break;
				}
			} while (requiresNetwork && !cancelled.get());
			
			return code;
		}

		/*
		 * This method generates and executes the HTTP request
		 */
		private int downloadFragment3(SegmentRecord rec, IEngVSegmentedFile fileInfo, int index, AtomicBoolean cancelled) throws Exception {
			int retVal;
			
			String request = prepareUrl(rec, fileInfo);

			if (Logger.isLoggable(4)) {
				Logger.info("c[ "+params.tag+"] downloadFragment(HLS): [parent: " + rec.getParentId() + ", id: " + rec.getId() + "] url -> " + request);
			}
			InputStream inputStream = null;

			// Create a handle to the fragment file
			File outFile = new File(rec.getChecksum());
			FileOutputStream fos = null;
			try {
				// acquire the file lock and release it right away
				fos = new FileOutputStream(outFile,true);
				fos.getChannel().lock().release();
			} finally {
				if (fos != null)
					fos.close();
			}

			if (Logger.isLoggable(4)) {
				Logger.info("c[ "+params.tag+"] downloadFragment(HLS): [parent: " + rec.getParentId() + ", id: " + rec.getId() + "] path -> " + outFile.getAbsolutePath());
			}

			// create a connection with the url
			URL url = null;
			HttpURLConnection ucon = null;
			try {
				url = new URL(request);
				ucon = openConnection(url);

				// Add any defined headers
				applyHeaders(ucon, requestHeaders);
				applyHeaders(ucon, asset.getExtras());
				applyHeaders(ucon, rec.getSegmentExtras());

				long existingFileSize = CommonUtil.FileSizeUtil.getFileSize(outFile);
				if (Logger.isLoggable(2)) {
					Logger.verbose("c[ "+ params.tag + "] [parent: " + rec.getParentId() + ", id: " + rec.getId() + "] current length of file: " + existingFileSize);
				}

				// If a previous connection left data in the file we will attempt a Range request to continue the download
				// Else we will just request the file and deal with the results

				long currentBytePosition = 0;

				if (existingFileSize > 0) {
					// there was some progress saved in the file
					if ((double) existingFileSize == rec.getLength()) {
						if (!awaitDisabled || !rec.isDownloaded()) {
							// file is fully downloaded no need to proceed
							Logger.error("c[ " + params.tag + "] File [parent: " + rec.getParentId() + ", id: " + rec.getId() + "] already full downloaded: " + outFile.getName());
							rec.setDurationSecondsValue(existingFileSize);
							return 0;
						}

						rec.setDurationSecondsValue(existingFileSize);

						String h = "bytes=" + outFile.length() + "-";
						if (Logger.isLoggable(3)) {
							Logger.debug("c[ " + params.tag + "] previous fastplay [parent: " + rec.getParentId() + ", id: " + rec.getId() + "] requesting range: " + h);
						}
						setRequestHeader(ucon, "Range", h);
					} else if (rec.isEncrypted()) {
						boolean rc = outFile.delete();
						Logger.error("[parent: " + rec.getParentId() + ", id: " + rec.getId() + "] partial encrypted file was deleted: " + rc);

						// must reset progress and size since we do not know the actual size
						rec.setDurationSecondsValue(0);
						rec.setSize(-1);
						rec.setProgress(-1);
						existingFileSize = 0;
					} else {
						// file is partially downloaded, set duration to known progress
						rec.setDurationSecondsValue(existingFileSize);

						// attempt range request for missing bytes
						String h = "bytes=" + outFile.length() + "-";

						if (Logger.isLoggable(3)) {
							Logger.debug("c[ " + params.tag + "] [parent: " + rec.getParentId() + ", id: " + rec.getId() + "] requesting range: " + h);
						}

						setRequestHeader(ucon, "Range", h);
					}
				} else {
					if (!awaitDisabled && rec.isPlayable()) {
						// request only the expected length
						String h = "bytes=0-" + (long)rec.getLength();

						if (Logger.isLoggable(3)) {
							Logger.debug("c[ " + params.tag + "] Fastplay [parent: " + rec.getParentId() + ", id: " + rec.getId() + "] requesting range: " + h);
						}

						setRequestHeader(ucon, "Range", h);
					}
					else {
						Logger.warn("c[ "+ params.tag + "] [parent: " + rec.getParentId() + ", id: " + rec.getId() + "] no range request");
					}
				}

				logHeaders("Request Properties", ucon.getRequestProperties().entrySet());

				if (cancelled.get()) {
					return 519;
				}

				// call the server
				int response = HttpURLConnection.HTTP_FORBIDDEN;

				try {
					ucon.connect();

					logHeaders("[parent: " + rec.getParentId() + ", id: " + rec.getId() + "] Response Properties", ucon.getHeaderFields().entrySet());

					response = ucon.getResponseCode();
				}
				catch (SSLProtocolException e) {
					// the response code keeps its default value
				}

				if (Logger.isLoggable(4)) {
					Logger.info("[parent: " + rec.getParentId() + ", id: " + rec.getId() + "] Http response for download: " + response);
				}
				rec.setAttemptCount(response);

				if (response >= HttpURLConnection.HTTP_INTERNAL_ERROR) {
					Logger.error("c[ " + params.tag + "] [parent: " + rec.getParentId() + ", id: " + rec.getId() + "] HTTP Server error: " + Integer.toString(response));
					return 6;
				} else if (response < HttpURLConnection.HTTP_OK || response >= HttpURLConnection.HTTP_MULT_CHOICE) {
					Logger.error("c[ " + params.tag + "] [parent: " + rec.getParentId() + ", id: " + rec.getId() + "] HTTP other error: " + Integer.toString(response));
					if (response == 416) {
						if (outFile.exists()) {
							boolean fixedIssue = false;
							long expected = (long) rec.getLength();
							long content = (long) rec.getDuration();
							long reported = contentLength(ucon,false);
							if (Logger.isLoggable(3)) {
								Logger.debug("c[ " + params.tag + "] [parent: " + rec.getParentId() + ", id: " + rec.getId() + "] On error 416  current length of file: " + CommonUtil.FileSizeUtil.getFileSize(outFile) + " file report: "  + outFile.length());
							}
							
							Logger.error("[parent: " + rec.getParentId() + ", id: " + rec.getId() + "] On error 416 reported[" + reported + "] expected["+expected+"] content["+content+"]");
							if (reported == 0) {
								Logger.error("[parent: " + rec.getParentId() + ", id: " + rec.getId() + "] On error 416 no length reported from server trying head");
								HttpURLConnection urlConnection = null;
								try {
									urlConnection = openConnection(new URL(request));
									urlConnection.setRequestMethod("HEAD");

									// Add any defined headers
									applyHeaders(urlConnection, requestHeaders);
									applyHeaders(urlConnection, asset.getExtras());
									applyHeaders(urlConnection, rec.getSegmentExtras());

									logHeaders("HEAD Request Properties", urlConnection.getRequestProperties().entrySet());
									
									urlConnection.connect();

									logHeaders("[parent: " + rec.getParentId() + ", id: " + rec.getId() + "] HEAD Response Properties", urlConnection.getHeaderFields().entrySet());
									reported = contentLength(urlConnection,true);
									Logger.error("[parent: " + rec.getParentId() + ", id: " + rec.getId() + "] On error 416 head reported[" + reported + "]");
									
								} catch (Exception e) {
									// keep the length reported so far
								} finally {
									if (urlConnection != null) {
										closeStream(urlConnection);
										urlConnection.disconnect();
									}
								}
							}

							if (reported > 0) {
								if (existingFileSize == reported) {
									if (expected < 0) {
										Logger.error("[parent: " + rec.getParentId() + ", id: " + rec.getId() + "] 416 expected not set updating to "+ reported);
										fixedIssue = true;
										rec.setProgress(reported);
										rec.setDurationSecondsValue(reported);
										rec.setSize(reported);
									} else {
										Logger.error("[parent: " + rec.getParentId() + ", id: " + rec.getId() + "] 416 expected already set " + expected);
									}
								}
							} else {
								Logger.error("[parent: " + rec.getParentId() + ", id: " + rec.getId() + "] On error 416 no length reported from server");    
							}
							
							// if the issue was not fixed reset the file and progress
							if (!fixedIssue) {
								boolean rc = outFile.delete();
								Logger.error("[parent: " + rec.getParentId() + ", id: " + rec.getId() + "] On error 416 file deletion was " + rc);
								rec.setDurationSecondsValue(0);
								if (awaitDisabled) {
									rec.setProgress(-1);
								}
								rec.setSize(-1);
							}
							return fixedIssue ? 0 : 513;
						}
						return 513;
					} else {
						int code = CommonUtil.checkUnauthorized(ucon);
						if (code > 0) {
							int resultCode = CommonUtil.mapStatusCode(code);
							return resultCode;
						} else {
							return 6;
						}
					}
				} else if (response >= HttpURLConnection.HTTP_OK && response < HttpURLConnection.HTTP_MULT_CHOICE){
					// Make sure we got the type requested - if not, report an error
					String ct = ucon.getContentType();

					// A content type rejected by isMimeAccepted returns 9 before any body is
					// read.
					if (!isMimeAccepted(rec,asset,ct)) {
						return 9;
					}

					rec.setFileName(ct);

					if (Logger.isLoggable(2)) {
						Logger.verbose("c[ " + params.tag + "] [parent: " + rec.getParentId() + ", id: " + rec.getId() + "] Getting size for testing or setting  current length of file: " + CommonUtil.FileSizeUtil.getFileSize(outFile) + " file report: " + outFile.length());
					}
					if (rec.isEncrypted()) {
						rec.setProgress(-1);
					}

					double contentRequestedLength = contentLength(ucon,false);
					boolean setSize = false;

					// Lets see what the server is telling us about the size of the file. 
					double expected = (double)rec.getLength();
					
					if (expected > -1) {
						// there is a valid expected size set on the record.
						if (existingFileSize > 0) {
							// something was downloaded before.
							if (response == HttpURLConnection.HTTP_PARTIAL) {
								// Range request, so we know we're continuing.
								double report = (double)contentLength(ucon,true) + (double)existingFileSize;
								if (!CommonUtil.DoubleUtil.approxEquals(report, contentRequestedLength)) {
									// Unexpected range result
									contentRequestedLength = -1;
								}
								currentBytePosition = existingFileSize;
							} else {
								// no Range response, full content follows
								if (Logger.isLoggable(3)) {
									Logger.debug("Range request not supported, deleting partial file");
								}
								if (!outFile.exists()) {
									rec.setDurationSecondsValue(0);
								} else if (outFile.delete()) {
									rec.setDurationSecondsValue(0);
								} else {
									Logger.error("Could not delete file when range request returned "+response);
									currentBytePosition = existingFileSize;
								}
							}
						} else {
							rec.setDurationSecondsValue(0);
							rec.setSize(-1);
							currentBytePosition = existingFileSize;
						}
						
						if (CommonUtil.DoubleUtil.approxEquals(contentRequestedLength, 0)) {
							rec.setSize(-1);
							rec.setProgress(-1);
						} else if (awaitDisabled && contentRequestedLength != expected) {
							// reported size differs from the expected size: delete the segment file and start over
							if (outFile.exists()) {
								if (Logger.isLoggable(3))
									Logger.debug("downloadFragment: Resetting download and deleting fragment on reported size mismatch with expected");
								if(!outFile.delete()) {
									Logger.error("Could not delete file when reported size fails to match previously expected");
								}
							}
							rec.setDurationSecondsValue(0);
							if (!downloadData.isReportable()) {
								Logger.error("[parent: " + rec.getParentId() + ", id: " + rec.getId() + "] On error BLOCKED_ERROR_SIZE reported: " + (long)contentRequestedLength + " , expected: " + (long)expected);
								return 10;
							} else {
								Logger.error("[parent: " + rec.getParentId() + ", id: " + rec.getId() + "] Resetting expected size on change. Reported: " + (long)contentRequestedLength + " , previous expected: " + (long)expected);
								rec.setProgress(contentRequestedLength);
								rec.setSize(-1);
							}
						}

					} else if (CommonUtil.DoubleUtil.greaterThan(contentRequestedLength,0)) {
						// no valid expected size yet, take the reported one.
						setSize = true;
						rec.setProgress(contentRequestedLength);
						currentBytePosition = existingFileSize;
					} else {
						currentBytePosition = existingFileSize;
					}

					// Set the content length if it is not known yet.
					if (CommonUtil.DoubleUtil.lessThan(rec.getDuration(),0) || CommonUtil.DoubleUtil.approxEquals(rec.getDuration(), 0)) {
						setSize = true;
						
						if (!awaitDisabled && rec.isPlayable()) {  
							if (CommonUtil.DoubleUtil.lessThan(contentRequestedLength, rec.getLength())) {
								rec.setSize(contentRequestedLength);
							} else {
								rec.setSize(rec.getLength());
							}
						} else {
							rec.setSize(contentRequestedLength);
						}
						if (Logger.isLoggable(4)) 
							Logger.info("[parent: " + rec.getParentId() + ", id: " + rec.getId() + "] Setting content length: contentLength = " + rec.getDuration());
					}

					if (setSize) {
						manager.queueSegmentMessage((IEngVSegmentedFile)asset, rec, this);
					}

					inputStream = ucon.getInputStream();
				}

				// Save the file
				double contentLength = rec.getLength();
				retVal = downloadFile2(inputStream, rec, outFile, contentLength, index, true, cancelled);
				if (Logger.isLoggable(4))
					Logger.info("c[ " + params.tag + "] [parent: " + rec.getParentId() + ", id: " + rec.getId() + "] DownloadFragment: finished url -> " + request + ", Expected size -> " + rec.getLength() + ", Size -> " + outFile.length());
				byteCounter.addBytes(outFile.length() - currentBytePosition);

			} finally {
				// Close the streams.
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException ioe) {
						if(Logger.isLoggable(3)){
							Logger.debug("Ignored ioexception on close.");
						}
					}
				} else if (ucon != null) {
					closeStream(ucon);
				}
				if (ucon != null) {
					ucon.disconnect();
				}
			}
			return retVal;
		}

        /**
         * Every exit records in byteCounter the bytes this call added (file length minus the starting
         * offset; for example 10000 minus 4000 gives 6000) and clears byteCounter.active. Result codes: 0
         * already complete, 6 server or other HTTP error, 513 on a 416 response, 9 content type
         * mismatch, 10 reset without auto start; any other value comes from downloadStream.
         */
        private int downloadFile3(final IEngVFile file, final int priority,
                                  AtomicBoolean nearlyDoneFlag) throws Exception {
            HttpURLConnection connection = null;
            int status = -1;
            InputStream stream = null;
            File outstream = null;
            long offset = 0;

            if (Logger.isLoggable(Log.INFO)) {
                Logger.debug("c[ " + params.tag + "] DownloadItem: url -> " + file.getUrl() + " uuid -> " + file.getKey());


            }

            try {
                outstream = new File(file.getFilePath2());
                URL url = new URL(fixUrl(file.getUrl().toString()));

                connection = openConnection(url);

                applyHeaders(connection, requestHeaders);
                applyHeaders(connection, file.getExtras());


                offset = CommonUtil.FileSizeUtil.getFileSize(outstream);


                if ((offset > 0) && (double) offset != asset.getExpectedSize()) {
                    // partial file exists, try to continue where left off
                    asset.setDurationSeconds((double) offset);
                    setRequestHeader(connection, "Range", "bytes=" + outstream.length() + "-");
                } else if (offset > 0) {
                    // already loaded
                    if (Logger.isLoggable(Log.INFO))
                        Logger.debug("c[ "+ params.tag + "] File already full downloaded: " + outstream.getName());

                    byteCounter.bytes = outstream.length() - offset;
                    byteCounter.active = false;
                    return 0;
                }

                if (Logger.isEnabledFor(Log.DEBUG)) {
                    logHeaders("Request Properties",
                            connection.getRequestProperties().entrySet());
                }

                // Exception here means bad SSL
                try {
                    connection.connect();
                    logHeaders("[file: " + file.getId() + "] Response Properties",
                            connection.getHeaderFields().entrySet());

                    status = connection.getResponseCode();
                } catch (SSLProtocolException e) {
                    status = HttpURLConnection.HTTP_FORBIDDEN;
                }
                if (Logger.isLoggable(Log.DEBUG))
                {
                    Logger.info("Http response for download: " + status);
                }

                // Behaviors for various status returns
                file.setHttpStatus(status);

                if (status >= 500){
                    //Server error
                    Logger.warn("c[ "+ params.tag + "] HTTP Server error: " + Integer.toString(status));
                    byteCounter.bytes = outstream.length() - offset;
                    byteCounter.active = false;
                    return 6;
                }
                else if (status < 200 || status >= 300 ){
                    //If we are not 2xx or 5xx error, something is wrong. e.g. 4xx
                    Logger.warn("c[ "+ params.tag + "] HTTP other error: " + status);
                    if (status == 416) //Requesting a range past the length of the requested doc
                    {
                        if (outstream.exists())
                        {
                            if (outstream.delete())
                            {
                                file.setDurationSeconds(0);
                                file.setPosition(-1);
                                file.setDownloadRate(-1);
                            }
                            else
                            {
                                Logger.warn("Could not delete file on 416");
                            }
                        }
                        else
                        {
                            file.setDurationSeconds(0);
                            file.setPosition(-1);
                            file.setDownloadRate(-1);
                        }

                        byteCounter.bytes = outstream.length() - offset;
                        byteCounter.active = false;
                        return 513;
                    }
                    byteCounter.bytes = outstream.length() - offset;
                    byteCounter.active = false;
                    return 6;
                }
                else
                {
                    //request was ok and the content type should be the extenion now
                    fileExtension = connection.getContentType();
                }

                String originalExtension = file.getMimeType();

                if (!TextUtils.isEmpty(originalExtension) && !originalExtension.equalsIgnoreCase(fileExtension)) {
                    byteCounter.bytes = outstream.length() - offset;
                    byteCounter.active = false;

                    // fileType does not match expected
                    return 9;
                }

                // OK - at this point we will attempt to convert a request filepath without a usable extension to include one
                // according to the canonical filepath for the file. If it is already a valid extension, leave it as it is.
                String originalPath2 = file.getFilePath2();
                int length = originalPath2.length();
                int lastDot = originalPath2.lastIndexOf(".");
                if ((length - lastDot < 2) || (length - lastDot > 5)) {
                    // If the file has an extension greater length than 5, it will be probably actually be a namespace or version
                    // not an extension - so we will try to find out what the correct one is
                    String filename = filenameFromHeader(connection);
                    if (!TextUtils.isEmpty(filename))
                    {
                        lastDot = filename.lastIndexOf(".");
                        String ext = null;
                        if (lastDot >= 0)
                        {
                            ext = filename.substring(lastDot);
                        }
                        if (!TextUtils.isEmpty(ext))
                        {
                            file.setTempPath(file.getFilePath2() + ext);
                            File renamed = new File(file.getFilePath2());
                            if (outstream.length() > 0) {
                                // we rename to keep the previous progress
                                outstream.renameTo(renamed);
                            } else {
                                outstream = renamed;
                            }
                        }
                    }
                }

                double newlen = contentLength(connection, false);
                // remove older save files if the length is new
                // or if we need to resume and the server does not allow this
                double expectedSize = file.getProgress();
                boolean noStoredSize = CommonUtil.DoubleUtil.lessThan(expectedSize, 0);
                boolean doReset = noStoredSize ? false : !CommonUtil.DoubleUtil.approxEquals(file.getProgress(), newlen);
                boolean delete = doReset;
                if (doReset) {
                    if (Logger.isLoggable(Log.DEBUG))
                        Logger.info("downloadItem: Resetting download and deleting file on reported size change");
                } else if (noStoredSize) {
                    file.setDownloadRate(newlen);
                    if(file.getType() != 9)
                        params.storage.getQueue2().updateItem(file, true);
                }

                if (!doReset) {
                    if (asset.getExpectedSize() > -1) {
                        if ((offset > 0)) {
                            if ((status == HttpURLConnection.HTTP_PARTIAL)) {

                                if (!CommonUtil.DoubleUtil.approxEquals((double) contentLength(connection, true) + offset,
                                        (double) newlen)) {
                                    if (Logger.isLoggable(Log.DEBUG))
                                        Logger.info("downloadItem: Resetting download and deleting file on remaining length not matching expected size in range headers");
                                    doReset = true;
                                }

                            } else {
                                if (Logger.isLoggable(Log.DEBUG))
                                    Logger.info("downloadItem: Resetting download and deleting file on range request not returning range response");
                                doReset = true;
                            }
                        }
                        if (!CommonUtil.DoubleUtil.approxEquals(asset.getExpectedSize(),
                                (double) newlen)) {
                            if (Logger.isLoggable(Log.DEBUG))
                                Logger.info("downloadItem: Resetting download and deleting file on stored expected size not matching reported size");
                            doReset = true;
                        }
                    } else {
                        asset.setPosition((double) newlen);
                    }
                }

                if (doReset) {
                    if (outstream.exists()) {
                        if (Logger.isLoggable(Log.INFO))
                            Logger.debug("deleted file: " + outstream.getName());
                        // oh well we tried to resume, but server did
                        // not let us download partial content?
                        outstream.delete();
                    }
                    file.setDurationSeconds(0);
                    if (delete && downloadData.isAutoStart())
                    {
                        file.setPosition((double) newlen);
                        file.setDownloadRate((double) newlen);
                        params.storage.getQueue2().updateItem(file, true);
                    } else {
                        byteCounter.bytes = outstream.length() - offset;
                        byteCounter.active = false;
                        return 10;
                    }
                }

                final InputStream ins = connection.getInputStream();
                stream = ins;

                int statuscode = downloadStream(stream, file, outstream, asset.getExpectedSize(), priority,
                        nearlyDoneFlag);


                if (Logger.isLoggable(Log.INFO))
                    Logger.debug("c[ "+ params.tag + "] DownloadItem: finished url -> " + asset.getUrl() + ", Expected size -> " + asset.getExpectedSize() + ", Size -> " + outstream.length() + ", Status -> " + statuscode);

                byteCounter.bytes = outstream.length() - offset;
                byteCounter.active = false;

                return statuscode;
            } catch (Throwable t) {
                byteCounter.bytes = outstream.length() - offset;
                byteCounter.active = false;
                throw t;
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e2) {
                        if (Logger.isLoggable(Log.DEBUG)) Logger.info("Ignored ioexception on close." );

                    }
                }
                if (connection!=null) connection.disconnect();
            }
        }

        private TlsSocketFactory fileSource;

        /**
         * Downloads one segment, retrying after network and file failures.
         * @param engFile the file that owns the segment
         * @param engSegment the segment to download
         * @param startingStatus passed on to each download attempt
         * @param abortFlag set when the download is cancelled
         * @return status code indicating download result
         */
        private int downloadFragment2(IEngVSegmentedFile engFile, SegmentRecord engSegment, final int startingStatus, AtomicBoolean abortFlag)
        {
            int status = 0;
            int prevStatus = engSegment.getAttemptCount();
            if(!engFile.isDownloadComplete() && engSegment.isComplete())
            {
                // the file is not complete yet, so the segment's values are cleared
                engSegment.setDurationSecondsValue(0);
                engSegment.setProgress(0);
                engSegment.setSize(0);
            }
            else {
                // first check if we are being stopped
                if (flags.isStopped()) {
                    int attempts = flags.attempts;
                    int retries = flags.retries;
                    if (Logger.isLoggable(4)) {
                        Logger.debug("download fragment (): Download being stopped: " + attempts);
                    }
                    callback.onPrepared();
                    return mapKillCode(attempts, retries);
                }
                // then check preconditions
                if (manager.checkPermissions() != 0) {
                    int check = manager.checkPermissions();
                    if (Logger.isLoggable(4)) {
                        Logger.debug("Downloads (fragment ) not permitted: " + check);
                    }
                    callback.onPrepared();
                    return failDownload(check);
                }
                int networkErrorCount = 0;
                int timeoutErrorCount = 0;
                boolean repeat;
                boolean fileSystemError = false;
                // the second attempt after status 513 is made only once per call
                boolean haveRetried = false;
                if (TextUtils.isEmpty(engSegment.getChecksum())) {
                    engSegment.markPending();
                }
                engSegment.setIndex(2);
                do {
                    double start = engSegment.getOffset();
                    if (fileSystemError) {
                        Logger.warn("downloadFrag(): Network failure -- trying again for fragment: " + engSegment.getName());
                        Logger.warn("downloadFrag(): bytes read on the previous attempt: " + byteCounter.bytes);
                    }

                    fileSystemError = false;
                    repeat = false;
                    try {
                        status = downloadFragment3(engSegment, engFile, startingStatus, abortFlag);
                        if(513 == status && !haveRetried)
                        {
                            haveRetried = true;
                            status = downloadFragment3(engSegment, engFile, startingStatus, abortFlag);
                        }
                        if(10 == status || 9 == status || 513 == status || 6 == status)
                        {
                            // these status codes are retried until the error limit is reached
                            int index = 1;
                            while((10 == status || 9 == status || 513 == status || 6 == status) && (index < MAX_REPETITIVE_NETWORK_ERRORS))
                            {
                                status = downloadFragment3(engSegment, engFile, startingStatus, abortFlag);
                                ++index;
                            }
                        }
                    } catch (UnknownHostException exc) {
                        Logger.warn("Network unavailable -- Received unknown host exception: " + exc.getMessage());
                        MemoryDiagnostics.snapshot();
                        ++networkErrorCount;
                        repeat = true;
                        // now determine amount of progress made
                        double progress = engSegment.getOffset() - start;
                        // last call and no progress, then kill
                        if (networkErrorCount >= MAX_REPETITIVE_NETWORK_ERRORS && !CommonUtil.DoubleUtil.greaterThan(progress, 0)) {
                            repeat = false;
                        }
                        status = 7;
                        fileSystemError = true;
                    } catch (SocketTimeoutException exc) {
                        if(Logger.isLoggable(3)) {
                            Logger.info("Socket timeout on: " + engSegment.getId() + " with count: " + timeoutErrorCount);
                        }
                        ++timeoutErrorCount;
                        if (timeoutErrorCount >= MAX_REPETITIVE_NETWORK_ERRORS) {
                            repeat = false;
                        }
                        else
                        {
                            repeat = true;
                        }
                        status = 7;
                        fileSystemError = true;
                    } catch (FileNotFoundException exc) {
                        MediaStorage storage = MediaStorage.instance;
                        // refresh the storage state before checking free space
                        storage.refresh();
                        if(storage.isAvailable() && storage.getFreeBytes() < 8192.0)
                        {
                            // out of space
                            repeat = CommonUtil.DoubleUtil.greaterThan(0, 0);
                            status = 5;
                        }
                        else {
                            // check whether the file itself is still usable
                            boolean fileValid = false;
                            try
                            {
                                File f = new File(engFile.getFilePath());
                                fileValid = f.exists() && f.canRead() && f.canWrite();
                            }
                            catch(Exception ignore){}

                            if (fileValid) {
                                ++networkErrorCount;
                                status = 8;
                                repeat = networkErrorCount < MAX_REPETITIVE_NETWORK_ERRORS || CommonUtil.DoubleUtil.greaterThan(0, 0);
                            } else {
                                status = 25;
                                repeat = false;
                            }
                        }
                        fileSystemError = true;
                    } catch (IOException exc) {
                        if (abortFlag.get()) {
                            status = 519;
                        } else {
                            Logger.warn("downloadFrag(): IOException: " + exc.getMessage());
                            final String errMsg = exc.getMessage();
                            if(null != errMsg && errMsg.contains("ENOENT")) {
                                status = 8;
                                Logger.warn("Blocked on file access: ", exc);
                            } else if(null != errMsg && errMsg.contains("ENOSPC")){
                                status = 5;
                                Logger.warn("downloadFrag(): IOException: NO SPACE CHECK 1");
                            } else {

                                try {
                                    MediaStorage storage = MediaStorage.instance;
                                    storage.refresh();
                                    if (storage.getFreeBytes() < 8192.0) {
                                        Logger.warn("downloadFrag(): IOException: NO SPACE CHECK 2");
                                        status = 5;
                                    } else {
                                        status = 7;
                                    }
                                }
                                catch (Throwable t)
                                {
                                    status = 5;
                                }

                            }
                            ++networkErrorCount;

                            // still failing against a wall so give up
                            repeat = networkErrorCount < MAX_REPETITIVE_NETWORK_ERRORS || CommonUtil.DoubleUtil.greaterThan(0, 0);
                            fileSystemError = true;
                        }
                    } catch (Throwable exc) {
                        Logger.warn("Network problem -- unknown error: " + exc.getMessage());
                        ++networkErrorCount;
                        // now determine amount of progress made
                        double progress = engSegment.getOffset() - start;
                        // last call and no progress, then kill
                        if (networkErrorCount >= MAX_REPETITIVE_NETWORK_ERRORS && !CommonUtil.DoubleUtil.greaterThan(progress, 0)) {
                            repeat = false;
                        } else {
                            repeat = true;
                        }
                        status = 7;
                        fileSystemError = true;
                    }
                    if (networkErrorCount >= MAX_REPETITIVE_NETWORK_ERRORS || timeoutErrorCount >= MAX_REPETITIVE_NETWORK_ERRORS) {
                        // too many failures: report the segment's state and stop
                        Logger.error("c[ " + params.tag + "] No internet connection: connection not usable");

                        int code = mapStatusCode(status, true);
                        engSegment.setIndex(code);
                        manager.queueSegmentMessage(engFile, engSegment, this);
                        if(7 != status)
                        {
                            return status;
                        }
                        else
                        {
                            if(prevStatus == 7)
                            {
                                // the segment had already failed on the network before
                                return 518;
                            }
                        }
                    }
                } while (fileSystemError && repeat && !abortFlag.get());
            }

            if((0 == status))
            {
                engSegment.reset();
            }
            else
            {
                int code = mapStatusCode(status, true);
                engSegment.setIndex(code);
            }
            if(engSegment.getAttemptCount() == 5 && engSegment.getOffset() <= 0)
            {
                engSegment.setContentType(null);
            }

            // queue up the file/segment pair for status updates
            if(0 == status) {

                if(!manager.isSegmentSizeValid(engSegment)) {
                    Logger.warn("Fragment marked complete wrong size");
                }

                manager.addFileMessage(engFile, engSegment, this);
            }
            else {
                manager.queueSegmentMessage(engFile, engSegment, this);
            }
            return status;
        }

        // Lazily loads the SSL socket factory, falling back to the default one
        private SSLSocketFactory sslSocketFactory()
        {
            if (socketFactory == null) {
                SocketFactory defaultSocketFactory = null;
                try {
                    defaultSocketFactory = fileSource.getSocketFactory();
                } catch (Exception e) {
                    Logger.error("problem loading socket factory for downloader", e);
                    defaultSocketFactory = SSLSocketFactory.getDefault();
                }
                socketFactory = (SSLSocketFactory)defaultSocketFactory;
            }
            return socketFactory;
        }

        private int downloadStream(InputStream stream, Object parent, File file, double dstart, int index, AtomicBoolean abortFlag) throws Exception
        {
            return downloadFile2(stream, parent, file, dstart, index, false, abortFlag);
        }

		  @SuppressLint("NewApi")
			private int downloadFile2(InputStream is, Object item, File file, double totalBytes, int cell_connection, boolean is_fragment, AtomicBoolean markAbort) throws Exception {

				boolean isSegment = is_fragment;
				boolean isFile = !is_fragment;
				SegmentRecord seg = isSegment ? (SegmentRecord)item : null;
				IEngVFile file_to_download = isSegment ? null : (IEngVFile)asset;
				FileOutputStream ostream = null;

				try {
					ostream = new FileOutputStream(file, true);
				} catch (FileNotFoundException e) {
					Logger.warn("wait and retry - file not found: " + file.getName());
					try {
						Thread.sleep(100);
						if (aborted.get() || markAbort.get())
							return 519;
						ostream = new FileOutputStream(file, true);
					} catch (InterruptedException e1) {
						Logger.error("file not found: " + file.getName() + " " + e1.getMessage());
						return 8;
					}

				}

				BufferedInputStream istream = new BufferedInputStream(is, DownloadProfile.getDefault().getInputBufferSize());
				boolean isKeyFile = isSegment && seg.isKeyEncrypted() && file.getPath().endsWith(".key") ;
				byte[] bkeybuffer = new byte[0];
				int currentKeyPosition = -1;
				if (isKeyFile) {
					bkeybuffer = new byte[(int)totalBytes];
					currentKeyPosition = 0;
				}

				/*
				 * Resume from a specified point based on 'file.length()'.
				 */
				long resumeFrom = file.length();
				if (isKeyFile && resumeFrom > 0) {
					Logger.warn("encryption key file starting with non-zero bytes file");
					resumeFrom = 0;
				}
				long intervalBytesMinimum;
				long minUpdateInterval;
				if(isSegment)
				{
					ISegmentedAsset frag = (IEngVSegmentedFile)asset;
					if(frag.getMinBitrate() == 8 && frag.getVariantCount() < params.config.defaultWorkers)
					{
						minUpdateInterval = (long)(totalBytes * .01);
						intervalBytesMinimum = params.config.minUpdatePercent;
					}
					else
					{
						minUpdateInterval = (long)(frag.getScore() * .005);
						intervalBytesMinimum = params.config.minUpdatePercent;
					}
				}
				else
				{
					minUpdateInterval = (long)(totalBytes * .01);
					intervalBytesMinimum = params.config.minUpdatePercent;
				}
				long intervalBytes = minUpdateInterval * intervalBytesMinimum;
				int reservedAmount = (int)(0.01 * totalBytes);
				if(isSegment)
					reservedAmount = 131072;
				int quickDrop = totalBytes < 196608.0 ? (int)(totalBytes * .5) : 196608;  
				// connection type 0 is metered against the cellular quota
				if(cell_connection == 0 && reservedAmount > 131072)
					reservedAmount = 131072;
				if(isFile)
					file_to_download.setDurationSeconds(resumeFrom);
				else
					seg.setDurationSecondsValue(resumeFrom);
				long maxRate = -1;
				int cell_total_bytes_read = 0;
				int total_bytes_written = 0;
				int bytesSinceStopCheck = 0;
				boolean awaitResult = false;
				try {
				outer_loop:
				while(true) {
					try {
					if (markAbort.get() && awaitResult == false) {
						break;
					}

					if (aborted.get()) {
						flags.reset();
						return killCode;
					}

					int DEFAULT_BUFFER_SIZE = isKeyFile ? 4096 : DownloadProfile.getDefault().getInputBufferSize();
					double remaining = totalBytes - resumeFrom;
					int nextExpected = (int)Math.min((double)DEFAULT_BUFFER_SIZE, Math.max(0.0, remaining));
					nextExpected = nextExpected > 0 ? nextExpected : DEFAULT_BUFFER_SIZE;
					if(cell_connection == 0 && !manager.reserveBandwidth(nextExpected) ) {
						
						int allowed = (int)manager.availableCellQuota();
						if(allowed <= 0 || isKeyFile || !manager.reserveBandwidth(allowed))
						{
							allowed = 0;
						}
						else
						{
							if(allowed < nextExpected)
								nextExpected = allowed;
						}
						if(allowed <= 0)
						{
							if(Logger.isLoggable(4))
							{
								String alert = String.format(Locale.US, "Aborting blocked cell  Allowed Cell: %1$,.2f Current Usage: %2$,.2f", params.allowedCell, params.currentCell);
								Logger.debug("c[ " + params.tag + "] " + alert + " next expected:" + nextExpected);
							}
							// blocked by the cellular quota
							return 1;						
						}
					}

					if(manager.reserveStorage(nextExpected) == false) {
						// failed to reserve storage to write the next buffer
						// if the file being downloaded is an encryption key, we accept the risk
						if(isKeyFile == false)
						{
							manager.clearReservedStorage(nextExpected);
							if(is_fragment && !awaitResult && manager.awaitStorageRelease()) {
								if(Logger.isLoggable(3))
								{
									Logger.info("segment download thread await on reserve complete");
								}
								// don't ever wait on it again
								awaitResult = true;
							}
							// we can lower the size we want to write based on what allowance we have left
							int allowed = (int)manager.availableStorage();
							if(allowed > 0)
							{
								if(allowed > nextExpected)
									allowed = nextExpected;
								if(manager.reserveStorage(allowed) == false)
								{
									manager.clearReservedStorage(allowed);
								}
							}
							if(Logger.isLoggable(3))
							{
								Logger.info("Storage reported not okay - {\"storage_data\":{\"allowed_storage\" : " + 
										String.format(Locale.US, "%1$,.2f", params.allowedStorage) + ", \"allowed_cell\" : " +
										String.format(Locale.US, "%1$,.2f", params.allowedCell) + ", \"current_storage\" : " +
										String.format(Locale.US, "%1$,.2f", params.currentStorage) + ", \"current_cell\" : " + 
										String.format(Locale.US, "%1$,.2f", params.currentCell) + "}," + 
										" \"storage_increase_calc_data\" : { \"buffer_size\" : " + DEFAULT_BUFFER_SIZE + 
										", \"expected_size\" : " +
										String.format(Locale.US, "%1$,.2f", totalBytes) +
										", \"total_bytes\" : " + resumeFrom +
										", \"next_expected_storage\" : " + nextExpected + " } }");
							}
							if(allowed <= 0)
							{
								// not enough storage, close istream		
								manager.reduceBudget(nextExpected);
								if(isFile)
								{
									file_to_download.setDurationSeconds(resumeFrom);
								}
								else
								{
									seg.setDurationSecondsValue(resumeFrom);
								}
								// storage budget exceeded
								return 5;
							}
							if(allowed < nextExpected)
								manager.reduceBudget(nextExpected - allowed);
							nextExpected = allowed;
						} 
						else
						{
							// key file so we ignore but log
							if(Logger.isLoggable(3))
							{
								Logger.info("Storage reported not okay on encryption key segment - continuing");
							}
						}

					}
					if(!isKeyFile)
						DEFAULT_BUFFER_SIZE = nextExpected;
					if (DEFAULT_BUFFER_SIZE == 0) {

						DEFAULT_BUFFER_SIZE = DownloadProfile.getDefault().getInputBufferSize();
						manager.reserveStorage(DEFAULT_BUFFER_SIZE);
						manager.reserveBandwidth(DEFAULT_BUFFER_SIZE);
					}

					// stop when the rate falls below 66% of the best rate seen so far
					long currentRate = (long)params.throughputShort.getRate();
					long compare = (long)(maxRate * .66);
					if(maxRate > 0 && compare > currentRate)
					{
						if(Logger.isLoggable(2))
						{
							Logger.verbose("throughput dropped max = " + maxRate + " check = " + compare + " current = " + currentRate);
						}
						manager.clearReservedStorage(DEFAULT_BUFFER_SIZE);
						return 516;				
					}
					byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
					int bytesRead = istream.read(buffer);

					if(bytesRead > 0) {
						total_bytes_written += bytesRead;
						bytesSinceStopCheck += bytesRead;
						cell_total_bytes_read += bytesRead;
						resumeFrom += bytesRead;
						if(isKeyFile)
						{
							if(currentKeyPosition >= 0)
							{
								byte[] bar;
								int bytesLeft = currentKeyPosition + bytesRead;
								int total = (int)totalBytes;
								if(bytesLeft > total) {
									// we got more than we expected from the server probably an error
									Logger.warn("encryption key bytes > expected size");
									bar = new byte[bytesLeft];
									System.arraycopy(bkeybuffer, 0, bar, 0, currentKeyPosition);
								}
								else {
									bar = bkeybuffer;
								}
								System.arraycopy(buffer, 0, bar, currentKeyPosition, bytesRead);
								if(bytesLeft >= total)
								{
									ostream.write(CredentialCipher.encrypt(CredentialCipher.loadKeyMaterial(fileStore), bar));
									bytesLeft = -1;
								}
								currentKeyPosition = bytesLeft;
								bkeybuffer = bar;
							}
						}
						else
						{
							ostream.write(buffer, 0, bytesRead);								
						}


						// 1) amount allocated for this was set to the buffer size
						// 2) rejecting it means we return it to the shared pool.
						// 3) if we succeeded in writing the buffer reduce the budget down to the actual bytes that we wrote to file
						int remains = DEFAULT_BUFFER_SIZE - bytesRead;
						if(cell_connection == 0)
						{
							manager.incrementDownloaded(bytesRead);	
							manager.reduceBudget(remains);
						}
						manager.safeIncrementStorage(bytesRead);
						if(bytesRead != DEFAULT_BUFFER_SIZE) 
						{
							manager.clearReservedStorage(remains);
						}

						params.throughputWindow.addBytes(bytesRead);					
						params.throughputShort.addBytes(bytesRead);
						params.throughputLong.addBytes(bytesRead);
						long current = (long)params.throughputShort.getRate();
						if(current < Long.MAX_VALUE)
						{
							if(maxRate < current)
							{
								maxRate = current;
							}
						}
						if(cell_total_bytes_read >= reservedAmount)
						{
							if(cell_connection == 0) {
								recordCellUsage(cell_total_bytes_read, false);
							}
							cell_total_bytes_read = 0;
						}
						
						if(total_bytes_written >= intervalBytes) {								
							if(isFile) {
								if (resumeFrom >= (long)totalBytes) {
									file_to_download.setDurationSeconds(resumeFrom);
								}
								else 
								{
									setProgressAndNotify(resumeFrom);
								}
							}
							else {
								seg.setDurationSecondsValue(resumeFrom);
								// handle callback only if not aborted
								if(!aborted.get())
									notifyFragment((IEngVSegmentedFile)asset, seg);
							}
							total_bytes_written = 0;
						} 
						else 
						{
							if(params.config.minUpdateInterval < Long.MAX_VALUE)
							{
								if(isProgressDue())
								{
									if(isFile)
									{
										setProgressAndNotify(resumeFrom);
									}
									else
									{
										seg.setDurationSecondsValue(resumeFrom);
										// handle callback only if not aborted
										if(!aborted.get())
											notifyFragment((IEngVSegmentedFile)asset, seg);
									}
								}						
							}
						}
						if(bytesSinceStopCheck >= quickDrop)
						{
							if(flags.isStopped()) {
								int attempts = flags.attempts;
								int reason = flags.retries;

								if(Logger.isLoggable(4)) {
									Logger.debug("downloadItem(): Download being stopped: " +
											attempts + " reason: " + reason);
								}
								
								if(is_fragment == false)
									flags.reset();
								return mapKillCode(attempts, reason);
							}
							bytesSinceStopCheck = 0;
						}

						boolean isDone = !is_fragment ? false : finished;
						if (is_fragment && !isDone) {
							try {
								Thread.sleep(1);
							} catch (InterruptedException e) {
								// do nothing
							}
						}
						if(!awaitDisabled && is_fragment)
						{
							double progress = seg.getBytesDownloaded();
							double size = seg.getSize();
							if(progress >= size)
								break outer_loop;
						}
					}
					else {
						// nothing was written, release whatever we had in reserve
						manager.clearReservedStorage(DEFAULT_BUFFER_SIZE);	
						manager.reduceBudget(DEFAULT_BUFFER_SIZE);
						if(bytesRead < 0) {
							if (Logger.isLoggable(4))
								Logger.debug("c[ " + params.tag + "] reached EOF");
							break;							
						}
						Logger.error("File corrupt: End of stream not found");
						return 8;
					}
					}
					catch(IOException e)
					{
						// a failed read or write may be caused by the device running out of space
						boolean outOfSpace = false;
						try {
							MediaStorage storage = MediaStorage.instance;
							storage.refresh();
							if(storage.isAvailable())
								outOfSpace = storage.getAvailableBytes() < 8192.0;
						} catch (Exception storageError) {
							// storage state unknown, the original error is rethrown below
						}
						if(outOfSpace)
							return 5;
						throw e;
					}

				}
				}
				finally
				{
					if(cell_total_bytes_read > 0 && cell_connection == 0)
						recordCellUsage(cell_total_bytes_read, false);
					try {
						if (Logger.isLoggable(2))
							Logger.verbose("c[ " + params.tag + "] DownloadThread: closing istream");
						istream.close();
					} catch (SocketException e) {
						// Fail quietly, this is no considered an error
					} catch (IOException e) {
						Logger.error("c[ " + params.tag + "] Caught IOException while closing istream: ", e);
					}
					try {
						if (Logger.isLoggable(2))
							Logger.verbose("c[ " + params.tag + "] downloadFile(): closing ostream");
						ostream.close();
					} catch (IOException e) {
						Logger.error("c[ " + params.tag + "] Caught IOException while closing ostream: ", e);
					}
				}
				long downloaded = file.length();
				if (isFile) {
					file_to_download.setDurationSeconds(downloaded);
					// If the duration is zero, then update the position and the download rate
					if (!markAbort.get() && file_to_download.getExpectedSize() <= 0.0) {
						file_to_download.setPosition(downloaded);
						file_to_download.setDownloadRate(downloaded);
					}
					// If the file download is finished, remove the paused flag
					if (!markAbort.get() && CommonUtil.DoubleUtil.approxEquals(file_to_download.getBytesDownloaded(), file_to_download.getTotalBytes()))
						file_to_download.setPaused(false);
				} else {
					seg.setDurationSecondsValue(downloaded);
					if(isKeyFile || !markAbort.get() && seg.getLength() <= 0.0 || !awaitDisabled) {
						seg.setProgress(downloaded);
						seg.setSize(downloaded);
					}
				}
				
				return markAbort.get() ? 519 : 0;
			}

		 private void delayRetry() {
	        
			try
	        {
				if(Logger.isLoggable(4)) Logger.debug("pauseDownload: Delaying before next download attempt: " + System.currentTimeMillis());
	        	Thread.sleep(2500);
	            if(Logger.isLoggable(4)) Logger.debug("pauseDownload: Resuming download: " + System.currentTimeMillis());
	        }
	        catch (InterruptedException ex) { }
		}

		private long contentLength(URLConnection connection, boolean allowPartial)
		{
			if (connection == null)
			{
				return 0;
			}
			long fileSize = 0;
			
			String length = connection.getHeaderField("Content-Length");
			String range = connection.getHeaderField("Content-Range");
			
			if( !TextUtils.isEmpty(length))
			{
				fileSize = Long.parseLong(length.trim());
			}
			
			
			long theFullLengthByRange = 0;
			
			// If we requisitioned a range like "bytes=0-10" and we have a "Content-Range" on the response, we parse that
			if( range != null)
			{
				String[] total = range.split("/");
				if( total.length == 2)
				{
					String p2 = total[1];
					try
					{
						theFullLengthByRange = Long.parseLong(p2.trim());
					} catch (NumberFormatException ex) {}
				}
			}
			
			if (!allowPartial && theFullLengthByRange > 0)
			{
				return theFullLengthByRange;
			}
			else
			{
				return fileSize;
			}
		}

		private String prepareUrl(SegmentRecord record, IEngVSegmentedFile file)
        {
            String url = record.getKeyUri();
			if(params.urlObserver != null)
			{
                try
                {
                    url = record.isEncrypted() ? params.urlObserver.prepareEncrypted(url, record, file) : params.urlObserver.prepareClear(url, record, file);
                }
                catch(Exception e)
                {
                    Logger.error("Client exception caught while trying to prepare URLs with observer");
                }

                if(TextUtils.isEmpty(url))
                {
                    url = record.getKeyUri();
                }
                else
                {
                    record.setKeyId(url);
                }
			}
			return url;
		}

		private String fixUrl(String url) {
			try {
				new URL(url).toURI();
			}
			catch(Exception e) {
				Logger.error("Illegal URL attempting to fix: " + url);
				Uri.Builder builder = new Uri.Builder();
				try {
					Uri input = Uri.parse(url);
					String scheme = input.getScheme();
					String authority = input.getAuthority();
					String path= input.getPath();
					builder.scheme(scheme);
					builder.authority(authority);
					builder.path(path);
					for(String param : queryParamNames(input) ) {
						String value = input.getQueryParameter(param);
						value = Uri.decode(value);
						builder.appendQueryParameter(param, value);
					}
					url = builder.toString();
					Logger.error("Fixed URL: " + url);
				}
				catch(Exception e2) {}
			}
			return url;
		}

		public static String invalidMimeMessage(String fileName, String inValid, List<String> valid)
		{
			StringBuffer buff = new StringBuffer("Server responded with invalid MIME type for file (");
			buff.append(fileName);
			buff.append("). Expected(");
			boolean first = true;
		    for(String str : valid)
		    {
		    	if(!first) buff.append(",");
		    	buff.append(str);
		    	first = false;
		    }             
		    
			buff.append(") Received(");
			buff.append(inValid);
			buff.append(") ");
			buff.append(" (Downloader:");
			buff.append(9);
			buff.append(")");
			
			return buff.toString();
		}

		private void notifyProgress() {
			if (awaitDisabled) {
				eventBus.updateExpiry(asset.getFilePath(), asset.getKey(), (long) asset.getQuality());
			}
		}

		private String filenameFromHeader(URLConnection connection) {
			String filename = null;
		    String value = connection.getHeaderField("Content-Disposition");
		    if(TextUtils.isEmpty(value)) {
		        return filename;
		    }
		    // A name at index 0 is ignored. The name may be quoted or unquoted.
		    int index = value.indexOf("filename=");
		    if(index > 0) {
		        // skip past filename= to the start of the name
		        index += 9;
		        if(index < value.length()) {
		            filename = value.substring(index);
		            filename = filename.trim();
		            if (filename.startsWith("\"")) {
		                filename = filename.substring(1);
		                index = filename.indexOf('"');
		            } else {
		                index = filename.indexOf(';');
		            }
		            if (index >= 0) {
		                filename = filename.substring(0,index).trim();
		            }
		        }
		    }
		    return filename;
		}

		private int downloadWithRetries() {
		    finished2 = false;
		    boolean handlingRetries = false;
		    int errorCode;

		    do {
		        if (handlingRetries) {
                    Logger.error("Network failure -- trying again for item: " +  asset.getTitle() + " bytes read on the previous attempt: " + byteCounter.bytes);
                }

                if (byteCounter.count == 2) {
		            delayRetry();
		        }

		        byteCounter.bytes = 0;
		        errorCode = 7;

                try {
                    errorCode = doDownload();
                    handlingRetries = false;
                }catch (IOException ex) {
                    Logger.error("tryDownloadItem(): IOException: " + ex.getMessage());
                    ex.printStackTrace();
                    String fileStoragePath = CommonUtil.StoragePaths.getVirtuosoPathOrEmpty(params.context,
                            downloadData.getStorageName(), downloadData.isAutoDownload());
                    if(ex.getMessage() != null && (ex.getMessage().contains("ENOENT") || ex.getMessage().contains(fileStoragePath))) {
                        errorCode = 8;
                        Logger.error("Blocked on file access: ", ex);

                    } else {
                        try {
                            MediaStorage.instance.refresh();

                            if(MediaStorage.instance.getFreeBytes() < 8192) {
                                Logger.error("tryDownloadItem(): IOException: NO SPACE CHECK");
                                errorCode = 5;
                                return errorCode;
                            }
                        }
                        catch (Throwable ex2) {
                            Logger.warn("tryDownloadFile():  IOException: got exception ", ex2);
                            errorCode = 5;
                            return errorCode;
                        }
                    }
                    byteCounter.count += 1;
                    handlingRetries = true;
                } catch (Throwable ex) {
                    Logger.error("tryDownloadItem(): Network problem -- unknown error: "  + ex.getMessage());
                    byteCounter.count += 1;
                    handlingRetries = true;
                }

                if (byteCounter.count >= MAX_REPETITIVE_NETWORK_ERRORS) {
                    Logger.warn("c[ " + params.tag + "] No internet connection: connection not usable");
                    return 12;
                }

            } while (handlingRetries && byteCounter.bytes > 0);

		    return errorCode;

		}

		private HttpURLConnection openConnection(URL url) throws IOException
		{
			HttpURLConnection connection = NetworkConfig.openConnection(url);

			if (connection instanceof HttpsURLConnection) {
				((HttpsURLConnection)connection).setSSLSocketFactory(sslSocketFactory());
			}

			connection.setConnectTimeout(DownloadProfile.getDefault().getSocketTimeout());
			connection.setReadTimeout(DownloadProfile.getDefault().getConnectionReadTimeout());
			setDefaultHeaders(connection);
			return connection;
		}

		private Set<String> queryParamNames(Uri uri) {
			Set<String> params = new HashSet<String>();
			if(uri == null) {
				return params;
			}
			String query = uri.getQuery();
			String[] queryParams = query.split("&");
			if(queryParams == null) {
				return params;
			}

			for (String param : queryParams) {
			    String name = param.split("=")[0];
			    if( name != null) {
				    params.add(name);
			    }
			}
			
			return params;
		}

		private void sendStarted() {
			lastUpdate = System.currentTimeMillis();
			sendUpdate(2, asset);
		}

		private void markDownloading() {
			asset.setSegmentCount(1);
			lastUpdate = System.currentTimeMillis();
			sendUpdate(37, asset);
		}

		private void setProgressAndNotify(double progress){
			if (asset.getType() == 1 || asset.getType() == 9) {
				asset.setDurationSeconds(progress);
				manager.addDownloadMessage(asset, this);
			}
		}

		private void sendUpdate(int updateType, Parcelable data) {
			Bundle bundle = new Bundle();
			bundle.putInt("download_update_type", updateType);
			bundle.putParcelable("download_update_data", data);
			listener.onAction(manager, updateType, bundle);
		}

        private void handleFileCompletion(int submittedReason, final DownloadableAsset fileBeingDownloaded) {
            int reason = submittedReason;
            // re-check the asset's state before accepting these codes
            if (reason == 25 || reason == 8 || reason == 7) {
                int state = params.storage.getQueue2().getAssetState(fileBeingDownloaded.getId());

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
                        fileBeingDownloaded.setSegmentCount((reason == 0) ? 10 : 11);

                        if (!isFile) {
                            urlObjectSeg.setSegmentIndex(urlObjectSeg.getTotalSegments());
                        }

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
                        NetworkInfo activeNetworkInfo = ((ConnectivityManager) params.context.getSystemService("connectivity"))
                                .getActiveNetworkInfo();
                        if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                            if (manager.currentNetwork != null && !manager.currentNetwork.isConnected()) {
                                if (activeNetworkInfo.isConnected() && manager.checkPermissions() == 0) {
                                    if (Logger.isLoggable(3)) {
                                        Logger.debug("Completion with network block and available network - trying internal resume");
                                    }
                                    callback.onCancelled();
                                }
                                break;
                            }
                            if ((!activeNetworkInfo.isConnected() && !activeNetworkInfo.isAvailable())
                                    || System.currentTimeMillis() - manager.lastUpdateTime <= 30000L) {
                                if (Logger.isLoggable(3)) {
                                    Logger.debug("Completion with network block and working network - trying internal resume");
                                }
                                callback.onCancelled();
                                break;
                            }
                            if (Logger.isLoggable(3)) {
                                Logger.debug("Long term network availability issue - requesting wifi reset on eng file");
                            }
                            com.briridor.virtuososdk.diagnostics.WifiMonitor.requestReset();
                            notifyStatus(reason);
                            break;
                        }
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
                        if (attempts == -1 || attempts == 2) {
                            applyThrottle(1);
                        }
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("virtuoso_file", fileBeingDownloaded);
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
                        listener.onResumed(manager, bundle, true);
                        bundle.putInt("failure_reason", reason);
                        callback.onStatusUpdate(6, bundle);
                        break;
                    }
                    case 19:
                    case 20: {
                        notifyStatus(reason);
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
                    default:
                        break;
                }
            }
        }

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
                            if (null != params.storage.get(asset.getId())) {
                                if (Logger.isLoggable(4)) {
                                    Logger.info("c[ " + params.tag  + "] download thread completed remove requested");
                                }
                                bundle = new Bundle();
                                if (i == 17) {
                                    asset.setPaused(false);
                                    asset.setSegmentCount(11);
                                    Bundle b = new Bundle();
                                    b.putParcelable("virtuoso_file", asset);
                                    listener.onResumed(downloadEngine, b, true);
                                }

                                bundle.putParcelable("virtuoso_file", asset);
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
                            throw new IllegalArgumentException("Invalid kill code " + i);
                    }
                }
                if (Logger.isLoggable(3)) {
                    Logger.debug("c[ " + params.tag + "] handleKillCodes clear");
                }
                killCodes.clear();
            }
        }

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

        private class SegmentQueue
        {
            private final HashSet<Integer> loadedIds = new HashSet<>(DownloadProfile.getDefault().getMaxPreparedThreads()*2);
            private IEngVSegmentedFile segmentFile;
            private AtomicBoolean stopped = new AtomicBoolean(false);
            private final AtomicInteger activeWorkers = new AtomicInteger(0);
            private final AtomicInteger createdCount = new AtomicInteger(0);
            private final AtomicInteger queuedCount = new AtomicInteger(0);
            private final ReentrantLock lock = new ReentrantLock();
            private final Condition workDone = lock.newCondition();

            private CountDownLatch doneLatch;
            private int segmentIndex;

            public SegmentQueue(IEngVSegmentedFile file, int index, CountDownLatch latch) {
                super();
                segmentFile = file;
                segmentFile.resetSegments();
                segmentIndex = index;
                segmentFile.finishSegments();
                finished = segmentFile.getSegmentCount() < params.config.maxWorkerThreads;
                doneLatch = latch;
            }

            public void start3() {
                assetFile.refresh(params.context);
                if (Logger.isLoggable(4))
                    Logger.info("Download begin memory: " + assetFile.toString());
                retryCount.set(0);
                runWorkers();
            }

            public void submitSegment(final SegmentRecord segment, String tag)
            {
                lock.lock();
                boolean counted = false;
                try {

                    // limit the number of queued segment tasks; wait for a running one to finish

                    while (queuedCount.get() >= DownloadProfile.getDefault().getMaxPreparedThreads() )
                    {
                        Logger.trace(tag + " waiting max created = " + queuedCount.get() );
                        workDone.await();
                    }
                    Logger.trace(tag + " creating = " + createdCount.get() );
                    queuedCount.incrementAndGet();
                    counted = true;
                    SegmentTask task = new SegmentTask(doneLatch, segment, segmentFile, createdCount.get(), new Named.IntPair(segment.getId(),segmentFile.getId()), stopped, aborted, retryCount, workDone, queuedCount);
                    manager.queueLock.lock();
                    manager.pendingDependencies.add(new DownloadKey(segment.getId(), 15));
                    manager.queueLock.unlock();
                    manager.downloadExecutor.submit(task);
                    counted = false;
                } catch (Exception e) {
                    // the task did not start, so its slot and dependency key are given back
                    if (counted) {
                        manager.queueLock.lock();
                        manager.pendingDependencies.remove(new DownloadKey(segment.getId(), 15));
                        manager.queueLock.unlock();
                        queuedCount.decrementAndGet();
                    }

                } finally {
                    lock.unlock();
                }
            }

            synchronized SegmentRecord
            nextFragment()
            {
                return segmentFile.getMissingSegments(CommonUtil.getAppContext(), loadedIds);
            }

            public void runWorkers()
            {
                Logger.trace(" STARTING DOWNLOAD for total segs " + segmentFile.getSegmentCount());
                activeWorkers.incrementAndGet();
                SegmentRecord segment = nextFragment();
                while (segment != null && !stopped.get() && !aborted.get()) {
                    if (!loadedIds.contains(segment.getId())) {
                        Logger.trace(" Fragment not loaded adding " + segment.getId() + " to loaded set");
                        loadedIds.add(segment.getId());
                        createdCount.incrementAndGet();
                        String tag = "Segment-dwld_" + segmentFile.getId() + "_" + segment.getId() + "_" + createdCount.get();
                        Logger.trace(tag + " loading Download runnable " + createdCount.get() );
                        submitSegment(segment, tag);
                        Logger.trace(tag + " loaded Download runnable " + createdCount.get() );
                    }
                    else {
                        Logger.trace(" Fragment already in loaded set :" + segment.getId());
                    }
                    segment = nextFragment();
                }
                if (activeWorkers.decrementAndGet() <= 0) {
                    int actives = queuedCount.get();
                    Logger.trace("ACTIVE WORKERS COMPLETE, queue size: " + actives);
                    if (actives <= 0) {
                        Logger.debug("Signalling complete from main thread");
                        doneLatch.countDown();
                    }
                }
                if (createdCount.get() == 0) {
                    doneLatch.countDown();
                }
            }

            /**
             * Determines if the status is one whose handling depends on the retry count
             * @return true for the statuses that are checked against the error limit
             */
            private boolean isFatalStatus(int mstatus)
            {
                switch (mstatus)
                {
                    case 6:
                    case 8:
                    case 9:
                    case 10:
                        return true;
                    default:
                        return false;
                }
            }

            class SegmentTask extends BaseTask<SegmentQueue.SegmentTask>
            {
                final CountDownLatch doneLatch;
                final SegmentRecord segment;
                final IEngVSegmentedFile file;
                final int attempt;
                final AtomicBoolean aborted;
                final String tag;
                final AtomicInteger status;
                final AtomicBoolean stopRequested;
                final Object lockObject;
                final AtomicInteger activeCounter;

                protected SegmentTask(CountDownLatch doneLatch, SegmentRecord segment, IEngVSegmentedFile file, int attempt, Named.IntPair id, AtomicBoolean abort, AtomicBoolean stopRequested, AtomicInteger myStatus, Object lockObject, AtomicInteger activeCounter) {
                    super("Segment-dwld_" + id.second + "_" + id.first + "_" + attempt + "_" , 2, id, null);
                    this.doneLatch = doneLatch;
                    this.segment = segment;
                    this.file = file;
                    this.attempt = attempt;
                    this.aborted = abort;
                    this.stopRequested = stopRequested;
                    tag = this.getName();
                    status = myStatus;
                    this.lockObject = lockObject;
                    this.activeCounter = activeCounter;
                }

                @Override
                public void run() {
                    int actives = activeWorkers.incrementAndGet();
                    if (Logger.isLoggable(2)) {
                        Logger.verbose(tag + " starting runnable actives = " + actives + " current: " + attempt);
                        Logger.trace(tag + " download start free runtime mem kb " + assetFile.getRuntimeFreeKb());
                    }

                    // while more than 300 tasks are queued, pause and let the backlog drain
                    long queueSize = manager.taskScheduler.getQueue().size();
                    while (queueSize > 300 && !aborted.get() && !stopRequested.get()) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException ignore) {}
                        queueSize = manager.taskScheduler.getQueue().size();
                    }
                    TrafficStats.setThreadStatsTag(-301989888);

                    try {
                        int fstatus = 0;

                        if (!aborted.get()) {
                            do
                            {
                                // 516: throughput drop, the fragment is downloaded again
                                if (fstatus == 516 && Logger.isLoggable(3))
                                    Logger.debug("fragment download returned THROUGHPUT_DROP");
                                fstatus = downloadFragment2(segmentFile, segment, segmentIndex, aborted);
                                if (Logger.isLoggable(2))
                                    Logger.verbose("fragment download returned abort= " +  aborted.get() + " mstatus: " + status.get() + " fstatus: " +fstatus);
                            } while (fstatus == 516 && !aborted.get() && !DownloadThread.this.aborted.get());
                            if (Logger.isLoggable(2)) {
                                Logger.trace(tag + " download end free runtime mem kb " + assetFile.getRuntimeFreeKb());
                                Logger.verbose("fragment download returned abort= " + aborted.get() + " mstatus: " + status.get() + " fstatus: " + fstatus);
                            }
                            if (stopRequested.get())
                                fstatus = killCode;
                            if (!aborted.get()) {
                                Logger.trace(tag + " Updating Download runnable status : " + fstatus);
                                // We got an error on the fragment download
                                if (fstatus != 0) {
                                    int errorCount = file.getFailureLimit();
                                    if (isFatalStatus(fstatus))
                                        errorCount = file.getErrorCount();
                                    if (segment.isCritical() || !isFatalStatus(fstatus) || params.retryCount < errorCount) {
                                        if (status.compareAndSet(0, fstatus)) {
                                            if (Logger.isLoggable(2))
                                                Logger.verbose("Aborting Updating Download runnable " + tag + " status : " + status.get());
                                            if (aborted.compareAndSet(false, true)) {
                                                if (Logger.isLoggable(3))
                                                    Logger.debug("Aborting Updating Download runnable status : " + tag);
                                            }
                                            file.markFailed(segment.getPosition());
                                        }
                                    }
                                }
                            }
                        } else {
                            if (Logger.isLoggable(2))
                                Logger.verbose("Skipping download on abort");
                        }
                    } catch (Exception e) {
                        Logger.error("exception on fragment ", e);
                    } finally {
                        manager.queueLock.lock();
                        manager.pendingDependencies.remove(new DownloadKey(segment.getId(), 15));
                        manager.queueLock.unlock();
                        activeCounter.decrementAndGet();
                        if (Logger.isEnabled(2)) {
                            int count = activeWorkers.get()-1;
                            Logger.verbose("finally for " + tag + " active workers @ " + count);
                        }

                        if (Logger.isEnabled(2))
                            Logger.trace("worker finished with abort " + aborted.get() + " mstatus: (" + status.get() + ") " + CommonUtil.CompletionReason.describeCompletionReason(status.get()));
                        lock.lock();
                        try
                        {
                            workDone.signalAll();
                        }
                        finally {
                            lock.unlock();

                        }
                        if (activeWorkers.decrementAndGet() <= 0) {
                            int actives3 = activeCounter.get();
                            Logger.trace("ACTIVE WORKERS COMPLETE, queue size: " + actives3);
                            if (actives3 <= 0) {
                                Logger.debug("Signalling complete from " + tag);
                                doneLatch.countDown();
                            }
                        }

                    }

                }
            }

        }
    }
}
