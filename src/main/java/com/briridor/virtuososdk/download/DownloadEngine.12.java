package com.briridor.virtuososdk.download;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import app.download.model.DownloadableAsset;
import app.download.model.SegmentRecord;
import app.clock.Logger;
import app.net.tls.TlsSocketFactory;
import app.storage.EventStore;
import com.briridor.common.comms.internal.ServerResponse;
import com.briridor.virtuososdk.backplane.BackplaneAssetSync;
import com.briridor.virtuososdk.backplane.ScheduledRequestWorker;
import com.briridor.virtuososdk.backplane.data.AssetPermissionResponse;
import com.briridor.virtuososdk.client.IAssetPermission;
import com.briridor.virtuososdk.client.IPrepareURLObserver;
import com.briridor.virtuososdk.database.impl.provider.DendColumns;
import com.briridor.virtuososdk.diagnostics.ConnectivityMonitor;
import com.briridor.virtuososdk.diagnostics.MemoryStats;
import com.briridor.virtuososdk.internal.interfaces.EngServerSettings;
import com.briridor.virtuososdk.internal.interfaces.EngSettings;
import com.briridor.virtuososdk.internal.interfaces.EngineAssetManager;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.SettingsRegistry;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCReentrantLock;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCThreadPoolExecutor;
import com.briridor.virtuososdk.internal.interfaces.concurrent.OrderedBlockingDeque;
import com.briridor.virtuososdk.internal.interfaces.concurrent.PriorityTask;
import com.briridor.virtuososdk.internal.interfaces.concurrent.tasks.WrappedTask;
import com.briridor.virtuososdk.internal.interfaces.download.DownloadController;
import com.briridor.virtuososdk.internal.interfaces.download.ProgressSource;
import com.briridor.virtuososdk.internal.interfaces.download.SessionListener;
import com.briridor.virtuososdk.utility.CommonUtil;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import javax.net.ssl.SSLSocketFactory;

public final class DownloadEngine implements DownloadController, EngineCallback, RejectedExecutionHandler
{
    /**
     * Limit on repeated network errors used when deciding whether a completed download
     * is overridden.
     */
    public static Integer MAX_REPETITIVE_NETWORK_ERRORS = 3;


    /**
     * Byte range requested to detect the size of a segment.
     */
    private static final String PREFETCH_BYTE_RANGE = "bytes=0-1";

    CnCThreadPoolExecutor executor;
    private Bundle stateBundle = new Bundle();
    private final AtomicReference<DownloadThread> activeThread = new AtomicReference<>(null);
    private final AtomicReference<DownloadThread> pendingThread = new AtomicReference<>(null);
    private boolean initialized = false;
    private TlsSocketFactory keyStore = null;
    private final List<Message> pendingMessages = new ArrayList<>();
    List<DownloadItem> downloadItems = new ArrayList<>();
    private Bundle lastBundle = null;
    private long lastReportTime = 0L;
    private HandlerThread messageThread = new HandlerThread("DownloaderMessages");
    private Handler messageHandler;
    private DownloadContext downloadContext;
    private SettingsRegistry settings;
    private EngServerSettings connectivityChecker;
    private EventStore settings2;
    private ConnectivityMonitor.NetworkStatus networkStatus;
    OrderedBlockingDeque<PriorityTask> taskQueue;
    CnCReentrantLock taskLock;
    CnCReentrantLock.LockHandle lockHandle;
    private CnCReentrantLock stateLock;
    private Condition stateCondition;

    protected static final class DownloadContext {
        /**
         * Cancellation flag for download operations in progress.
         */
        AtomicBoolean cancelled = new AtomicBoolean(false);

        /**
         * Application context.
         */
        Context context;

        /**
         * context tag used for logging purposes
         */
        String tag;

        boolean paused = false;

        /**
         * reentrant lock for synchronization
         */
        final java.util.concurrent.locks.ReentrantLock lock = new java.util.concurrent.locks.ReentrantLock();

        /**
         * condition for synchronization for the lock
         */
        final Condition lockCondition = lock.newCondition();

        /**
         * Access to the engine's asset storage.
         */
        EngineAssetManager asset;

        int retryCount = 0;

        double allowedStorage = 0;
        double allowedCell = 0;
        double currentStorage = 0;
        double storageLimit = 0;
        double currentCell = 0;
        double cellLimit = 0;
        int priority = 0;

        IPrepareURLObserver urlObserver;

        SessionListener dataSource;

        DownloadSession config;
        long bytesDownloaded = 0;
        long lastUpdate;
        ThroughputMeter throughputShort = new ThroughputMeter();
        ThroughputMeter throughputLong = new ThroughputMeter();
        /**
         * Only this meter has a window, 15000 ms. The other two accumulate without bound until
         * reset.
         */
        ThroughputMeter throughputWindow = new ThroughputMeter(15000);


    }

    /**
     * Holder class for a download thread.
     *
     */
    private static class DownloadHolder
    {
        public DownloadThread thread;
        public DownloadEngine downloader;
    }

    /**
     * Inner class for keeping track of byte totals for the asset download operation.
     *
     */
    private static class ByteCounter
    {
        boolean active = false;
        long bytes = 0;
        int count = 0;

        /**
         * Only this method is synchronized, while active and count are plain fields.
         */
        public synchronized void addBytes( long l )
        {
            bytes += l;
        }
    }

    static class ThroughputMeter implements ProgressSource {

        private long windowMillis = Long.MAX_VALUE;
        ThroughputMeter() {}
        ThroughputMeter(long windowMillis) {
            this.windowMillis = windowMillis;
        }

        private double bytes = 0;

        private long elapsedMillis = 0, lastTime = 0;


        @Override
        public double getRate() {
            // The elapsed time is whole seconds, so any span under 1000 ms gives a rate of 0.
            // Dividing by 1024 and then by 128 is the same as multiplying by 8 and dividing by
            // 1,048,576, which turns bytes into megabits. For example, 1,310,720 bytes over 5,000
            // ms gives 10 megabits over 5 s, a rate of 2.0.
            long elapsed = (elapsedMillis / 1000);
            if ( elapsed > 0 ) {

                double mb = bytes / 1024 / 128; // bytes to megabits
                return mb / elapsed;
            }
            return 0;
        }


        public void reset() {
            elapsedMillis = 0;
            bytes = 0;
        }


        // Once the window is exceeded the totals restart from zero.
        public synchronized void addBytes( long count ) {
            long now = new Date().getTime();
            // Once the window has been reached, the next call zeroes the totals and drops the
            // bytes passed to that call. With a 15000 ms window, the rate therefore covers at most
            // about the last 15 seconds. The default window of Long.MAX_VALUE never resets.
            if (elapsedMillis >= windowMillis) {
                bytes = 0;
                elapsedMillis = 0;
            } else {
                // lastTime starts at 0, so markStart() must run before the first addBytes().
                // Otherwise the first interval counts from the epoch and swamps the rate.
                elapsedMillis += (now - lastTime);
                bytes += count;
            }
            lastTime = now;
        }

        public void markStart() {
            lastTime = new Date().getTime();
        }
    }


    /**
     * A holder for the shared flags of a download in progress.
     *
     */
    public static class DownloadFlags
    {
        private volatile boolean active = false;

        int attempts = 0;
        int retries = 0;

        /**
         * Simple method to abstract resetting of a DownloadFlags object
         */
        synchronized void reset()
        {
            active = false;
            attempts = 0;
            retries = 0;
        }

        /**
         * Synchronized method for checking active status.
         *
         * @return Returns the downloadFlag
         */
        public synchronized boolean isStopped()
        {
            // This returns the active flag, so true means the download is marked active.
            return active;
        }

        /**
         * Synchronized method for changing the download flag state.
         *
         * @param value The downloadFlag to set
         */
        public synchronized void setActive(boolean value)
        {
            this.active = value;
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

        @Override
        public void run()
        {
            // Only WrappedTask instances are handled, and anything else is ignored. The inner task
            // must be a DownloadMessageTask, or the cast throws.
            if (task instanceof WrappedTask)
            {
                try
                {
                    lock.lock();
                    // Set the task to completed and run it
                    DownloadMessageTask t = (DownloadMessageTask)((WrappedTask)task).getTask();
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

    static class DownloadThread extends Thread {

        // Maps a failure reason and its sub code to a kill code.
        private int mapKillCode( int reason, int code) {
            // Reason 0 with a sub code other than 2, 3 or 4, and reason 6, give 18. Reasons not
            // listed give 14.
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

            // Ids not listed map to 1.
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
            // Segments whose length is already known, and encrypted segments, are not probed.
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

                // Only the first two bytes are requested. A 206 reply means the server honoured
                // the range. A 200 reply means the range was ignored, so the size is read from the
                // full response. Any other reply falls back to an estimate.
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
                // The segment is queued only when the size is 0 or more. Exceptions are logged and
                // swallowed, and the connection is closed in finally either way.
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


        private final DownloadContext params;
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
         * Set once the download has been aborted through killDownload().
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

        private SSLSocketFactory sslSocketFactory = null;

        private final EngServerSettings engineSettings;

        private EngSettings downloadData;

        private SettingsRegistry fileStore;


        private boolean awaitDisabled;

        private boolean finished = false;

        DownloadThread(DownloadableAsset asset, DownloadEngine manager, DownloadContext params, EngineCallback callback, SessionListener dataSource, ByteCounter byteCounter, DownloadFlags flags)
        {
            super("VirtuosoSecondaryDownloadThread-" + asset.getId());

            manager.initExecutors();

            awaitDisabled = false;

            // The count is 2 because run() counts down once when it ends and onFinished() counts
            // down once. A waiter on getFinishedLatch() is released only after both have happened.
            latch = new CountDownLatch(2);

            this.manager = manager;
            this.params = params;
            this.callback = callback;
            this.listener = dataSource;
            this.byteCounter = byteCounter;
            this.flags = flags;
            this.requestHeaders = manager.lastBundle;
            this.engineSettings = manager.connectivityChecker;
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


            // The socket factory is created once and kept on the engine for later threads. If
            // creation throws, the engine's copy stays null, so the next thread tries again.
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
            // Identity encoding asks the server not to compress the body, so the reported length
            // matches the bytes received.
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
            // The value is read in onFinished(), so it must be set before that runs.
            paused = retainOnStop;
        }


        /**
         * Informs the thread which condition aborted the download.  A code of 0 stops the
         * download without changing a kill code already set.
         *
         * @param code The kill code.
         * @param manager The engine that handles kill codes once completion has already run.
         */
        void killDownload(int code, DownloadEngine manager)
        {
            synchronized (killCodesLock) {
                if (Logger.isLoggable(Log.INFO)) {
                    Logger.debug("c[ " + params.tag + "] kill Download:  uuid -> " + asset.getKey() + " Reason -> " + code);
                }
                // Only the listed codes are accepted. Any other code throws before any flag or
                // list is changed. Codes 16, 17 and 515 first refresh the asset's retry count from
                // the queue.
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
                        int count = params.asset.getQueue2().queryRetryCount(id);
                        asset.setRetryCount(count);
                        break;
                    default:
                        throw new IllegalArgumentException("Invalid kill code " + code);
                }

                // Before completion, only the first non-zero code becomes killCode, and later
                // codes are only appended to killCodes. After completion, the codes are handled at
                // once and killCode takes the latest code, even 0. All of this runs under
                // killCodesLock, so concurrent kills see a consistent order.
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
            // After release(), any method that touches manager, asset, assetFile or downloadData
            // throws, so it must run only once the thread's work is done.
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
            // This returns the context's paused flag, not the thread's own finished fields.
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

                // Integer.valueOf throws NumberFormatException if the property is set to something
                // non-numeric.
                max = Integer.valueOf(prop);
            }
            if (Logger.isLoggable(Log.DEBUG)) {
                Logger.info("checking http.maxConnections current=" + max + " want=" + maxConnections);
            }
            if ((max != maxConnections)) {
                if (Logger.isLoggable(Log.DEBUG)) {
                    Logger.info("attempting to update http.maxConnections to " + maxConnections);
                }
                // This is a process-wide system property and affects every HttpURLConnection in
                // the process, not just this thread.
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
            // keepAlive is forced to true only when it is unset or "false". Any other value is
            // left as it is.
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


                // An attempts value of 11 skips permission checks and the download entirely, and
                // the asset is queued with code 13.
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


                    // With no download slot, the permission code is -301. When failureCount is
                    // above -1, a download-end record is also inserted and its request is run.
                    if (!manager.hasDownloadSlot()) {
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

                        // A fresh server permission is requested only when failureCount is -1 or
                        // lower and the asset already has a permission. The sync lock is released
                        // in finally. An exception from the request reaches the outer catch and
                        // reports failure reason 14.
                        if (failureCount <= -1 && asset.getPermission() != null) {
                            try {
                                ScheduledRequestWorker.runDownloadEndPermissionNow(params.context);
                                ScheduledRequestWorker.runDownloadRemovedNow(params.context);
                                ScheduledRequestWorker.acquireSyncLock(params.context, "DOWNLOADER");

                                ServerResponse response = BackplaneAssetSync.requestDownloadStart(params.context, asset.getFilePath(), asset.getKey(), asset.getState());
                                lastPermission = new AssetPermissionResponse(response);
                                int code = lastPermission.getPermissionCode();
                                permitted = CommonUtil.isSuccess(code);
                                permissionCode = CommonUtil.normalizeErrorCode(code);

                            } finally {
                                ScheduledRequestWorker.releaseSyncLock(params.context, "DOWNLOADER");
                            }
                        } else {
                            IAssetPermission assetPermission = asset.getPermission();
                            if (assetPermission != null) {
                                permitted = assetPermission.isAllowed();
                                permissionCode = assetPermission.getPermissionCode();
                            } else{
                                Logger.warn("Downloader encountered asset requiring permission with empty last permission response");
                                // With no stored permission, the asset may proceed only when
                                // failureCount is -1 or 0.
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

                    // This value is read before the download runs and is compared with 4 after it.
                    int previousErrorCode = asset.getDownloadAttempts();


                    if (lastPermission != null )
                        asset.setPermission(lastPermission);


                    // The update is sent before the permitted check, so listeners see the error
                    // code whether or not the download goes ahead.
                    sendUpdate(1, asset);



                    if (!permitted)
                    {
                        int value;
                        // Each permission code maps to the code queued with the asset. Codes not
                        // listed map to 23 when positive and to 22 when zero or negative. For -301
                        // and -63 the stored error code is also rewritten.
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
                        // After an abort, the first non-zero kill code replaces the download
                        // result, so the queued outcome reflects why the download was stopped.
                        if (this.aborted.get()) {
                            id = this.killCode;
                        }
                        // Two result codes are adjusted here. A 518 becomes 7 when the flag is not
                        // set and the permission check returns 7 or 1. A 7 becomes 518 when the
                        // flag is not set, the check returns 0, the earlier attempts value was 4
                        // and fewer than MAX_REPETITIVE_NETWORK_ERRORS counts were recorded.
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


                // When awaitDisabled is false, the callback gets failure reason 14 along with the
                // asset.
                if (!awaitDisabled) {
                    Bundle b = new Bundle();
                    b.putInt("failure_reason", 14 );
                    b.putParcelable("virtuoso_file", asset);
                    callback.onItemBundle(b);
                }

                Logger.error("c[ " + params.tag + "] Uncaught exception in Download Thread: ", ex );
            }
            // This line runs after a normal end and after a caught Exception, so the latch always
            // loses this count in those cases.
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
            // When the thread is retained on stop, the callback is not told and the manager
            // reference is kept, so the same item can be resumed.
            if (!paused)
            {
                callback.onStopped();
                manager = null;
            }
            latch.countDown();

        }

        /**
         * This replaces the headers that prefetchSize() sends with every probe.
         */
        public void setExtras(Bundle extras) {
            this.requestHeaders = extras;
        }
    }
}
