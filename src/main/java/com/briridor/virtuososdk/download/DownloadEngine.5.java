package com.briridor.virtuososdk.download;
import android.content.Context;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import app.clock.Logger;
import app.clock.NetworkConfig;
import app.download.model.DownloadableAsset;
import app.download.model.SegmentRecord;
import sdk.engine.core.files.storage.MediaStorage;
import sdk.engine.mime.MimeTypes;
import app.net.tls.TlsSocketFactory;
import app.storage.EventStore;
import com.briridor.virtuososdk.client.IPrepareURLObserver;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.database.impl.provider.FileSegmentTypes;
import com.briridor.virtuososdk.diagnostics.MemoryStats;
import com.briridor.virtuososdk.diagnostics.NetworkDiagnostics;
import com.briridor.virtuososdk.internal.interfaces.EngServerSettings;
import com.briridor.virtuososdk.internal.interfaces.EngSettings;
import com.briridor.virtuososdk.internal.interfaces.EngineAssetManager;
import com.briridor.virtuososdk.internal.interfaces.IEngVFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.SettingsRegistry;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCExecutorService;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCReentrantLock;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCThreadPoolExecutor;
import com.briridor.virtuososdk.internal.interfaces.concurrent.OrderedBlockingDeque;
import com.briridor.virtuososdk.internal.interfaces.concurrent.PriorityTask;
import com.briridor.virtuososdk.internal.interfaces.download.DownloadController;
import com.briridor.virtuososdk.internal.interfaces.download.DownloadSettings;
import com.briridor.virtuososdk.internal.interfaces.download.ProgressSource;
import com.briridor.virtuososdk.internal.interfaces.download.SessionListener;
import com.briridor.virtuososdk.utility.CommonUtil;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import javax.net.ssl.SSLSocketFactory;

public final class DownloadEngine implements DownloadController, EngineCallback, RejectedExecutionHandler {


	/** Throughput meter */
	static class ThroughputMeter implements ProgressSource {
		/**
		 * Accumulates bytes over elapsed time to report throughput. windowMillis defaults to
		 * Long.MAX_VALUE, so only a meter built with a window ever clears itself.
		 */
		private double bytes = 0;
		private long windowMillis = Long.MAX_VALUE;
		private long elapsedMillis = 0;
		private long lastTime = 0;
		
		ThroughputMeter() {
		
		}

		ThroughputMeter(long timeWindowMillis) {
			windowMillis = timeWindowMillis;
		}
		
		@Override
		public double getRate() {
			// The rate is bytes divided by 131072 (1024 * 128) per whole second, which is megabits
			// per second: 1,310,720 bytes over 10,000 ms gives 1.0.
			long seconds = elapsedMillis / 1000;
			if (elapsedMillis > 0) {
				return ((double)bytes) / 1024 / 128 / (double)seconds;
			}
			return 0.0;
		}
		
		public void reset(){
			// lastTime is left alone, so callers pair reset with markStart, as doDownload does for
			// the short meter.
			elapsedMillis = 0;
			bytes = 0;
		}
		
		public synchronized void addBytes(long newBytes){
			long current = new Date().getTime();
			// Once the window is reached, this call clears the totals and its own bytes are not
			// counted. The 15 s meter restarts from zero each time that happens.
			if (elapsedMillis >= windowMillis){
				elapsedMillis = 0;
				bytes = 0;
			}else{
				// The interval is measured from the previous call or from markStart, so markStart
				// must run before the first addBytes.
				elapsedMillis += (current-lastTime);
				bytes += newBytes;
			}
			lastTime = current;
		}
		
		public void markStart(){
			lastTime = new Date().getTime();
		}
	}

	/** Simple counter for bytes read */
	private static class ByteCounter {
		boolean active = false;
		long bytes = 0L;
		/**
		 * This counts consecutive failed attempts. attemptDownload clears it after an attempt that
		 * throws nothing.
		 */
		int count = 0;
		public synchronized void addBytes(long b){
			bytes += b;
		}
	}
	
	/** Download parameters */
	 protected static final class DownloadContext {
		/** Instance Member of the SessionListener to call back to when events occur */
		SessionListener dataSource;
		/** Session configuration */
		DownloadSession config;
		EngineAssetManager asset;
		boolean paused = false;
        IPrepareURLObserver urlObserver;
		int retryCount = 0;
		double allowedStorage = 0;
		double allowedCell = 0;
		double currentStorage = 0;
		double storageLimit = 0;
		double currentCell = 0;
		double cellLimit = 0;
		/**
		 * recordCellUsage uses this as the running count of cell bytes not yet reported.
		 */
		int priority = 0;
		/**
		 * recordCellUsage stores the System.nanoTime of the last quota update here, not a byte
		 * count.
		 */
		long bytesDownloaded = 0L;
		long lastUpdate;
		AtomicBoolean cancelled = new AtomicBoolean(false);
		final ReentrantLock lock = new ReentrantLock();
		final Condition lockCondition = lock.newCondition();
		ThroughputMeter throughputShort = new ThroughputMeter();
		ThroughputMeter throughputLong = new ThroughputMeter();
		/**
		 * This meter clears itself every 15 seconds of measured time.
		 */
		ThroughputMeter throughputWindow = new ThroughputMeter(15*1000);
		String tag;
		Context context;
	}



	
	public static class DownloadFlags {
		private volatile boolean active = false;
		
		int attempts = 0;
		int retries = 0;
		synchronized void reset(){
			active = false;
			attempts = 0;
			retries = 0;
		}
		
		/**
		 * This returns the active flag, so doDownload treats the download as stopped once
		 * setActive(true) has been called.
		 */
		public synchronized boolean isStopped(){
			return active;
		}
		
		public synchronized void setActive(boolean newActive){
			active = newActive;
		}
		
		
	}

	
	

	/** Lock for the downloader */
	private CnCReentrantLock lock;
	CnCReentrantLock.Handle lockHandle;
	CnCReentrantLock queueLock;
	
	/** Condition bound to lock */
	private Condition condition;
	
	/** Currently running download thread */
	private final AtomicReference<DownloadThread> activeThread = new AtomicReference<DownloadThread>(null);
	
	private final AtomicReference<DownloadThread> pendingThread = new AtomicReference<DownloadThread>(null);

	/** Download flags */
	DownloadFlags downloadFlags = new DownloadFlags();
	
	private boolean paused = false;
		
	/** Task scheduler, cancelled when a download starts */
	CnCExecutorService taskScheduler;

	ExecutorService primaryExecutor;

	ExecutorService secondaryExecutor;

	OrderedBlockingDeque<PriorityTask> taskQueue;

	private TlsSocketFactory keyStore = null;
	
	/** Pending Message objects */
	private final List<Message> pendingMessages = new ArrayList<Message>();
	private final Object messageLock = new Object();
	
	/** Extras Bundle */
	private Bundle extras = new Bundle();

	/** Last extras bundle **/
	private Bundle lastBundle = null;	
	
	/** Last update time */
	private long lastUpdateTime = 0;

	/** Message handler thread */
	private HandlerThread messageThread = new HandlerThread("DownloaderMessages");

	/** Download context */
	private DownloadContext config;

	/** Settings Registry */
	private SettingsRegistry settings;

	private EngServerSettings connectivityChecker;
	
	/**
	 * Holder for the downloader and its download thread
	 *
	 */
	static private class DownloadHolder {
	    public DownloadThread thread;
	    public DownloadEngine downloader;
	}
	
	/** Download settings */
	private DownloadSettings networkListener;
	public static Integer MAX_REPETITIVE_NETWORK_ERRORS = 3;
	
	/**
	 * Runnable that resubmits a wrapped download task while holding the lock
	 *
	 */
	static class LockedTaskRunnable implements Runnable {

		private final Runnable task;
		private final CnCReentrantLock lock;
		private final ThreadPoolExecutor executor;
		
		LockedTaskRunnable(Runnable task, ThreadPoolExecutor executor, CnCReentrantLock lock ) {
			this.task = task;
			this.executor = executor;
			this.lock = lock;
		}
		
		@Override
		public void run() {
			
			// Only wrapped handles are resubmitted, and the unwrapped task must be a
			// DownloadMessageTask or the cast throws. It is marked completed before being
			// submitted again under the lock.
			if (task instanceof CnCThreadPoolExecutor.Handle) {
				
				try {
					lock.lock();
				CnCThreadPoolExecutor.Handle cancellableTask = (CnCThreadPoolExecutor.Handle) task;
				DownloadMessageTask message = (DownloadMessageTask) cancellableTask.unwrap();
				message.setCompleted(true);
				executor.submit(message);
				}finally {
					lock.unlock();
				}
			}
			
		}
	}
	

	
	
	/**
	 * Download Thread
	 */
	static class DownloadThread extends Thread {
		/**
		 * When true, this enables the throughput meters, cancellation of scheduled jobs before a
		 * download, and progress events.
		 */
		private boolean awaitDisabled;
		private AtomicInteger retryCount = new AtomicInteger();
		private AtomicBoolean aborted = new AtomicBoolean(false);
		private List<Integer> killCodes = new ArrayList<Integer>();
		private MemoryStats assetFile;
		/** Time of last successful update - used to avoid flooding updates.
		 */
		private long lastUpdate = 0;

		private boolean finished = false;

		private SSLSocketFactory socketFactory = null;

		private boolean finished2;
		private final ByteCounter byteCounter;
		private final DownloadFlags flags;

		/**
		 * Termination flag. 
		 */
		volatile boolean cancelled = false;

		private AtomicBoolean cancelRequested;
		private EventStore eventBus;

		private String errorMessage;

		private Bundle requestHeaders;

		private DownloadEngine manager;

		private final EngineCallback callback;

		private final DownloadContext params;

		private DownloadableAsset asset;

		private EngSettings downloadData;

		private final EngServerSettings engineSettings;

		private CountDownLatch latch;
		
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
			// For an error status, getInputStream throws. That is logged and ignored, so the
			// caller's disconnect still runs.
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
			applyHeaders2(connection, extras);
		}

		private boolean isMimeAccepted(SegmentRecord segment, DownloadableAsset asset, String mime){
			boolean accepted = true;
			
			// Skipped segments and responses without a content type always pass.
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
				// The three binary types go into the list first, so the error text and the
				// parent's mime settings see them alongside any media types.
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
								matched = downloadData.getMimeTypeSettings().matchesMime(parentType, targetType, mime, types);
							}
						}
					}
					break;

					case 4:
					case 5:
					{
						// For types 4 and 5, only the binary types are in the list at this point.
						// Segment types other than 2 to 5 keep matched true.
						matched = MimeTypes.matches(mime, types);
						if (!matched && parentType != -1){
							matched = downloadData.getMimeTypeSettings().matchesMime(parentType, targetType, mime, types);
						}
					}
					break;
				}
			}

			if (!matched) {
				// In a release build, a mismatch that is not html or xml is accepted. An html or
				// xml body, or any mismatch in a debug build, rejects the fragment.
				if (!NetworkConfig.isDebug() && !mimLow.contains("text/html") && !mimLow.contains("text/xml")) {
					// record the mismatch once as an error event, but accept the fragment
					if (cancelRequested.compareAndSet(false, true)) {
						String msg = invalidMimeMessage(segment.getSegmentUrl(), mime, types);
						long size = 	(long) asset.getProgressValue();
						eventBus.recordError(asset.getFilePath(), asset.getKey(), msg, size);
					}
				} else {
					// html/xml responses, or debug mode, reject the fragment
					accepted = false;
				}
				if (!accepted) {
					// errorMessage must be non-null here, and only the first rejection message is
					// kept.
					synchronized(errorMessage) {
						if (errorMessage.isEmpty()) {
							errorMessage = invalidMimeMessage(segment.getSegmentUrl(), mime, types);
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

		private double prefetchSize(SegmentRecord segment) {
			double size = -1;
			HttpURLConnection dlConn = null;
			try{
				dlConn  = openConnection(new URL(segment.getSegmentUrl()));
				// Header bundles are applied in this order: request headers, then asset extras,
				// then segment extras.
				applyHeaders(dlConn, requestHeaders);
				applyHeaders(dlConn, asset.getExtras());
				applyHeaders(dlConn, segment.getExtras());
				//prepare connection for HEAD request
				dlConn.setRequestMethod("HEAD");
				dlConn.connect();
				int statusCode = dlConn.getResponseCode();
				// size stays -1 unless the HEAD status is 2xx. It also stays -1 on any exception.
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
			// Progress events are only recorded when awaitDisabled is true.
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
			// toSeconds truncates, so an update goes out only after more than 30 whole seconds.
			// For example, 30.9 s since the last one is skipped and 31 s sends. force bypasses the
			// wait.
			long delta = TimeUnit.NANOSECONDS.toSeconds(nowNanos-params.bytesDownloaded);
			if (delta <= 30L && !force) { return; }
			params.bytesDownloaded = System.nanoTime();
			final int cellBytes = params.priority;
			// The counter is cleared before the listener check. If the listener is gone, those
			// bytes are dropped rather than sent later.
			params.priority = 0;
			final SessionListener manager = params.dataSource;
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
			// lastUpdate advances only when an update is due. Calls within minUpdateInterval
			// milliseconds are skipped without pushing the next update back.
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

			// After this flip, noCell is true on a non-mobile network. The download calls then get
			// network type 1, or 0 on mobile.
			noCell = !noCell;

			if (Logger.isLoggable(3)) {
				if(!noCell)
					Logger.info( "USING CELL NETWORK");
				else
					Logger.info( "USING WIFI NETWORK");

			}

			// If stopped before starting, the result comes from the flag's attempts and retries.
			// onPrepared is still called, as on every exit of this method.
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
					// finished2 keeps notifyProgress to once per thread.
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
					// The whole attemptDownload call is repeated as long as it returns 516, each
					// time with a fresh cancel flag.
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
					// An interrupt is logged and ends the wait. The result is then read from
					// retryCount either way.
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
						Logger.info( "END DOWNLOAD total reserved cell unaccounted" + params.cellLimit);
					}

				} else {
					Logger.warn("c[ " + params.tag + "] downloadItem invalid contentType[" + asset.getType() + "]");			
					// The finally block still calls onPrepared before this exception leaves.
					throw new RuntimeException("Invalid item for download");
				}
			} finally {
				callback.onPrepared();
			}
			return code;
		}
		
		private int failDownload(int code){
			// Any code passes through mapKillCode with a retry count of 1.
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
				// A first 513 gets one immediate extra try outside the retry budget.
				if(quickError == 0 && 513 == code){
					//try once more on this error
					quickError = 1;
					code = downloadFile3((IEngVFile)asset, networkType, cancelled);
				}

				if( ( 10 == code ) || ( 9 == code) || (6 == code) ){

					int increment = 1;

					// Codes 10, 9 and 6 (and 513 once inside this loop) get at most
					// MAX_REPETITIVE_NETWORK_ERRORS - 1 more tries. With 3, that is two more,
					// three calls in all.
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
				// Any attempt that returns without throwing ends the outer loop, whatever its
				// code.
				requiresNetwork = false;

				} catch (UnknownHostException ex) {
					Logger.error("Received unknown host excpetion: " + ex.getMessage());
					NetworkDiagnostics.dumpState();
					// An unknown host counts against the same error budget as other network
					// failures and is reported as 7.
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
					// Timeouts have their own counter, and the third one ends the loop.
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
					// On low storage with under 8192 bytes free, the result is 5 (no space), and
					// it is not retried.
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
						// A file that exists and is readable and writable gives 8 and uses the
						// shared error budget. A missing or unusable file gives 25 with no retry.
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

					// A cancelled download returns 519 at once and skips the threshold check
					// below.
					if (cancelled.get()) {
						// 519: download cancelled
						code = 519;
						requiresNetwork = false;
						break;
					}
					Logger.error("IOException: " + ex.getMessage());

					boolean filesystemCrash = false;
					String exmsg = ex.getMessage();
					// ENOENT in the message maps to 8 and ENOSPC to 5. Otherwise, free space under
					// 8192 bytes gives 5, and anything else gives 7. A failure during the space
					// check itself also yields 5.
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

					// This is reached after three counted errors or three timeouts. The mapped
					// code is stored on the asset through setSegmentCount, and a plain 7 is
					// returned as 518. For example, three UnknownHostExceptions in a row return
					// 518.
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

	}


}
