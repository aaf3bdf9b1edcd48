package com.briridor.virtuososdk.download;

import android.content.Context;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import app.clock.Logger;
import app.download.model.SegmentRecord;
import app.storage.EventStore;
import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.client.IPrepareURLObserver;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.diagnostics.ConnectivityMonitor;
import com.briridor.virtuososdk.diagnostics.StatusSource;
import com.briridor.virtuososdk.internal.interfaces.EngServerSettings;
import com.briridor.virtuososdk.internal.interfaces.EngSettings;
import com.briridor.virtuososdk.internal.interfaces.EngineAssetManager;
import com.briridor.virtuososdk.internal.interfaces.IEngVFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.SettingsRegistry;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCReentrantLock;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCThreadPoolExecutor;
import com.briridor.virtuososdk.internal.interfaces.concurrent.OrderedBlockingDeque;
import com.briridor.virtuososdk.internal.interfaces.concurrent.PriorityTask;
import com.briridor.virtuososdk.internal.interfaces.download.DownloadController;
import com.briridor.virtuososdk.internal.interfaces.download.DownloadSettings;
import com.briridor.virtuososdk.internal.interfaces.download.ProgressSource;
import com.briridor.virtuososdk.internal.interfaces.download.SessionListener;
import com.briridor.virtuososdk.utility.CommonUtil;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public final class DownloadEngine implements DownloadController, EngineCallback, RejectedExecutionHandler {
    CnCThreadPoolExecutor threadPool;
    ExecutorService executor;
	TaskListener callbackHandler;

	VirtuosoEngineStatus engineStatus = null;
	private Bundle extras = new Bundle();

	private final AtomicReference<DownloadThread> activeThread
		= new AtomicReference<>(null);
	private final AtomicReference<DownloadThread> pendingThread
		= new AtomicReference<>(null);

	private boolean paused = false;

	long expiryTime = 0L;

	private final Object messageLock = new Object();

	List<DownloadKey> activeDownloads = new ArrayList<>();
	private Bundle lastBundle = null;

	DownloadFlags downloadFlags = new DownloadFlags();

	// time of the last connectivity change
	private long lastUpdateTime = 0L;

	private static final int MSG_SLOT_AVAILABLE = 3;
	private static final int MSG_SEGMENT_START = 8;

	private HandlerThread messageThread = new HandlerThread("DownloaderMessages");
	private Handler messageHandler;

	private DownloadContext config;

	private DownloadSettings networkListener;

 	private SettingsRegistry settings;

 	private EngSettings authorizer;

 	private EngServerSettings connectivityChecker;

 	private EventStore eventStore;

 	private ConnectivityMonitor.NetworkStatus currentNetwork;

 	private StatusSource batteryStatus;

	OrderedBlockingDeque<PriorityTask> taskQueue;

	CnCReentrantLock queueLock;

	CnCReentrantLock.Ticket lockTicket;

	private CnCReentrantLock stateLock;

	private Condition stateCondition;

	/**
	 * Rejected tasks are resubmitted to the other executor, wrapped with the queue lock. While the
	 * message handler is stopped they are dropped. messageHandler must be a MessageHandler, or the
	 * cast throws.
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
        // Fires after 10,000 ms and carries both the engine and the thread to restart.
        messageHandler.sendMessageDelayed(msg, 10 * 1000);
    }

	/**
	 * Restores the battery threshold, the headers and the last persisted state.
	 */
    @Override
    public void restoreState() {
        extras.putInt("battery_threshold", authorizer.getBatteryThreshold());
        saveProgress(authorizer.getHeaders(), authorizer.getRetries(), authorizer.getMaxRetries());

        // set to the last state we were in
        int lastState;
        String state = settings.getValue("downloader_init_state");
        // A missing or non-numeric stored state falls back to 1. State 1 goes through setIdleState
        // rather than changeState, and only state 2 marks the engine paused.
        try {
            lastState = Integer.parseInt(state);
        } catch (Exception e) {
            Logger.warn("error parsing state defaulting to IDLE");
            lastState = 1;
        }
        if (lastState != 1) {
            paused = (lastState == 2);
            changeState(lastState);
        } else {
            setIdleState();
        }

        // A stop message is always queued after restoring, whatever the restored state.
        onStopped();
	}

    protected void queueSegmentMessage(IEngVSegmentedFile asset, SegmentRecord newFileSegment, DownloadThread thread) {
        // skip threads that were already killed
        if (thread != null && thread.aborted.get() &&
                (thread.killCode.intValue() == 17
                        || thread.killCode.intValue() == 16
                        || thread.killCode.intValue() == 515)) {
            Logger.log("Skipping message add as thread killed");
            return;
        }
        postMessage(new SegmentWork(MSG_SEGMENT_START, asset, newFileSegment, thread, this));
    }

    @Override
    public void onStatusUpdate(int status, Bundle data) {
        changeStatus(status, data, false);
    }

    double availableStorage()
	{

        double available = 0;

		config.lock.lock();
		try {
			// The result is the quota minus usage minus outstanding reservations. It can be
			// negative.
			available = config.allowedStorage - config.currentStorage - config.storageLimit;

		}
		finally {
			config.lock.unlock();
		}
		return available;
	}

	/**
	 * Cancel the download
	 */
	@Override
	public void cancel() {
		config.paused = true;
		addMessage(createMessage(9));
	}

    /**
     * Stores the request headers and passes them on to the running download thread.
     */
    @Override
    public void saveProgress(Bundle extras, int retries, int maxRetries) {
        // The headers are kept even when passing them to the running thread fails. That failure is
        // only logged.
        lastBundle = extras;
        if (activeThread.get() != null) {
            try {
                activeThread.get().setExtras(lastBundle);
            } catch (Exception e) {
                Logger.log("Could not set headers on current download thread");
            }
        }
    }

    @Override
    public ProgressSource getProgressSource() {
        return config.throughputLong;
    }

    @Override
    public ProgressSource getStorageQuotaSource() {
        return config.throughputWindow;
    }

    @Override
    public ProgressSource getThroughputSource() {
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

    @Override
    public VirtuosoEngineStatus getStatus() {
        return engineStatus;
    }

    @Override
	public void resumeDownload() {
		config.paused = false;
		addMessage(createMessage(10));
	}

    public void shutdownDownloads() {
        changeState(6);
    }

	@Override
	public void setMaxErrors(int count) {
		addMessage(createArgMessage(11, count));
	}

    @Override
    public void notifyNetworkChange(int newNetworkStatus) {
        addMessage(createArgMessage(6, newNetworkStatus));
    }

    @Override
	public void setPriority(int priority) {
		addMessage(createArgMessage(8, priority));
	}

    @Override
    public void requestStart() {
        addMessage(createMessage(3));
    }

    @Override
    public void requestStop() {
        addMessage(createMessage(2));
    }

    @Override
    public void requestPrepare() {
        addMessage(createMessage(4));
    }

    @Override
    public void requestRefresh() {
        addMessage(createMessage(5));
    }

    @Override
    public void scheduleRetry() {
        Message msg = new Message();
        msg.what = 2;
        msg.obj = this;
        // Message code 2 with this engine as its object, delivered after 3,000 ms.
        messageHandler.sendMessageDelayed(msg, 3000L);
    }

    @Override
    public int getEngineState() {
        return engineStatus.getState();
    }

    protected static final class DownloadContext
	{
        Context context;

		String tag;
        EngineAssetManager asset;

		IPrepareURLObserver	urlObserver;

		SessionListener	dataSource;

		DownloadSession config;

		/**
		 * Holds a System.nanoTime reading. It, the storage fields and storageLimit are guarded by
		 * lock, and awaitStorageRelease waits on lockCondition.
		 */
		long		lastUpdate;				// last update of allowed/current storage

		boolean paused = false;

		int retryCount = 0;

		double allowedStorage = 0.0;
		double allowedCell = 0.0;

		double currentStorage = 0.0;
		double storageLimit = 0.0;
		double currentCell = 0.0;
		double reservedCell = 0.0;

		int priority = 0;

		long		bytesDownloaded = 0L;

        AtomicBoolean cancelled = new AtomicBoolean(false);

		final ReentrantLock lock = new ReentrantLock();

		final Condition lockCondition = lock.newCondition();
		ThroughputMeter throughputShort = new ThroughputMeter();
		ThroughputMeter throughputLong = new ThroughputMeter();
        /**
         * This meter restarts its measurement every 15,000 ms; the other two never restart.
         */
        ThroughputMeter throughputWindow = new ThroughputMeter(15000L);
	}

	/**
	 * Measures the download rate, optionally restarting the measurement once a window has elapsed.
	 */
	static class ThroughputMeter implements ProgressSource {

		private double bytes = 0.0;
		private long elapsedMillis = 0L;
		private long lastTime = 0L;
		private long windowMillis;


		ThroughputMeter() {
			this.windowMillis = Long.MAX_VALUE;
		}

		ThroughputMeter(long window) {
			this.windowMillis = window;
		}

		@Override
		public double getRate() {
			// Whole seconds are used, so for the first 999 ms the rate is 0. The result is bytes
			// per second in units of 131,072 bytes: 1,310,720 bytes over 5,000 ms gives 10 / 5 =
			// 2.
			long secs = elapsedMillis / 1000L;

			return (secs > 0) ? (bytes / (128 * 1024)) / secs : 0;
		}

		/**
		 * reset this stuff
		 */
		public void reset() {
			elapsedMillis = 0L;
			bytes = 0.0;
		}

		/**
		 * add on some new bytes
		 */
		public synchronized void addBytes(long bytes) {

			// markStart must run before the first call. Otherwise lastTime is 0, and the first
			// interval would span the whole clock value.
			long time = new Date().getTime();

			// Once the window is full, the call that notices it clears the totals and does not
			// count its own bytes or time. The next call starts the new window. With the default
			// Long.MAX_VALUE window this never happens.
			if (elapsedMillis >= windowMillis) {
				// reset if previous window elapsed
				this.bytes = 0.0;
				this.elapsedMillis = 0L;
			} else {
				// otherwise keep adding to current window
				this.elapsedMillis += time - lastTime;
				this.bytes += bytes;
			}
			lastTime = time;
		}

		public void markStart() {
			this.lastTime = (new Date()).getTime();
		}
	}

	private static class DownloadHolder {
		public DownloadEngine downloader;
		public DownloadThread thread;
	}

	public static class DownloadFlags {
		private volatile boolean flag = false;
		int pendingCount = 0;
		int doneCount = 0;

		synchronized void reset() {
			flag = false;
			pendingCount = 0;
			doneCount = 0;
		}

		public synchronized boolean isFlagged() {
			return flag;
		}

		public synchronized void setFlagged(boolean value) {
			flag = value;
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
			if (key.hasDependencies()) {
				for (DownloadKey other : downloads) {
					if (key.dependsOn(other)) {
						Logger.log("Dependancy : " + other + " not yet complete for " + key);
						return false;
					}
				}
				Logger.log("Dependancies for " + key + "completed ");
			}
			return true;
		}
	}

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
			// Any code outside 0 to 9 maps to INVALID_BLOCK.
			default:
				return "INVALID_BLOCK";
			}
		}
	}

    /**
     * The checks run in a fixed order, and the first one that fails gives the result: engine state
     * 6 or a failed licence check block for authentication. State 2 or paused blocks as paused.
     * After that come cellular allowance, network presence, storage, download slots and battery.
     */
    int checkPermissions() {
    	if (Logger.isLoggable(2)) {
    		Logger.verbose("CHECKING PERMISSIONS");
    	}
        if (engineStatus.getState() == 6) {
            return DownloadBlockReason.DOWNLOAD_BLOCKED_AUTHENTICATION;
        }

    	if (!connectivityChecker.isAuthenticated()) {
    		if (Logger.isLoggable(3)) {
    			Logger.debug("Blocked authentication on licence check");
    		}
    		return DownloadBlockReason.DOWNLOAD_BLOCKED_AUTHENTICATION;
    	}

        if (engineStatus.getState() != 2 && !paused) {

            // expire the queue once the authentication expiry time has passed
            if (expiryTime != 0L && (expiryTime <= CommonUtil.getSdkConfig().getTimeSource().getClock().currentTime())) {
            	config.dataSource.expire();
            }

            ConnectivityMonitor.NetworkStatus newNetInfo = CommonUtil.getSdkConfig().getConnectivityMonitor().getNetworkInfo(config.context);

             // check the network
            if (newNetInfo != null && (currentNetwork == null || currentNetwork.getType() != newNetInfo.getType() ||
            		currentNetwork.isConnected() != newNetInfo.isConnected())) {
                if (Logger.isLoggable(3)) Logger.debug("Resetting network info from permissions check");
                onConnectivityChange(newNetInfo, !newNetInfo.isAvailable());
            } else if (newNetInfo == null && currentNetwork != null) {
            	if (Logger.isLoggable(3)) Logger.debug("Resetting network info to NULL from permissions check");
            	onConnectivityChange(null, true);
            }

            // Network type 0 is treated as cellular. The cellular allowance is checked before
            // network availability and storage, so it wins when several limits apply.
            boolean onCellular = currentNetwork != null && currentNetwork.getType() == 0;

            if (onCellular && Logger.isLoggable(3)) {
            	Logger.debug("CHECKING PERMISSIONS WITH A CELL CONNECTION.");
            }

            // cellular connection that is not allowed to use more data
            if (onCellular && !reserveBandwidth(1)) {
                reduceBudget(1);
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
                    // The reservation of 1 is always released here, on both outcomes. This is only
                    // a probe of the quota.
                    clearReservedStorage(1);
                    if (Logger.isLoggable(4)) Logger.info("c[ " + config.tag + "] Blocking download because storage not available");
                    return DownloadBlockReason.DOWNLOAD_BLOCKED_STORAGE;
                }
                else {
                	// release the storage reserved for this check
                	clearReservedStorage(1);
                }

                // are we over our slot capacity
                if (!hasDownloadSlot()) {
                    if (Logger.isLoggable(4)) Logger.info("c[ " + config.tag + "] Blocking download because download limit reached");
                    return DownloadBlockReason.DOWNLOAD_BLOCKED_MAX_ASSETS_REACHED;
                }

                // are we charging or battery limits okay
                int settingLimit = extras.getInt("battery_threshold", -1);

                if (settingLimit < 0) {
                    if (Logger.isLoggable(4)) Logger.info("c[ " + config.tag + "] Blocking download for battery because we could not get the setting from the bundle!!");
                    return DownloadBlockReason.DOWNLOAD_BLOCKED_BATTERY;
                }

                if (settingLimit > 0) {
                    int batteryLimit = batteryStatus.getStatus();
                    // An unknown battery level counts as full, so it only blocks when the
                    // threshold is above 100 before capping.
                    if (batteryLimit < 0) {
                        if (Logger.isLoggable(4)) Logger.info("c[ " + config.tag + "] battery level not known, Setting as if full");
                        batteryLimit = 100;
                    }
                    settingLimit = Math.min(100, settingLimit);


                    boolean charging = batteryStatus.isActive();

                    // while charging with at least 10% the battery setting is not enforced
                    if (charging && batteryLimit >= 10) {

                    } else {


                        if (Logger.isLoggable(4)) Logger.info("c[ " + config.tag + "] battery level (" + batteryLimit + ") setting (" + settingLimit + ") charging = " + charging);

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
                // Refresh the quota when the last refresh is more than 30 seconds old, or when
                // this request would not fit. lastUpdate holds a System.nanoTime value, so it is
                // only compared with other System.nanoTime readings.
                long toSeconds = TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - config.lastUpdate);
                boolean okay = config.allowedStorage >= config.currentStorage + amount + config.storageLimit;
                if (toSeconds > 30L || !okay) {
                    Logger.log("Previous allowed storage: " + Double.toString(config.allowedStorage));
                    Logger.log("Previous current storage: " + Double.toString(config.currentStorage));
                    Logger.log("Previous available storage: " + Double.toString(config.allowedStorage - config.currentStorage));
                    double previousAllowed = config.allowedStorage;
                    config.lastUpdate = System.nanoTime();
                    config.allowedStorage = networkListener.getAllowedStorageQuota();
                    // When the quota shrank, the shrink is taken off current usage, with a floor
                    // of zero. For example, if allowed goes from 100 to 80 with current at 30,
                    // current becomes 10; if current were 15 it would become 0. When the quota
                    // grew, current usage restarts at zero.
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
                // The amount is added to the reservation whether or not it fit, so every caller
                // must release it with clearReservedStorage, even on a false result. On an
                // exception nothing is reserved and the result is false.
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

	@Override
	public void onStopped() {
		// Any queued stop message for this engine is removed first, so at most one is pending at a
		// time.
		messageHandler.removeMessages(1, this);
		Message msg = new Message();
		msg.what = 1;
		msg.obj = this;
        messageHandler.sendMessage(msg);
	}

	@Override
	public void onIdle() {
		final Bundle data = new Bundle();
		data.putBoolean("DO_NOT_ISSUE_STOP_NOTIFICATON", true);
		onStatusUpdate(1, data);
	}

	@Override
	public void onDownloadsStopped(Bundle data) {
		// Bit 1 of the stop flags selects status 4. Otherwise status 5 is followed by idle, which
		// carries the flag that suppresses the stop notification.
		if (1 == (getStopFlags() & 1)) {
			onStatusUpdate(4, data);
		} else {
			onStatusUpdate(5, data);
			onIdle();
		}
	}

	@Override
	public void onBatteryLevelChanged(int level) {
		// When not in state 0 and nothing blocks, downloading starts. In state 0 the running
		// thread is asked to recheck its conditions instead. The level argument is not read.
		if (engineStatus.getState() != 0 && checkPermissions() == 0) {
			startDownloading();
		} else if (engineStatus.getState() == 0 && activeThread.get() != null) {
			activeThread.get().recheckConditions();
		}
	}

	@Override
	public void onPowerConnected() {
		if (engineStatus.getState() != 0 && checkPermissions() == 0) {
			startDownloading();
		} else if (engineStatus.getState() == 0 && activeThread.get() != null) {
			activeThread.get().recheckConditions();
		}
	}

	@Override
	public void onConnectivityChange(ConnectivityMonitor.NetworkStatus networkStatus, boolean noConnection) {
		CommonUtil.NetworkState.setNetworkStatus(networkStatus);
		CommonUtil.NetworkState.setWifiManager((WifiManager) CommonUtil.getApplicationContext().getSystemService("wifi"));
		// Only a CONNECTED status while not paused starts or restarts work. Loss of the network
		// only updates the stored status.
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
							// Compares against currentNetwork before it is overwritten below. A
							// type change during an active download restarts the thread with code
							// 519; the same type leaves it running.
							if (currentNetwork != null && networkStatus.getType() != currentNetwork.getType()) {
								if (Logger.isLoggable(4)) {
									Logger.info("c[ " + config.tag
											+ "] onConnectivityChange(): Network type change causing download restart");
								}
								thread.restart(519, this);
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
		lastUpdateTime = System.currentTimeMillis();
		if (Logger.isLoggable(3)) {
			Logger.debug("c[ " + config.tag + "] onConnectivityChange(): new connection type is: "
					+ (currentNetwork != null ? (Object) Integer.valueOf(currentNetwork.getType()) : "unknown"));
		}
	}

	@Override
	public synchronized void onAssetUpdated(IAsset asset, Bundle info) {
		// A missing size reads as 0. For the active segmented asset it is added to the current
		// size. For other plain files it replaces the current size.
		long totalBytesProcessed = info.getLong("virtuoso_file_segment_size", 0L);
		boolean apiCall = info.getBoolean("virtuoso_file_complete", false);
		if (activeThread.get() != null && activeThread.get().asset != null
				&& activeThread.get().asset.getKey().equals(asset.getKey())) {
			if (asset instanceof ISegmentedAsset) {
				IEngVSegmentedFile file = (IEngVSegmentedFile) activeThread.get().asset;

                long currentSize = file.getCurrentSize();
				currentSize += totalBytesProcessed;
				file.setCurrentSize(currentSize);

				// The segment index moves up by one and never goes past the segment count. For
				// example, with index 9 and a count of 10 it becomes 10, and it stays at 10 after
				// that.
				int calcSegmentIndex = file.getSegmentIndex() + 1;
                int segmentCount = file.getSegmentCount();
				calcSegmentIndex = Math.min(calcSegmentIndex, segmentCount);
				file.setSegmentIndex(calcSegmentIndex);
			}
		} else {
			// not the active download so get it from the queue
			IIdentifier assetFromQueue = config.asset.get(asset.getId());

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

                    config.asset.getQueue().update(segmentedAsset, false);
                }
			} else {
				IEngVFile adv = (IEngVFile) assetFromQueue;
				adv.setCurrentSize(totalBytesProcessed);
                config.asset.getQueue().update(adv, false);
				// Completion is detected by near equality of the current and expected size, not
				// exact equality.
				if (CommonUtil.DoubleUtil.approxEquals(adv.getCurrentSize(), adv.getExpectedSize())) {
					//download complete
					config.asset.getQueue().onDownloadComplete(adv);
				}
			}
		}
	}

	/**
	 * Only the first call after cancelled was cleared does any waiting; any later call returns
	 * false at once. It waits up to 10 seconds, in 100 ms steps, for the reserved storage to fall
	 * back to zero. It returns true only if the reservation was fully released within that time.
	 */
	boolean awaitStorageRelease() {
		boolean result = false;

		if (!config.cancelled.getAndSet(true)) {

			config.lock.lock();
			try {
				final long expiry = System.currentTimeMillis() + 10000;	// set expiry time to 10 seconds
				while (CommonUtil.DoubleUtil.greaterThan(config.storageLimit, 0.0) && System.currentTimeMillis() < expiry) {
					try {
						// An interrupt only ends the current 100 ms wait. The loop still runs
						// until the deadline, and the interrupt flag stays cleared.
						config.lockCondition.await(100, TimeUnit.MILLISECONDS);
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

}
