package com.briridor.virtuososdk.download;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import app.clock.Logger;
import app.download.model.DownloadableAsset;
import app.download.model.SegmentRecord;
import app.storage.EventStore;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.client.IPrepareURLObserver;
import com.briridor.virtuososdk.internal.interfaces.AssetStorage;
import com.briridor.virtuososdk.internal.interfaces.Authorizer;
import com.briridor.virtuososdk.internal.interfaces.ConnectivityChecker;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.SettingsStore;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCReentrantLock;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCThreadPoolExecutor;
import com.briridor.virtuososdk.internal.interfaces.concurrent.NamedThreadFactory;
import com.briridor.virtuososdk.internal.interfaces.concurrent.OrderedBlockingDeque;
import com.briridor.virtuososdk.internal.interfaces.concurrent.OrderedThreadPoolExecutor;
import com.briridor.virtuososdk.internal.interfaces.concurrent.PriorityTask;
import com.briridor.virtuososdk.internal.interfaces.concurrent.Transformer;
import com.briridor.virtuososdk.internal.interfaces.downloader.DownloaderSettings;
import com.briridor.virtuososdk.internal.interfaces.downloader.IDownloader;
import com.briridor.virtuososdk.internal.interfaces.downloader.IDownloaderListener;
import com.briridor.virtuososdk.internal.interfaces.download.StateListener;
import com.briridor.virtuososdk.support.ServiceHelper;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public final class DownloadEngine implements
    IDownloader, EngineCallback, RejectedExecutionHandler {

    ExecutorService downloadExecutor;
    CnCThreadPoolExecutor taskScheduler;
    ExecutorService executor;
    TaskListener callbackHandler;

    VirtuosoEngineStatus engineStatus = null;

    private Bundle extras = new Bundle();

    /** active download thread */
    private final AtomicReference<DownloadThread> activeThread = new AtomicReference<DownloadThread>(null);

    /** secondary download thread */
    private final AtomicReference<DownloadThread> pendingThread = new AtomicReference<DownloadThread>(null);

    private boolean paused = false;

    private final Object messageLock = new Object();

    /**
     * The same list instance is passed to TaskListener in initExecutors. purgeDependencies changes
     * it while holding queueLock.
     */
    List<DownloadKey> pendingDependencies = new ArrayList();
    List<DownloadKey> activeDownloads = new ArrayList<DownloadKey>();

	private Bundle lastBundle = null;
	
	DownloadFlags downloadFlags = new DownloadFlags();

    private static class EngineThreadRef
    {
        public DownloadEngine engine;
        public DownloadThread thread;
    }
	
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

		public synchronized boolean isStopped()
		{
			return active;
		}

		public synchronized void setActive(boolean active)
		{
			this.active = active;
		}
	}

	private long lastUpdateTime = 0;

	private HandlerThread messageThread = new HandlerThread("DownloaderMessages");
    private Handler messageHandler;
    private DownloadState config;
    private DownloaderSettings networkListener;
    private SettingsStore settings;
    private Authorizer authorizer;
    private ConnectivityChecker connectivityChecker;
    private EventStore settings2;
    private ServiceHelper.Connection serviceConnection;
    OrderedBlockingDeque<PriorityTask> queue;
    CnCReentrantLock queueLock;
    CnCReentrantLock.Waiter lockHandle;
    private CnCReentrantLock lock;
    private Condition condition;

	private static class ByteCounter
	{
		boolean active = false;
		long bytes = 0;
		int count = 0;
		public synchronized void addBytes(long amount)
		{
			bytes += amount;
		}
	}

    /**
     * Resubmits a wrapped task, marked as completed, while holding the lock
     */
    static class LockedTaskRunnable implements Runnable
    {
        private final Runnable task;
        private final ThreadPoolExecutor executor;
        private final CnCReentrantLock lock;

        LockedTaskRunnable(Runnable t, ThreadPoolExecutor ex, CnCReentrantLock l)
        {
            task = t;
            executor = ex;
            lock = l;
        }

        public void run() {
            // Only wrapped tasks are handled, and anything else is ignored. The inner task must be
            // a DownloadMessageTask, or the cast throws. It is resubmitted marked completed, with
            // the lock held across the submit.
            if (task instanceof OrderedThreadPoolExecutor.WrappedTask)
            {
                try {
                    lock.lock();
                    Runnable r = ((OrderedThreadPoolExecutor.WrappedTask) task).getTask();
                    DownloadMessageTask msg = (DownloadMessageTask)r;
                    msg.setCompleted(true);
                    executor.submit(msg);
                }
                finally {
                    lock.unlock();
                }
            }
        }
    }

    static class DependencyChecker implements CnCReentrantLock.ReadyCheck<DownloadKey> {

        private List<DownloadKey> dependencies;

        public DependencyChecker(List<DownloadKey> p) {
            dependencies = p;
        }

        @Override
        public boolean isReady(DownloadKey data) {
            // Keys that are not pending are always ready. A pending key is ready only when it
            // conflicts with none of the listed dependencies, so an empty list makes it ready.
            if (data.isPending())
            {
                for ( DownloadKey key : dependencies)
                {
                    if (data.conflictsWith(key))
                    {
                        Logger.verbose("Dependancy : " + key + " not yet complete for " + data);
                        return false;
                    }
                }
                Logger.verbose("Dependancies for " + data + "completed ");
                return true;
            }
            else {
                return true;
            }
        }
    }

    protected static final class DownloadState
    {
        Context context;
        String url;
        AssetStorage storage;
        IPrepareURLObserver prepareObserver;
        IDownloaderListener listener;
        DownloadSession config;
        long createdAt;
        boolean cancelled = false;
        int errorCount = 0;
        double maxSpeed = 0.0;
        double minSpeed = 0.0;
        double currentSpeed = 0.0;
        double peakSpeed = 0.0;
        double averageSpeed = 0.0;
        double estimate = 0.0;
        int retryCount = 0;
        long lastUpdate = 0L;
        AtomicBoolean stopped = new AtomicBoolean(false);
        final ReentrantLock stateLock = new ReentrantLock();
        final Condition stateCondition = stateLock.newCondition();
        IntervalTimer progressTimer = new IntervalTimer();
        IntervalTimer updateTimer = new IntervalTimer();
        IntervalTimer timeoutTimer = new IntervalTimer(15000L);
    }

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

    private void	queueAddAsset(final DownloadableAsset file, int result, final DownloadThread thread)
    {
        SegmentWork work = new SegmentWork(30, file, result, thread, this);
        sendMessage(work,
                new OrderedThreadPoolExecutor.CompletionCallback() {
                    @Override
                    public <T,E> void onComplete(T sender, E data) {
                        Logger.verbose("COMPLETION CALLBACK - add asset sanity check");
                        if (sender instanceof  DownloadMessageTask) {
                            try {
                                queueLock.lock();
                                DownloadMessageTask.TaskResult res = ((DownloadMessageTask) sender).getResult2();
                                int killCode = -1;
                                // Chooses the code for enqueueItem. Cancellation (517) wins over
                                // any task result, a result other than -1 is passed on as is, and
                                // a null or -1 result becomes 514. It runs under queueLock, like
                                // purgeDependencies.
                                if (config.cancelled)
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
     * The null check on downloadExecutor makes repeated calls do nothing, so all executors are
     * built together exactly once. Download threads are fixed in number, with core and max equal.
     * Rejections from taskScheduler are routed back to this engine.
     */
    private void	initExecutors()
    {
        if (downloadExecutor == null) {
            DownloadProfile profile = DownloadProfile.getInstance();
            int threads = profile.getMaxDownloadThreads(authorizer);

            if (Logger.isLoggable(Log.DEBUG)) {
                Logger.debug("Starting up downloader with params: %s, and max download threads: %d", profile.toString(), threads);
            }

            downloadExecutor = new CnCThreadPoolExecutor(threads, threads, new NamedThreadFactory("downld"));
            taskScheduler = new OrderedThreadPoolExecutor(profile.getUpdateThreads(), profile.getUpdateThreads(), new NamedThreadFactory("upd", 6), queue);
            callbackHandler = new TaskListener(queueLock, pendingDependencies, activeDownloads, lockHandle, taskScheduler, queue);
            taskScheduler.setListener(callbackHandler);
            this.executor = Executors.newSingleThreadExecutor(new NamedThreadFactory("rej", 5));
            taskScheduler.setRejectedExecutionHandler(this);
        }
    }

    private void	postAddMessage(IEngVSegmentedFile parent, SegmentRecord rec, DownloadThread thread)
    {
        // 17, 16 and 515 are the message types purgeDependencies assigns. Work for a thread
        // aborted with one of them is dropped rather than queued again. A null thread always
        // posts.
        if (thread != null && thread.aborted.get() && (thread.killCode == 17 || thread.killCode == 16 || thread.killCode == 515))
        {
            Logger.verbose("Skipping message add as thread killed");
        }
        else {
            postMessage(new SegmentWork(10, parent, rec, thread, this));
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

    	// Requires engineStatus to be set. It starts out null.
    	if (engineStatus.getState() != 0)
    	{
    		int r = checkPermissions();
    		
    		// Special check for storage quota
    		if (engineStatus.getState() == 4)
    		{
        		double allowedCellQuota = networkListener.getAllowedCellQuota();
        		double allowedStorageQuota = networkListener.getAllowedStorageQuota();
    			
    			if (Logger.isLoggable(Log.DEBUG)) {
                    Logger.debug("c[ " + config.url + "] New Storage Settings received store_usage[ " + String.format(Locale.US, "%1$,.2f", allowedStorageQuota) + " ] cell_usage[ " + String.format(Locale.US, "%1$,.2f", allowedCellQuota) + " ]");
                }
    			// The quota overrides only loosen a block. r stays 0 if already 0, a cell block
    			// (1) clears while cell quota remains, and a storage block (4) clears while
    			// storage quota remains. Example: r=1 with cell quota 12.5 becomes 0, but r=1 with
    			// cell quota 0.0 stays 1, and any other code passes through unchanged.
    			r = (r == 0 || (r == 1 && allowedCellQuota > 0.0) || (r == 4 && allowedStorageQuota > 0.0)) ? 0 : r;
    		}
    		// Special check for license errors
    		if (engineStatus.getState() == 6)
            {
                if (connectivityChecker.isDebug2())
                    r = 0;
                else {
                    if (Logger.isLoggable(Log.DEBUG))
                        Logger.debug("AUTH FAILURE ");
                    sendLicenseFailure();
                }
            }
    		// A paused engine may resume while the queue holds more items than are currently
    		// active.
    		if (engineStatus.getState() == 5)
    		{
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
    			// A license block with a positive connect timeout stops running downloads.
    			if (r == 6 && connectivityChecker.getConnectTimeout2() > 0)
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
    			// The cell-blocked status is published only for unfiltered queries, and only when
    			// items are queued.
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
                    if (thread != null)
                        thread.kill(0, this);
    			}
    			catch(Exception e)
    			{
    				Logger.verbose("Exception on pause download", e);
    				// If killing the paused thread throws, the engine state is reset.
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
 
    private synchronized void	reduceBudget(int bytes)
    {
    	// Releases a reservation made by reserveBandwidth. The clamp stops an over-release from
    	// leaving a negative estimate, which would let later reservations exceed minSpeed.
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
		// While downloading, the active thread is killed with code 15 only when the queue head
		// differs (compared ignoring case) from the active asset's key, or when the request is
		// unfiltered.
		if (engineStatus.getState() == 0)
        {
            try
            {
                String current = activeThread.get().asset.getKey();
                IIdentifier f = config.storage.getQueue2().getFirst();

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
                    // Drops any pending message 2 sent for this engine before the kill, so a stale
                    // message is not handled after the switch.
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
                // The paused notification is sent only when an item bundle exists. It carries the
                // file only if that bundle holds one.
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

    private void sendLicenseFailure()
    {
        DownloadableAsset asymmetricFile = (DownloadableAsset) config.storage.getQueue2().getFirst();
        if (asymmetricFile != null) {
            // The license failure is reported only when the stored status for the queue head is
            // exactly 0. A null status or an empty queue sends nothing.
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

    private void purgeDependencies(final boolean force)
    {
        try
        {
            queueLock.lock();
            ArrayList<PriorityTask> orphans = new ArrayList(queue.size());
            queue.drainMatching(orphans, new Transformer<Boolean, PriorityTask>() {
                @Override
                public Boolean apply(PriorityTask input) {
                    DownloadMessageTask msg = null;
                    Boolean isDependency = Boolean.FALSE;
                    if ( input instanceof DownloadMessageTask)
                        msg = (DownloadMessageTask)input;
                    else if (input instanceof OrderedThreadPoolExecutor.WrappedTask)
                    {
                        Runnable r = ((OrderedThreadPoolExecutor.WrappedTask) input).getTask();
                        if (r instanceof DownloadMessageTask)
                            msg = (DownloadMessageTask)r;
                    }
                    if (msg == null)
                        return isDependency;
                    // find which queue still holds the segment
                    SegmentWork w = msg.work;
                    // Work whose segment sits in queue 0 is left untouched and stays in the deque.
                    int containingQueue = config.storage.getQueue2().queueOf(w.segment.getId());
                    if (containingQueue != 0)
                    {
                        // Work with a segmentId other than 30 or 20 is drained from the deque. Its
                        // dependency key is removed as well, so waiters on lockHandle do not block
                        // on work that will never run.
                        if (w.segmentId != 30 && w.segmentId != 20)
                        {
                            for (DownloadKey k : pendingDependencies)
                            {
                                if (k.equals(msg.getDependencyKey()))
                                {
                                    // The break directly after remove ends the loop, so iteration
                                    // never continues over the changed list. Only the first equal
                                    // key is removed.
                                    pendingDependencies.remove(k);
                                    break;
                                }
                            }
                            return Boolean.TRUE;
                        }
                        // Queue 3 gives 17 and any other queue gives 16. A forced purge overrides
                        // both with 515. This type is what later lets postAddMessage skip work for
                        // the killed thread.
                        int messageType = containingQueue == 3 ? 17 : 16;
                        if (force)
                            messageType = 515;

                        // Any queue value other than -1 to 3 only logs, and the work keeps its
                        // existing messageType.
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
            // Signalling in finally, while queueLock is still held, wakes dependency waiters even
            // if the drain throws. The signal must come before the unlock.
            Logger.verbose("remaining dependency identifiers before signalling: " + pendingDependencies.size());
            lockHandle.signal();
            queueLock.unlock();
        }
    }

    private synchronized boolean	reserveBandwidth(int bytes)
    {
    	// Admits a request only if the bytes it asks for, plus what is already reserved, still fit
    	// under minSpeed. Example: minSpeed 1000, averageSpeed 400, estimate 300, bytes 200 gives
    	// 900, so it is allowed and estimate becomes 500. A second 200 then needs 1100 and is
    	// refused. It shares this object's monitor with reduceBudget.
    	boolean allowed = (config.minSpeed >= (config.averageSpeed + config.estimate + bytes)) ? true : false;
    	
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
     * Blocks the caller until the secondary thread reports its first event. A segmented file is
     * accepted only when its type is 10.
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
                	lock.lock();
                	
                	DelegatingObserver observer = new DelegatingObserver(secondaryListener, this.config.listener);
            
                    CountDownLatch waitForStart = new CountDownLatch(1);
                    
                    // released by the observer once the thread reports its first event
                    EngineStatusObserver statusObserver = new EngineStatusObserver(waitForStart, secondaryListener, this);

					// working copy which just has values we need for thread execution
                    DownloadState scratch = new DownloadState();
                    scratch.context = config.context;
                    scratch.url = config.url;
                    scratch.storage = config.storage;
                    scratch.listener = observer;
                    
                    // The session is created lazily and then shared by the primary state and the
                    // scratch copy.
                    if ( config.config == null ) {
						config.config = new DownloadSession( getConcurrency( config.context, config.url ) );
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
						Logger.info("c[ " + config.url + "] Creating secondary download thread for " + asset.getKey() );
					}
                    
                    DownloadThread first_thread;
                    // After the wait loop, and under the lock, pendingThread is null, so the new
                    // thread is installed here.
                    pendingThread.compareAndSet(null, (first_thread = new DownloadThread( asset, this, scratch, statusObserver, observer, observer.getStats(), observer.getPermission())));
                	pendingThread.get().setPriority( scratch.config.getThreadPriority() );
                	pendingThread.get().start();


                    waitForStart.await();
                    int errResult = statusObserver.status.getErrorCode();
                    // An error code of zero or below counts as a successful start.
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
                    // Runs on success, on failure and on the interrupted return. It always clears
                    // the slot and wakes waiters before releasing the lock.
                    try
                    {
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

    @Override
    public void	setCellularAllowed(boolean allowed)
    {
    	// Purging with force equal to allowed means enabling cellular retags purged work as 515,
    	// while disabling uses 16 or 17.
    	purgeDependencies(allowed);
    	if (allowed == false)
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
    
	@Override
	public void onPrepared() {
        // Removes only what==2 messages whose obj is this engine. Other senders' messages are
        // kept.
        messageHandler.removeMessages(2, this);
	}

	/**
	 * Both arguments are ignored, and the value comes only from the authorizer.
	 */
	public int getConcurrency(Context context, String base_url) {
		int concurrency = authorizer.getMaxConcurrency();
		return concurrency;
	}


	int getSdkFeatureFlags() {
		int flags = 0;
		String flags_s = settings.getValue("sdkfeatureflags");
		// A null or empty value gives 0. A non-numeric value throws NumberFormatException.
		if (!TextUtils.isEmpty(flags_s))
			flags = Integer.parseInt(flags_s);
		return flags;
	}

	public boolean isSecondaryRunning() { return paused; }

}
