package com.briridor.virtuososdk.download;

import android.content.Context;
import android.net.TrafficStats;
import android.os.Bundle;
import android.os.HandlerThread;
import com.briridor.virtuososdk.client.IPrepareURLObserver;
import com.briridor.virtuososdk.diagnostics.MemoryStats;
import com.briridor.virtuososdk.internal.interfaces.EngineAssetManager;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.SettingsRegistry;
import com.briridor.virtuososdk.internal.interfaces.concurrent.BaseTask;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCReentrantLock;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCThreadPoolExecutor;
import com.briridor.virtuososdk.internal.interfaces.concurrent.Named;
import com.briridor.virtuososdk.internal.interfaces.concurrent.OrderedBlockingDeque;
import com.briridor.virtuososdk.internal.interfaces.concurrent.PriorityTask;
import com.briridor.virtuososdk.internal.interfaces.concurrent.tasks.WrappedTask;
import com.briridor.virtuososdk.internal.interfaces.download.DownloadController;
import com.briridor.virtuososdk.internal.interfaces.download.DownloadSettings;
import com.briridor.virtuososdk.internal.interfaces.download.ProgressSource;
import com.briridor.virtuososdk.internal.interfaces.download.SessionListener;
import com.briridor.virtuososdk.utility.CommonUtil;
import app.download.model.DownloadableAsset;
import app.download.model.SegmentRecord;
import app.clock.Logger;
import app.storage.EventStore;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import javax.net.ssl.SSLSocketFactory;

/**
 * Download engine that fetches the segments of segmented assets.
 */
public final class DownloadEngine implements DownloadController, EngineCallback, RejectedExecutionHandler {

    public static Integer MAX_REPETITIVE_NETWORK_ERRORS = 3;

    VirtuosoEngineStatus engineStatus = null;
    private Bundle extras = new Bundle();

    private SettingsRegistry settings;

    // this is keeps hold of our active thread
    private final AtomicReference<DownloadThread> activeThread = new AtomicReference<>(null);
    // this is keeps hold of our pending thread info
    private final AtomicReference<DownloadThread> pendingThread = new AtomicReference<>(null);

    private boolean paused = false;
    List<DownloadKey> pendingDependencies = new ArrayList<>();
    List<DownloadKey> activeDownloads = new ArrayList<>();

    static class DependencyChecker implements CnCReentrantLock.ReadyCheck<DownloadKey> {
        private List<DownloadKey> dependencies;

        public DependencyChecker(List<DownloadKey> dependencies) {
            super();
            this.dependencies = dependencies;
        }

        @Override
        public boolean isReady(DownloadKey key) {
            boolean ready = true;
            // A key that is not pending is always ready. A pending key is ready only when it
            // conflicts with none of the listed dependencies.
            if (key.isPending()) {
                for (DownloadKey dependency : dependencies) {
                    if (key.conflictsWith(dependency)) {
                        Logger.trace("Dependancy : " + dependency + " not yet complete for " + key);
                        ready = false;
                        break;
                    }
                }
                if (ready)
                    Logger.trace("Dependancies for " + key + "completed ");
            }
            return ready;
        }
    }

    OrderedBlockingDeque<PriorityTask> queue;
    CnCThreadPoolExecutor taskScheduler;
    ExecutorService downloadExecutor;
    ExecutorService executor;

    private DownloadSettings networkListener;
    CnCReentrantLock queueLock;
    CnCReentrantLock.Handle lockHandle;
    private CnCReentrantLock lock;
    private Condition condition;

    private HandlerThread messageThread = new HandlerThread("DownloaderMessages");
    private long lastUpdateTime = 0;
    TaskListener callbackHandler;

    static class LockedTaskRunnable implements Runnable {
        private final Runnable task;
        private final ThreadPoolExecutor executor;
        private final CnCReentrantLock lock;

        LockedTaskRunnable(Runnable task, ThreadPoolExecutor executor, CnCReentrantLock lock) {
            this.task = task;
            this.executor = executor;
            this.lock = lock;
        }

        @Override
        public void run() {

            // Only WrappedTask instances are handled; any other runnable is dropped without
            // running. The wrapped task must be a DownloadMessageTask, or the cast throws. It is
            // marked completed and resubmitted while holding the lock.
            if (task instanceof WrappedTask) {
                try {
                    lock.lock();
                    DownloadMessageTask messageTask = (DownloadMessageTask) ((WrappedTask) task).getTask();
                    messageTask.setCompleted(true);
                    executor.submit(messageTask);
                } finally {
                    lock.unlock();
                }
            }

        }
    }


    protected static final class DownloadContext {
        Context context;
        EngineAssetManager asset;
        SessionListener dataSource;
        IPrepareURLObserver urlObserver;
        DownloadSession config;

        String tag;
        long lastUpdate;
        boolean paused = false;
        int retryCount = 0;
        double allowedStorage = 0;
        double allowedCell = 0;
        double currentStorage = 0;
        double storageLimit = 0;
        double currentCell = 0;
        double cellLimit = 0;
        int priority = 0;
        long bytesDownloaded = 0;
        AtomicBoolean cancelled = new AtomicBoolean(false);
        /**
         * Per-download lock and condition, separate from the engine's CnCReentrantLock.
         */
        final ReentrantLock lock = new ReentrantLock();
        final Condition lockCondition = lock.newCondition();
        /**
         * Short and long meters use no window; only throughputWindow clears itself.
         */
        ThroughputMeter throughputShort = new ThroughputMeter();
        ThroughputMeter throughputLong = new ThroughputMeter();
        ThroughputMeter throughputWindow = new ThroughputMeter(15 * 1000); //data for last 15 seconds
    }

    private static class DownloadHolder {
        public DownloadEngine downloader;
        public DownloadThread thread;
    }

    /**
     * Thread responsible for managing the download of an asset.
     */
    static class DownloadThread extends Thread {
        private final EngineCallback callback;
        private CountDownLatch latch;
        private DownloadEngine manager;
        private MemoryStats assetFile;
        private final DownloadContext params;
        private DownloadableAsset asset;
        private final SessionListener listener;
        private final ByteCounter byteCounter;
        private String fileExtension;
        private AtomicInteger retryCount = new AtomicInteger();
        private final DownloadFlags flags;
        private AtomicBoolean aborted = new AtomicBoolean(false);
        private EventStore eventBus;
        private Integer killCode = null;
        private boolean finished = false;
        private SSLSocketFactory socketFactory = null;


        private class SegmentQueue
        {
            /**
             * Initial capacity is twice the prepared-thread limit, sized for the ids in flight.
             */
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
                // Segments are reset, then finished, before the queue is used. This also sets the
                // thread's finished flag when the file has fewer segments than maxWorkerThreads.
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
                try {

                    // limit the number of queued segment tasks; wait for a running one to finish

                    while (queuedCount.get() >= DownloadProfile.getDefault().getMaxPreparedThreads() )
                    {
                        Logger.trace(tag + " waiting max created = " + queuedCount.get() );
                        workDone.await();
                    }
                    Logger.trace(tag + " creating = " + createdCount.get() );
                    queuedCount.incrementAndGet();
                    SegmentTask task = new SegmentTask(doneLatch, segment, segmentFile, createdCount.get(), new Named.IntPair(segment.getId(),segmentFile.getId()), stopped, aborted, retryCount, workDone, queuedCount);
                    manager.queueLock.lock();
                    // The key is registered before the task is submitted, so DependencyChecker
                    // sees it as pending until the task's finally removes it.
                    manager.pendingDependencies.add(new DownloadKey(segment.getId(), 15));
                    manager.queueLock.unlock();
                    manager.downloadExecutor.submit(task);
                } catch (Exception e) {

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
                // The feeding loop counts itself as a worker. Tasks that finish before all
                // segments are submitted therefore cannot bring the count to zero and release the
                // latch early.
                activeWorkers.incrementAndGet();
                SegmentRecord segment = nextFragment();
                while (segment != null && !stopped.get() && !aborted.get()) {
                    // Ids are added once and never removed, so each segment id is submitted at
                    // most once per queue.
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
                // A run that created no segments always releases the latch here, whatever happened
                // above.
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

                /**
                 * Callers pass flags in a different order than the names suggest. In
                 * submitSegment, "abort" receives the queue's stopped flag, "stopRequested"
                 * receives the thread's aborted flag, and "myStatus" receives the thread's
                 * retryCount. So "aborted" and "status" below refer to those objects.
                 */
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
                    // Paired with the decrement at the end of the finally block.
                    int actives = activeWorkers.incrementAndGet();
                    if (Logger.isLoggable(2)) {
                        Logger.verbose(tag + " starting runnable actives = " + actives + " current: " + attempt);
                        Logger.trace(tag + " download start free runtime mem kb " + assetFile.getRuntimeFreeKb());
                    }

                    // while more than 300 tasks are queued, pause and let the backlog drain
                    long queueSize = manager.taskScheduler.getQueue().size();
                    // Back-pressure: while the shared scheduler holds more than 300 queued tasks,
                    // poll every 100 ms. The wait ends early if either flag is raised. An
                    // interrupt during the sleep is swallowed and polling goes on.
                    while (queueSize > 300 && !aborted.get() && !stopRequested.get()) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException ignore) {}
                        queueSize = manager.taskScheduler.getQueue().size();
                    }
                    // Tags socket traffic from this thread for TrafficStats accounting.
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
                            // A stop request replaces the result with killCode. killCode must be
                            // set before the stop flag is raised: unboxing null throws here, and
                            // that exception is only logged below.
                            if (stopRequested.get())
                                fstatus = killCode;
                            if (!aborted.get()) {
                                Logger.trace(tag + " Updating Download runnable status : " + fstatus);
                                // We got an error on the fragment download
                                if (fstatus != 0) {
                                    int errorCount = file.getFailureLimit();
                                    if (isFatalStatus(fstatus))
                                        errorCount = file.getErrorCount();
                                    // A non-fatal status is always recorded. A fatal one is
                                    // recorded only for a critical segment or while
                                    // params.retryCount is below the error count. Only the first
                                    // failure wins the compareAndSet from 0; it then raises the
                                    // shared flag so later tasks skip their download.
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
                        // The finally block runs in a fixed order. It removes the dependency key
                        // (equal to the one added in submitSegment), frees a queued slot, wakes
                        // any submitSegment caller blocked on workDone, and only then drops the
                        // worker count. The last worker out releases the latch only if no queued
                        // tasks remain.
                        manager.queueLock.lock();
                        manager.pendingDependencies.remove(new DownloadKey(segment.getId(), 15));
                        manager.queueLock.unlock();
                        activeCounter.decrementAndGet();
                        if (Logger.isEnabled(2)) {
                            // Logs the count as it will be after this worker's decrement below.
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

    /**
     * Class to track the download flags.
     *
     */
    public static class DownloadFlags
    {
        private volatile boolean active = false;
        int attempts = 0;
        int retries = 0;

        synchronized void reset()
        {
            active = false;
            attempts = 0;
            retries = 0;
        }

        /**
         * Returns the active flag: true exactly when setActive(true) was the last call since
         * reset().
         */
        public synchronized boolean isStopped()
        {
            return active;
        }

        public synchronized void setActive(boolean b)
        {
            active = b;
        }
    }


    /**
     * Helper class to track the amount of data downloaded
     */
    private static class ByteCounter {
        boolean active = false;
        long bytes = 0;
        int count = 0;

        /**
         * Only addBytes is synchronized; the other fields are read and written without the lock.
         */
        public synchronized void addBytes(long bytes) {
            this.bytes += bytes;
        }
    }

    /**
     * Used to measure download speed in megabits/sec
     */
    static class ThroughputMeter implements ProgressSource {

        private double bytes = 0;
        private long elapsedMillis = 0;
        private long lastTime = 0;
        private long windowMillis;

        /**
         * Without a window the meter never clears on its own and averages over its whole lifetime.
         */
        ThroughputMeter() {
            windowMillis = Long.MAX_VALUE;
        }

        ThroughputMeter(long window) {
            windowMillis = window;
        }

        @Override
        public double getRate() {
            // Megabits per second: 131072 bytes is one megabit. Example: 1,310,720 bytes over
            // 10,000 ms gives 10 / 10 = 1.0. Seconds are whole, from integer division.
            long seconds = elapsedMillis / 1000;
            if (elapsedMillis > 0) {
                return bytes / 131072.0 / seconds;
            }
            return 0.0;
        }

        /**
         * lastTime is kept, so the next addBytes measures from the previous call rather than from
         * the reset.
         */
        public void reset() {
            bytes = 0;
            elapsedMillis = 0;
        }

        public synchronized void addBytes(long additionalBytes) {
            long time = (new Date()).getTime();
            long elapsedMillis;
            // Once accumulated time reaches the window, this call only restarts the window and its
            // bytes are not counted. Example: with a 15,000 ms window, the first call after 15 s
            // of samples clears the totals.
            if (this.elapsedMillis >= windowMillis) {
                this.bytes = 0;
                this.elapsedMillis = 0;
                lastTime = time;
            } else {
                elapsedMillis = time - lastTime;
                lastTime = time;
                this.elapsedMillis += elapsedMillis;
                this.bytes += additionalBytes;
            }
        }

        /**
         * Must be called before the first addBytes. Otherwise lastTime is 0 and the first interval
         * spans the whole epoch time.
         */
        public void markStart() {
            lastTime = (new Date()).getTime();
        }

    }
}
