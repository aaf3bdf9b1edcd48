package com.briridor.virtuososdk.download;

import android.content.Context;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Parcelable;
import app.drm.DrmStatus;
import app.clock.Logger;
import app.download.model.DownloadableAsset;
import app.download.model.SegmentRecord;
import app.net.tls.TlsSocketFactory;
import com.briridor.virtuososdk.client.IPrepareURLObserver;
import com.briridor.virtuososdk.diagnostics.ConnectivityMonitor;
import com.briridor.virtuososdk.exceptions.UnhandledDownloadException;
import com.briridor.virtuososdk.internal.interfaces.EngServerSettings;
import com.briridor.virtuososdk.internal.interfaces.EngSettings;
import com.briridor.virtuososdk.internal.interfaces.EngineAssetManager;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.SettingsRegistry;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCReentrantLock;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCThreadPoolExecutor;
import com.briridor.virtuososdk.internal.interfaces.concurrent.NamedThreadFactory;
import com.briridor.virtuososdk.internal.interfaces.concurrent.OrderedBlockingDeque;
import com.briridor.virtuososdk.internal.interfaces.concurrent.PriorityTask;
import com.briridor.virtuososdk.internal.interfaces.concurrent.PriorityThreadPoolExecutor;
import com.briridor.virtuososdk.internal.interfaces.download.DownloadController;
import com.briridor.virtuososdk.internal.interfaces.download.DownloadSettings;
import com.briridor.virtuososdk.internal.interfaces.download.ProgressSource;
import com.briridor.virtuososdk.internal.interfaces.download.SessionListener;
import com.briridor.virtuososdk.manager.ExpiryUtil;
import com.briridor.virtuososdk.utility.CommonUtil;
import java.security.KeyStoreException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Drives the download of queued assets on a dedicated download thread and
 * processes the messages sent to the downloader.
 */
public final class DownloadEngine implements DownloadController, EngineCallback, RejectedExecutionHandler
{
    ExecutorService downloadExecutor;

    CnCThreadPoolExecutor taskScheduler;

    ExecutorService executor;

    TaskListener callbackHandler;

    /// The engine status object.
    VirtuosoEngineStatus engineStatus = null;

    private Bundle extras = new Bundle();

    /** The background thread currently downloading an asset. */
    private final AtomicReference<DownloadThread> activeThread = new AtomicReference<>(null);

    private final AtomicReference<DownloadThread> pendingThread = new AtomicReference<>(null);

    /** Time that a downloaded file expires at. */
    long expiryTime = 0;

    private TlsSocketFactory keyStore = null;

    private final List<Message> pendingMessages = new ArrayList<Message>();

    private final Object messageLock = new Object();

    List<DownloadKey> activeDownloads = new ArrayList<DownloadKey>();

    /// The last status bundle.
    private Bundle lastBundle = null;

    ByteCounter byteCounter = new ByteCounter();

    private HandlerThread messageThread = new HandlerThread("DownloaderMessages");

    private DownloadState config;

    private DownloadSettings networkListener;

    private SettingsRegistry registry;

    private EngSettings engSettings;

    private EngServerSettings serverSettings;

    private ConnectivityMonitor connectivityMonitor;

    OrderedBlockingDeque<PriorityTask> queue;

    CnCReentrantLock.Handle lockHandle;

    private CnCReentrantLock lock;

    private Condition condition;

    static class ThroughputMeter implements ProgressSource
    {
        private long lastTime = 0;
        private long elapsedMillis = 0;
        private double bytes = 0;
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

        public void reset()
        {
            elapsedMillis = 0;
            bytes = 0;
        }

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

        public void markStart()
        {
            lastTime = new Date().getTime();
        }
    }

    private static class DownloadHolder
    {
        public DownloadEngine downloader;
        public DownloadThread thread;
    }

    public static class DownloadFlags {
        private volatile boolean active = false;

        int attempts = 0;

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
    }

    static class DependencyChecker implements CnCReentrantLock.ReadyCheck<DownloadKey>
    {
        private List<DownloadKey> dependencies;
        public DependencyChecker(List<DownloadKey> deps)
        {
            dependencies = deps;
        }

        @Override
        public boolean isReady(DownloadKey key)
        {
            // Only pending keys are checked. Any other key, or any key when the dependency list is
            // empty, is ready at once. One conflicting dependency is enough to hold it back.
            if (key.isPending())
            {
                for (DownloadKey dep: dependencies)
                {
                    if (key.conflictsWith(dep))
                    {
                        Logger.warn("Dependancy : " + dep + " not yet complete for " + key);
                        return false;
                    }
                }
                Logger.warn("Dependancies for " + key + "completed ");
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
        String url;
        EngineAssetManager storage;
        IPrepareURLObserver urlObserver;
        SessionListener listener;
        DownloadSession session;
        long startTime;
        /** Set while a flush is in progress. */
        boolean flushInProgress = false;
        int maxSegmentErrors = 0;
        /** Allowed storage quota. */
        double allowedStorage = 0;
        /** Allowed cellular quota. */
        double allowedCell = 0;
        double usedStorage = 0;
        /** Storage reserved but not yet written. */
        double reservedStorage = 0;
        double downloadedBytes = 0;
        double estimate = 0;
        int segmentRetries = 0;
        long lastUpdate = 0;
        AtomicBoolean aborted = new AtomicBoolean(false);
        final ReentrantLock lock = new ReentrantLock();
        final Condition condition = lock.newCondition();
        ThroughputMeter longRate = new ThroughputMeter();
        ThroughputMeter downloadRate = new ThroughputMeter();
        // measure throughput over a 15 second window
        ThroughputMeter mediumMeter = new ThroughputMeter(15000L);
    }

    public static final class DownloadBlockReason
    {
        /**
         * The codes run from 0 to 9. Any other value gives "INVALID_BLOCK".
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
     * This is guarded by the engine monitor, not config.lock, so it does not serialize with the
     * storage updates that take config.lock.
     */
    private synchronized void incrementDownloaded(int bytes)
    {
        config.downloadedBytes += (double) bytes;
        reduceBudget(bytes);
    }

    private void asyncMessageWithCallback(SegmentWork work, PriorityThreadPoolExecutor.Callback callback)
    {
        if (work != null)
        {
            // while flushing only message types 20 and 30 are accepted
            if (config.flushInProgress)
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

    private void checkRecoverDownloader(DownloadThread hungThread)
    {
        if (Logger.isLoggable(3))
        {
            Logger.debug("+checkRecoverDownloader");
        }
        // Recovery only runs in state 1, and only when the reported thread is still the registered
        // active one.
        if (engineStatus.getState() == 1)
        {
            Thread thread = activeThread.get();
            if (thread != null && thread.getId() == hungThread.getId())
            {
                Logger.notice("Trying to clean up hanging download thread");
                try
                {
                    AtomicReference<DownloadThread> current = activeThread;
                    // The slot is cleared before the pools are rebuilt. requestDownload would
                    // otherwise still see the hung thread and take its forced-restart path instead
                    // of starting a new download.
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
                    ThreadPoolSettings poolSettings = ThreadPoolSettings.getInstance();
                    int downloadThreads = poolSettings.getDownloadThreadCount(engSettings);
                    // shutdownNow leaves both executors unusable, so new ones are built. The
                    // ordered queue is replaced along with the scheduler that consumes it. If this
                    // rebuild fails, startDownloading is still called below.
                    downloadExecutor = new CnCThreadPoolExecutor(downloadThreads, downloadThreads,
                            new NamedThreadFactory("downld"));
                    queue = new OrderedBlockingDeque<>();
                    taskScheduler = new PriorityThreadPoolExecutor(poolSettings.getUpdateThreadCount(),
                            poolSettings.getUpdateThreadCount(), new NamedThreadFactory("upd", 6), queue);
                }
                catch (Exception e)
                {
                    Logger.error("checkRecoverDownload: Issue restarting threadpools. Downloader will not operate.", e);
                }
                startDownloading();
            }
        }
        if (Logger.isLoggable(3))
        {
            Logger.debug("-checkRecoverDownloader");
        }
    }

    private void releaseReservedStorage(int bytes)
    {
        config.lock.lock();
        // The subtraction and the zero clamp happen under config.lock, so reservedStorage never
        // stays negative. signalAll wakes any thread waiting on config.condition for storage to
        // free up.
        if ((config.reservedStorage -= (double) bytes) < 0.0)
        {
            if (Logger.isLoggable(3))
            {
                Logger.debug("clear reserved storage reset reserved");
            }
            config.reservedStorage = 0.0;
        }
        config.condition.signalAll();
        config.lock.unlock();
    }

    private synchronized void processNextMessage()
    {
        Message message = null;
        int what;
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
        // Only a handled message is removed. An unhandled one stays at the head and is read again
        // on the next call. With an empty queue, what is 0 and nothing is removed.
        if (handled)
        {
            synchronized (messageLock)
            {
                pendingMessages.remove(0);
            }
        }
    }

    private void safeIncrementStorage(int bytes)
    {
        this.config.lock.lock();
        DownloadState config = this.config;
        double amount = bytes;
        // Written bytes move from reserved to used storage in one locked step. Reserved storage is
        // clamped at zero when more is written than was reserved.
        config.usedStorage += amount;
        if ((config.reservedStorage -= amount) < 0.0)
        {
            if (Logger.isLoggable(3))
            {
                Logger.debug("safe increment storage reset reserved");
            }
            this.config.reservedStorage = 0.0;
        }
        this.config.condition.signalAll();
        this.config.lock.unlock();
    }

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

    private boolean isSegmentSizeValid(SegmentRecord segment)
    {
        double contentLength = segment.getContentLength();
        double currentSize = segment.getCurrentSize();
        // The check compares sizes through CommonUtil.Numbers.areEqual rather than ==, and it logs
        // only on a mismatch.
        boolean matches = CommonUtil.Numbers.areEqual(currentSize, contentLength);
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

    private void loadSecurity()
    {
        try
        {
            String keystoreDir = registry.getValue("root_keystore_dir_path");
            // Without a keystore directory the socket factory is not created, and keyStore keeps
            // its previous value.
            if (keystoreDir != null)
            {
                keyStore = new TlsSocketFactory(keystoreDir, config.url);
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
                Logger.debug("com.briridor.virtuososdk.DefaultMessageHandler c[ " + config.url
                        + "] checking current download");
            }
            signalRemoval = true;
            try
            {
                // With no active thread this throws, and the catch below then signals removal and
                // restarts, the same as the non-download branch.
                int id = activeThread.get().asset.getId();
                int state = config.storage.getStateManager().getDownloadState(id);
                if (Logger.isLoggable(3))
                {
                    Logger.debug("com.briridor.virtuososdk.DefaultMessageHandler checking current download id: " + id
                            + " state: " + state);
                }
                if (state != 0)
                {
                    onStopped();
                    int killCode;
                    if (state == 3)
                    {
                        // 17 is used when the stored download state is 3, and 16 for any other
                        // non-zero state. A remote removal always uses 515 instead.
                        // addDownloadMessage and addFileMessage check these codes to stop queuing
                        // work from the killed thread.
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
                    // Once the active thread has been killed, no removal signal is sent and no
                    // restart happens here. If purgeDependencies throws, the catch also leaves
                    // restartDownload false.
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
            // In state 2 the current item is reported with failure reason 2, and the asset is
            // attached when the bundle carries one. Downloading is not restarted.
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
                Logger.info("com.briridor.virtuososdk.DefaultMessageHandler c[ " + config.url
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
        // Always true, so processNextMessage removes the remove message even when the work above
        // threw.
        return true;
    }

    private boolean hasPendingStart()
    {
        // This reads pendingMessages without messageLock, so callers must already hold it.
        for (Message message : pendingMessages)
        {
            if (message.what == 2)
            {
                return true;
            }
        }
        return false;
    }

    private Message createMessage(int what, int arg1)
    {
        return buildMessage(what, null, arg1, 0);
    }

    private boolean requestDownload()
    {
        if (Logger.isLoggable(3))
        {
            Logger.debug("requestDownload+");
        }
        // No download starts during a flush. The caller gets false and has to request again later.
        if (this.config.flushInProgress)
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
                // A still-running thread is killed with code 15 and a restart is scheduled for
                // later. A dead one is cleared and downloading restarts at once. Both paths return
                // false because no new thread was started by this call.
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
            String url = this.config.url;
            Locale locale = Locale.US;
            Logger.debug("c[ " + url + "] New Storage Settings received store_usage[ "
                    + String.format(locale, "%1$,.2f", allowedStorageQuota) + " ] cell_usage[ "
                    + String.format(locale, "%1$,.2f", allowedCellQuota) + " ]");
        }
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
        if (engineStatus.getState() == 6)
        {
            // State 6 holds while the server status is 4 or while the license check returns a
            // non-zero error code.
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
            if (config.session == null)
            {
                // The session is created once per engine and reused. Progress-interval and percent
                // settings in the item bundle update it on every request.
                config.session = new DownloadSession(getConcurrency(config.context, config.url));
            }
            if (itemBundle.containsKey("virtuososdk.progressupdate.onMillisecond"))
            {
                this.config.session.setUpdateIntervalMillis(itemBundle.getLong("virtuososdk.progressupdate.onMillisecond"));
            }
            if (itemBundle.containsKey("virtuososdk.progressupdate.onPercent"))
            {
                this.config.session.setUpdatePercent(itemBundle.getInt("virtuososdk.progressupdate.onPercent"));
            }
            Parcelable parcelable = itemBundle.getParcelable("download_file_data");
            if (parcelable != null)
            {
                // Budgets and counters are reset before the thread is created, so the new
                // DownloadThread starts from zero usage, no reservation and a cleared abort flag.
                this.config.allowedStorage = allowedStorageQuota;
                this.config.startTime = System.nanoTime();
                this.config.allowedCell = allowedCellQuota;
                this.config.usedStorage = 0.0;
                this.config.downloadedBytes = 0.0;
                this.config.reservedStorage = 0.0;
                this.config.estimate = 0.0;
                this.config.maxSegmentErrors = networkListener.getMaxSegmentErrors();
                this.config.aborted.set(false);
                DownloadableAsset asset = (DownloadableAsset) parcelable;
                if (Logger.isLoggable(3))
                {
                    Logger.debug("c[ " + this.config.url + "] Creating download thread for " + asset.getAssetId());
                }
                // compareAndSet only succeeds when no thread is registered. A concurrent start
                // fails here with an exception rather than replacing a running thread.
                if (!activeThread.compareAndSet(null, new DownloadThread(asset, this, this.config)))
                {
                    throw new UnhandledDownloadException("Download thread is still active");
                }
                changeState(0);
                expiryTime = Long.MAX_VALUE;
                expiryTime = ExpiryUtil.getExpiryTime(asset.getCompletionTime(), asset.getExpiryAfterDownload(),
                        asset.getEndWindow(), asset.getFirstPlayTime(), asset.getExpiryAfterPlay());
                // The priority has to be set before start, while the thread is still fresh.
                activeThread.get().setPriority(this.config.session.getThreadPriority());
                activeThread.get().start();
                if (Logger.isLoggable(3))
                {
                    Logger.debug("requestDownload-");
                }
                return true;
            }
            // The marker keys are checked in this order, and only the first one present is acted
            // on. The erred-item markers go to state 4, plain erred items go to state 5, and
            // blocked FP items go to state 4 only while checkPermissions reports a block.
            // Otherwise the state is left as it is.
            if (itemBundle.containsKey("JUST_MAX_ERRED_ITEMS_WITH_MDA"))
            {
                if (Logger.isLoggable(3))
                {
                    Logger.debug("c[" + this.config.url + "] no file provided as queue only has erred and mda items.");
                }
                changeState(4);
            }
            else if (itemBundle.containsKey("JUST_MAX_ERRED_ITEMS_WITH_MAD"))
            {
                if (Logger.isLoggable(3))
                {
                    Logger.debug("c[" + this.config.url + "] no file provided as queue only has erred and mad items.");
                }
                changeState(4);
            }
            else if (itemBundle.containsKey("JUST_MAX_ERRED_ITEMS_WITH_MAC"))
            {
                if (Logger.isLoggable(3))
                {
                    Logger.debug("c[" + this.config.url + "] no file provided as queue only has erred and mac items.");
                }
                changeState(4);
            }
            else if (itemBundle.containsKey("JUST_BLOCKED_FP_ITEMS"))
            {
                if (Logger.isLoggable(3))
                {
                    Logger.debug("c[" + this.config.url + "] no file provided as queue only has blocked FP items.");
                }
                if (checkPermissions() != 0)
                {
                    if (Logger.isLoggable(3))
                    {
                        Logger.debug("c[" + this.config.url
                                + "] FP items blocked due to environmental conditions. Marking download blocked.");
                    }
                    changeState(4);
                }
            }
            else if (itemBundle.containsKey("JUST_MAX_ERRED_ITEMS"))
            {
                if (Logger.isLoggable(3))
                {
                    Logger.debug("c[" + this.config.url + "] no file provided as queue only has erred items.");
                }
                changeState(5);
            }
            else if (Logger.isLoggable(3))
            {
                Logger.debug("c[" + this.config.url + "] no file provided.");
            }
        }
        if (Logger.isLoggable(3))
        {
            Logger.debug("requestDownload-");
        }
        return false;
    }
}
