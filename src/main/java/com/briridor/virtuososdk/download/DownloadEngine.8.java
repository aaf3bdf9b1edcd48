package com.briridor.virtuososdk.download;

import android.content.Context;
import android.os.Bundle;
import android.os.HandlerThread;
import android.text.TextUtils;
import app.storage.EventStore;
import app.download.model.DownloadableAsset;
import app.download.model.SegmentRecord;
import app.shared.core.download.storage.MediaStorage;
import app.clock.Logger;
import app.net.tls.TlsSocketFactory;
import com.briridor.virtuososdk.client.IPrepareURLObserver;
import com.briridor.virtuososdk.diagnostics.MemoryDiagnostics;
import com.briridor.virtuososdk.diagnostics.MemoryStats;
import com.briridor.virtuososdk.diagnostics.StatusSource;
import com.briridor.virtuososdk.internal.interfaces.EngineAssetManager;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.SettingsRegistry;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCReentrantLock;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCThreadPoolExecutor;
import com.briridor.virtuososdk.internal.interfaces.concurrent.OrderedBlockingDeque;
import com.briridor.virtuososdk.internal.interfaces.concurrent.PriorityTask;
import com.briridor.virtuososdk.internal.interfaces.download.DownloadController;
import com.briridor.virtuososdk.internal.interfaces.download.DownloadSettings;
import com.briridor.virtuososdk.internal.interfaces.download.SessionListener;
import com.briridor.virtuososdk.utility.CommonUtil;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

/**
 * Holds the executors, task queue and locks of the download engine; the per-segment work runs in
 * DownloadThread.
 */
public final class DownloadEngine implements DownloadController, EngineCallback, java.util.concurrent.RejectedExecutionHandler {

    /**
     * Shared limit for the per-call error counters and the inner retry loop in downloadFragment2.
     * It is a mutable static, so changing it affects every thread.
     */
    public static Integer MAX_REPETITIVE_NETWORK_ERRORS = 3;
    ExecutorService downloadExecutor;
    CnCThreadPoolExecutor threadPool;
    ExecutorService messageExecutor;
    private Bundle extras = new Bundle();
    private final AtomicReference<DownloadThread> activeThread = new AtomicReference<>(null);
    private final AtomicReference<DownloadThread> standbyThread = new AtomicReference<>(null);
    private boolean started = false;
    List<DownloadMessage> pendingMessages = new ArrayList<>();
    private HandlerThread messageThread = new HandlerThread("DownloaderMessages");
    private DownloadSettings settings;
    private EventStore eventStore;
    private StatusSource statusSource;
    OrderedBlockingDeque<PriorityTask> taskQueue;
    CnCReentrantLock queueLock;
    CnCReentrantLock.LockState lockState;
    private CnCReentrantLock engineLock;
    private Condition engineCondition;

    private static class DownloadHolder {
        public DownloadEngine downloader;
        public DownloadThread thread;
    }

    public static class DownloadFlags {

        private volatile boolean active = false;
        int attempts = 0;
        int retries = 0;

        synchronized void reset()
        {
            active = false;
            attempts = 0;
            retries = 0;
        }

        public synchronized boolean isStopped() {
            return active;
        }

        public synchronized void setActive(boolean val) {
            active = val;
        }

    }

    private static class ByteCounter {
        boolean active = false;
        long bytes = 0;
        int count = 0;

        public synchronized void addBytes(long val) {
            bytes += val;
        }
    }

    /**
     * Only tasks wrapped in a TaskWrapper are handled, and any other runnable is dropped. The
     * wrapped task must be a DownloadMessageTask or the cast throws. It is marked completed and
     * resubmitted while the lock is held.
     */
    static class LockedTaskRunnable implements Runnable {

        private final Runnable task;
        private final java.util.concurrent.ThreadPoolExecutor executor;
        private final com.briridor.virtuososdk.internal.interfaces.concurrent.CnCReentrantLock lock;

        LockedTaskRunnable(Runnable task, java.util.concurrent.ThreadPoolExecutor executor, com.briridor.virtuososdk.internal.interfaces.concurrent.CnCReentrantLock lock)
        {
            this.task = task;
            this.executor = executor;
            this.lock = lock;
        }

        @Override
        public void run() {
            if (task instanceof com.briridor.virtuososdk.internal.interfaces.concurrent.tasks.TaskWrapper) {
                try {
                    lock.lock();
                    com.briridor.virtuososdk.internal.interfaces.concurrent.tasks.TaskWrapper tsk = (com.briridor.virtuososdk.internal.interfaces.concurrent.tasks.TaskWrapper) task;
                    DownloadMessageTask msg = (DownloadMessageTask) tsk.getTask();
                    msg.setCompleted(true);
                    executor.submit(msg);
                } finally {
                    lock.unlock();
                }
            }
        }
    }

    protected static final class DownloadContext {

        Context context;
        SessionListener dataSource;
        EngineAssetManager assetManager;
        long lastUpdate;
        boolean paused = false;
        String tag;
        int retryCount = 0;
        IPrepareURLObserver urlObserver;
        DownloadSession config;

        double allowedStorage = 0;
        double allowedCell = 0;
        double currentStorage = 0;
        double storageLimit = 0;
        double currentCell = 0;
        double cellLimit = 0;
        int priority = 0;
        long bytesDownloaded = 0;
        AtomicBoolean cancelled = new AtomicBoolean(false);

        // Concurrency variables
        final ReentrantLock lock = new ReentrantLock();
        final Condition lockCondition = lock.newCondition();

        ThroughputMeter throughputShort = new ThroughputMeter();
        ThroughputMeter throughputLong = new ThroughputMeter();
        ThroughputMeter throughputWindow = new ThroughputMeter(15000L);
    }

    /**
     * Maps block codes 0 to 9 to names; any other value gives "INVALID_BLOCK".
     */
    public static final class DownloadBlockReason {

        static String blockReasonName(final int reason)
        {
            switch(reason)
            {
                case 0:
                {
                    return "DOWNLOAD_ALLOWED";
                }
                case 1:
                {
                    return "DOWNLOAD_BLOCKED_CELL";
                }
                case 2:
                {
                    return "DOWNLOAD_BLOCKED_BATTERY";
                }
                case 3:
                {
                    return "DOWNLOAD_BLOCKED_HEADROOM";
                }
                case 4:
                {
                    return "DOWNLOAD_BLOCKED_STORAGE";
                }
                case 5:
                {
                    return "DOWNLOAD_BLOCKED_PAUSED";
                }
                case 6:
                {
                    return "DOWNLOAD_BLOCKED_AUTHENTICATION";
                }
                case 7:
                {
                    return "DOWNLOAD_BLOCKED_WIFI";
                }
                case 8:
                {
                    return "DOWNLOAD_BLOCKED_MAX_ASSETS_REACHED";
                }
                case 9:
                {
                    return "DOWNLOAD_BLOCKED_ASSET_EXPIRED";
                }
                default:
                    return "INVALID_BLOCK";
            }
        }
    }

    /**
     * Worker thread that downloads segments for one DownloadContext and reports results back
     * through the engine.
     */
    static class DownloadThread extends Thread {

        private CountDownLatch latch;
        private DownloadEngine manager;
        private final DownloadContext params;
        private final EngineCallback callback;
        private final ByteCounter byteCounter;
        private final DownloadFlags flags;
        private AtomicInteger retryCount = new AtomicInteger();
        private SettingsRegistry fileStore;
        private EventStore eventBus;
        private DownloadableAsset asset;
        private AtomicBoolean aborted = new AtomicBoolean(false);
        private TlsSocketFactory fileSource;
        private Integer killCode = null;
        private SSLSocketFactory socketFactory = null;
        private MemoryStats memoryStats;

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
            // Read before any attempt, so the check near the end of the loop compares against the
            // value from before this call.
            int prevStatus = engSegment.getAttemptCount();
            // When a segment is complete but its file is not, no download is attempted in this
            // call. Status stays 0, so the segment is reset and a file message is queued below.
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
                    // Both early returns call onPrepared and leave the segment untouched.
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
                // A segment without a checksum is marked pending before the first attempt.
                if (TextUtils.isEmpty(engSegment.getChecksum())) {
                    engSegment.markPending();
                }
                engSegment.setIndex(2);
                do {
                    // Progress is captured on each pass, so the unknown-host and catch-all
                    // handlers measure progress for that pass only.
                    double start = engSegment.getProgress();
                    if (fileSystemError) {
                        Logger.warn("downloadFrag(): Network failure -- trying again for fragment: " + engSegment.getName());
                        Logger.warn("downloadFrag(): bytes read on the previous attempt: " + byteCounter.bytes);
                    }

                    // These are reset on every pass. A pass that ends without an exception leaves
                    // fileSystemError false, which ends the loop.
                    fileSystemError = false;
                    repeat = false;
                    try {
                        status = downloadFragment3(engSegment, engFile, startingStatus, abortFlag);
                        // Status 513 gets one immediate extra attempt. haveRetried is declared
                        // outside the loop, so this happens at most once per call, not once per
                        // pass.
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
                        double progress = engSegment.getProgress() - start;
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
                        // Timeouts have their own counter, so they do not add to the network error
                        // limit.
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
                        // Less than 8192 free bytes on available storage counts as out of space
                        // (status 5). Otherwise the failure is blamed on the file or the network.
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
                                // Any exception while checking the file leaves fileValid false,
                                // giving status 25 with no repeat.
                                File f = new File(engFile.getFilePath());
                                fileValid = f.exists() && f.canRead() && f.canWrite();
                            }
                            catch(Exception ignore){}

                            // A usable file is counted as a network error, so it shares the limit
                            // with the other network and IO failures.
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
                        // An IOException after abort gives 519 without counting an error. repeat
                        // and fileSystemError keep their reset values of false, so the loop ends.
                        if (abortFlag.get()) {
                            status = 519;
                        } else {
                            Logger.warn("downloadFrag(): IOException: " + exc.getMessage());
                            final String errMsg = exc.getMessage();
                            // The message text is checked for ENOENT and ENOSPC before storage is
                            // queried. The message may be null.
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
                            // Every IOException that is not an abort counts toward the network
                            // limit, including the out-of-space cases.
                            ++networkErrorCount;

                            // still failing against a wall so give up
                            repeat = networkErrorCount < MAX_REPETITIVE_NETWORK_ERRORS || CommonUtil.DoubleUtil.greaterThan(0, 0);
                            fileSystemError = true;
                        }
                    } catch (Throwable exc) {
                        Logger.warn("Network problem -- unknown error: " + exc.getMessage());
                        ++networkErrorCount;
                        // now determine amount of progress made
                        double progress = engSegment.getProgress() - start;
                        // last call and no progress, then kill
                        if (networkErrorCount >= MAX_REPETITIVE_NETWORK_ERRORS && !CommonUtil.DoubleUtil.greaterThan(progress, 0)) {
                            repeat = false;
                        } else {
                            repeat = true;
                        }
                        status = 7;
                        fileSystemError = true;
                    }
                    // Once either counter reaches the limit, the segment's mapped state is queued
                    // on every pass that gets here. A status other than 7 returns at once. Status
                    // 7 returns 518 only if the value read at the start was also 7; otherwise the
                    // loop condition decides.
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

            // Success resets the segment's retry state. Any failure stores the mapped status code
            // through setIndex.
            if((0 == status))
            {
                engSegment.reset();
            }
            else
            {
                int code = mapStatusCode(status, true);
                engSegment.setIndex(code);
            }
            // After exactly 5 attempts with no progress, the content type is cleared.
            if(engSegment.getAttemptCount() == 5 && engSegment.getProgress() <= 0)
            {
                engSegment.setContentType(null);
            }

            // queue up the file/segment pair for status updates
            if(0 == status) {

                // A wrong size is only logged, and the segment still goes through the success
                // path.
                if(!manager.isSizeValid(engSegment)) {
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

    }

}
