package com.briridor.virtuososdk.download;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import com.briridor.virtuososdk.client.IPrepareURLObserver;
import com.briridor.virtuososdk.internal.interfaces.EngineAssetManager;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCThreadPoolExecutor;
import com.briridor.virtuososdk.internal.interfaces.concurrent.OrderedBlockingDeque;
import com.briridor.virtuososdk.internal.interfaces.concurrent.PriorityTask;
import com.briridor.virtuososdk.internal.interfaces.download.DownloadController;
import com.briridor.virtuososdk.internal.interfaces.downloader.DownloaderDelegate;
import com.briridor.virtuososdk.internal.interfaces.download.SessionListener;
import com.briridor.virtuososdk.internal.interfaces.download.StateListener;
import app.clock.Logger;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

final public class DownloadEngine implements DownloadController, EngineCallback, RejectedExecutionHandler {
	CnCThreadPoolExecutor executor;

	VirtuosoEngineStatus engineStatus = null;

	private Bundle extras = new Bundle();

	private final AtomicReference<DownloadThread> activeThread = new AtomicReference<>(null);

	private final AtomicReference<DownloadThread> pendingThread = new AtomicReference<>(null);

	DownloadFlags downloadFlags = new DownloadFlags();

	ByteCounter byteCounter = new ByteCounter();

	private DownloaderDelegate delegate;

	OrderedBlockingDeque<PriorityTask> taskQueue;

	private Condition queueCondition;

	/**
	 * Pairs a thread with its engine so a single message object can carry both for message 3.
	 */
	private static class DownloadHolder {
		public DownloadThread thread;
		public DownloadEngine downloader;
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
			// Once stop() has been called every later message is dropped; nothing here clears the
			// flag again.
			if (stopped) return;
			switch (msg.what) {
			case 1:
				// The sender must put a DownloadEngine in obj; the cast sits outside the try, so
				// any other type throws out of handleMessage.
				DownloadEngine engine = (DownloadEngine) msg.obj;
				if (null != engine) {
					try {
						engine.handleMessage2();
					} catch (Exception e) {
						// Exceptions are caught and logged so one bad message does not end the
						// looper thread.
						Logger.error("Exception in state messages at top level " + e.getMessage());
					}
				} else {
					Logger.error("Found NULL DownloaderImpl handling message in iMessageHandler");
				}
				break;
			case 3:
				// Message 3 expects a DownloadHolder in obj, and the holder's engine receives the
				// holder's thread.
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
						// The check only runs while bytes are flowing and downloads are not
						// already blocked.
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
								// On a denial the reason code is stored in attempts and the flags
								// are set active, so isStopped() is true and later checks skip
								// this block until reset().
								obj.downloadFlags.attempts = denyReason;
								obj.downloadFlags.retries = 1;
								bAllowed = true;
								obj.downloadFlags.setActive(true);
							}

							// Resume runs only when checkPermissions() returned 0.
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

	public static final class DownloadBlockReason {
		/**
		 * Codes outside 0 to 9 map to INVALID_BLOCK.
		 */
		static String blockReasonName(int reason) {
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
			}
			return "INVALID_BLOCK";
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

		/**
		 * The constructor always goes through setThrottleFactor, so the thread priority ends up 1
		 * rather than the field default of 10.
		 */
		DownloadSession(int threadModifier) {
			this.setThrottleFactor(threadModifier);
		}

		int getThreadPriority()	{
			return threadPriority;
		}

		/**
		 * Each single setter keeps the other throttle value unchanged.
		 */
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
			// The factor is clamped to 1..100, so zero or negative input behaves as 1.
			if ( factor <= 0 ) {
				factor = 1;
			}
			if ( factor > 100 ) {
				factor = 100;
			}

			throttleFactor = factor;
			//set the number of workers based on the throttle
			int workers = Math.max(1, throttleFactor / 10);
			// The negated product truncates toward zero and is then subtracted, so the count grows
			// with the factor: 1 gives max 5 and min 2, 100 gives max 10 and min 4.
			this.maxWorkerThreads = Math.max(1, 5 - (int)(-throttleFactor*0.05f));
			this.minWorkerThreads = Math.max(1, 2 - (int)(-throttleFactor*0.02f));

			threadPriority = 1;
			// With factor 1 this is 102400 + 1024, capped to 102400; with factor 100 it is 1024 +
			// 1024 = 2048.
			bufferSize = Math.min( 100 * 1024 / throttleFactor + 1024, 100 * 1024);
			Math.min( 100 * 1024 / throttleFactor + 1024, 64 * 1024);
			// With factor 100 the sleep is 10 * 100 = 1000; with factor 1 it is 1.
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

	protected static final class DownloadState {
		Context context;
		String url;
		EngineAssetManager storage;
		IPrepareURLObserver urlObserver;
		SessionListener listener;
		DownloadSession config;
		long startTime;
		boolean cancelled = false;
		int retries = 0;
		double allowedStorage = 0;
		double minSpeed = 0;
		double averageRate = 0;
		double lastSpeed = 0;
		double averageSpeed = 0;
		double estimate = 0;
		int retries2 = 0;
		long lastUpdate = 0;
		AtomicBoolean aborted = new AtomicBoolean(false);
		final ReentrantLock lock = new ReentrantLock();
		final Condition condition = lock.newCondition();
		Sampler downloadRate = new Sampler();
		Sampler mediumMeter = new Sampler();
		Sampler longRate = new Sampler(15000L);// slow rate sampling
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
			// listener must be non-null; unlike onCreated and onDestroyed it is called without a
			// check.
			listener.onStateChanged(engine, action, config);
		}

		@Override
		public void onPaused(DownloadController engine, Bundle ext, boolean isAuto) {
		}

		@Override
		public void onResumed(DownloadController engine, Bundle ext, boolean isAuto) {
			// A resume is reported as state change 2, with the extras bundle as its payload.
			listener.onStateChanged(engine, 2, ext );
		}

		public ByteCounter getStats() {
			return stats;
		}

		public DownloadFlags getPermission() {
			return permission;
		}
	}

	private static class ByteCounter {
		boolean active = false;
		long bytes = 0;
		int count = 0;

		public synchronized void addBytes(long bytes2) {
			this.bytes += bytes2;
		}
	}

	public static class DownloadFlags {
		private volatile boolean active = false;
		int attempts = 0;
		int retries = 0;

		/**
		 * Clears the blocked state together with the stored reason and retry count.
		 */
		synchronized void reset() {
			this.active = false;
			attempts = retries = 0;
		}

		/**
		 * Returns the active flag; true means downloads are blocked.
		 */
		public synchronized boolean isStopped() {
			return this.active;
		}

		public synchronized void setActive(boolean tableSize) {
			this.active = tableSize;
		}
	}
}
