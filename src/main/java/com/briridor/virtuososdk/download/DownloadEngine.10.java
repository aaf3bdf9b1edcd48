package com.briridor.virtuososdk.download;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import app.clock.Logger;
import app.clock.NetworkConfig;
import app.download.model.DownloadableAsset;
import app.download.model.SegmentRecord;
import app.download.storage.MediaStorage;
import app.monitor.StatusMonitor;
import app.storage.EventStore;
import com.briridor.virtuososdk.client.IPrepareURLObserver;
import com.briridor.virtuososdk.diagnostics.MemoryStats;
import com.briridor.virtuososdk.internal.interfaces.EngServerSettings;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCReentrantLock;
import com.briridor.virtuososdk.internal.interfaces.concurrent.OrderedBlockingDeque;
import com.briridor.virtuososdk.internal.interfaces.download.DownloadController;
import com.briridor.virtuososdk.internal.interfaces.download.DownloadSettings;
import com.briridor.virtuososdk.utility.CommonUtil;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public final class DownloadEngine implements DownloadController, EngineCallback, RejectedExecutionHandler {

	/**
	 * Shared by every download thread. Changing it changes how many failures downloadWithRetries
	 * allows before it returns 12.
	 */
	public static Integer MAX_REPETITIVE_NETWORK_ERRORS = 3;

	private Bundle bundle = new Bundle();
	private final AtomicReference<DownloadThread> activeThread = new AtomicReference<>(null);
	private final Object messageLock = new Object();

    private CnCReentrantLock primaryLock;
    private Condition lockCondition;
    CnCReentrantLock.Ticket lockTicket;
    OrderedBlockingDeque<com.briridor.virtuososdk.internal.interfaces.concurrent.QueuedTask> taskQueue;
    ExecutorService downloadExecutor;
	TaskListener callbackHandler;
	com.briridor.virtuososdk.internal.interfaces.concurrent.CnCThreadPoolExecutor taskScheduler;
	
	private boolean paused = false;
	private StatusMonitor statusMonitor = null;
	private DownloadSettings networkListener;
	private EngServerSettings connectivityChecker;

	private EventStore settings2;
	
	DownloadFlags downloadFlags = new DownloadFlags();
	
	private static class DownloadHolder{
		public DownloadEngine downloader;
		public DownloadThread thread;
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

		@Override
		public void run() {
			// Tasks of any other type are dropped, not resubmitted.
			if (task instanceof com.briridor.virtuososdk.internal.interfaces.concurrent.PriorityTasks.PriorityFuture) {
				try {
					lock.lock();
					DownloadTask downloadTask = (DownloadTask) ((com.briridor.virtuososdk.internal.interfaces.concurrent.PriorityTasks.PriorityFuture) task).getTask();
					// Marks the task as requeued before it goes back on the executor, under the
					// shared lock.
					downloadTask.setRequeued(true);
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
	static class DependencyCondition implements CnCReentrantLock.Filter<TaskKey> {
		private List<TaskKey> pending;

		public DependencyCondition(List<TaskKey> pending) {
			this.pending = pending;
		}

		@Override
		public boolean accept(TaskKey key) {
			// A key without dependencies is always accepted, and so is any key when nothing is
			// pending.
			if (key.hasDependencies()) {
				for (TaskKey other : pending) {
					if (key.dependsOn(other)) {
						Logger.verbose("Dependancy : " + other + " not yet complete for " + key);
						return false;
					}
				}
				Logger.verbose("Dependancies for " + key + "completed ");
			}
			return true;
		}
	}

    public static final class DownloadBlockReason {

        @SuppressWarnings("WeakerAccess")
        static String blockReasonName(int code)
        {
            // Codes 0 to 9 each have a name, and any other code gives INVALID_BLOCK.
            switch (code)
            {
                case 1:
                    return "DOWNLOAD_BLOCKED_CELL";
                case 2:
                    return "DOWNLOAD_BLOCKED_BATTERY";
                case 3:
                    return "DOWNLOAD_BLOCKED_HEADROOM";
                case 4:
                    return "DOWNLOAD_BLOCKED_STORAGE";
                case 6:
                    return "DOWNLOAD_BLOCKED_AUTHENTICATION";
                case 5:
                    return "DOWNLOAD_BLOCKED_PAUSED";
                case 7:
                    return "DOWNLOAD_BLOCKED_WIFI";
                case 8:
                    return "DOWNLOAD_BLOCKED_MAX_ASSETS_REACHED";
                case 9:
                    return "DOWNLOAD_BLOCKED_ASSET_EXPIRED";
                case 0:
                    return "DOWNLOAD_ALLOWED";
                default:
                    return "INVALID_BLOCK";

            }
        }
    }

    /**
     * Detailed state information used by a download session thread.     
     */
    protected static final class DownloadState
    {
    	Context context;
    	DownloadSession config;
    	String url;
        com.briridor.virtuososdk.internal.interfaces.EngineAssetManager storage;
        com.briridor.virtuososdk.internal.interfaces.download.SessionListener listener;
        /** Optional observer for modifying URLs prior to downloading */
        IPrepareURLObserver urlObserver;

        boolean cancelled = false;
    	int retries = 0;
    	double allowedStorage = 0;
    	double minSpeed = 0;
    	long startTime;
    	double averageRate = 0d;
    	double lastSpeed = 0d;
    	double averageSpeed = 0d;
    	double estimate = 0d;
    	int retries2 = 0;
    	long lastUpdate = 0;

        AtomicBoolean aborted = new AtomicBoolean(false);
        final ReentrantLock lock = new ReentrantLock();
        final Condition condition = lock.newCondition();

        ThroughputMeter downloadRate = new ThroughputMeter();
        ThroughputMeter mediumMeter = new ThroughputMeter();
        ThroughputMeter longRate = new ThroughputMeter(15000L);
    }

	static class DownloadThread extends Thread {

		 /**
		  * Sleeps 2.5 s. An interrupt ends the wait early and is swallowed, so the thread's
		  * interrupt flag ends up cleared.
		  */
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
		
		/**
		 * The observer's URL is used only when it is non-empty, and it is then stored on the
		 * record through setKeyId. If the observer throws or returns empty, the record's own URL
		 * is kept.
		 */
		private String prepareUrl(SegmentRecord record, IEngVSegmentedFile file)
        {
            String url = record.getUrl();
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
                    url = record.getUrl();
                }
                else
                {
                    record.setKeyId(url);
                }
			}
			return url;
		}
		
		/**
		 * A string that URL and URI both accept comes back unchanged. Otherwise it is rebuilt from
		 * scheme, authority, path and query, and any fragment is lost. If the rebuild fails, the
		 * input string is returned as it was.
		 */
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
						// Each value is decoded first because appendQueryParameter encodes it
						// again, so a value that was already encoded is not encoded twice. A
						// repeated name keeps only its first value.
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



		/**
		 * Example result: "...file (a.ts). Expected(video/mp2t,video/MP2T) Received(text/html)
		 * (Downloader:9)".
		 */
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
			// The expiry is updated only while awaitDisabled is set.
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
		    // A name at index 0 is ignored. The 10 skipped characters are filename= plus an
		    // opening quote, so the name must be quoted.
		    int index = value.indexOf("filename=");
		    if(index > 0) {
		        // skip past filename=" to the start of the quoted name
		        index += 10;
		        if(index < value.length()) {
		            filename = value.substring(index);
		            filename = filename.trim();
		            index = filename.indexOf('"');
		            filename = filename.substring(0,index);
		        }
		    }
		    return filename;
		}

		/**
		 * Runs attempts until one ends without an exception, or a failed attempt read no bytes, or
		 * the failure count reaches MAX_REPETITIVE_NETWORK_ERRORS. A retry happens only when the
		 * failed attempt had made progress, so byteCounter.bytes is cleared before each attempt.
		 */
		private int downloadWithRetries() {
		    finished2 = false;
		    boolean handlingRetries = false;
		    int errorCode;

		    do {
		        if (handlingRetries) {
                    Logger.error("Network failure -- trying again for item: " +  asset.getTitle() + " bytes read on the previous attempt: " + byteCounter.bytes);
                }

                // Waits only before the attempt that follows exactly two failures, not on every
                // retry.
                if (byteCounter.count == 2) {
		            delayRetry();
		        }

		        byteCounter.bytes = 0;
		        // Code 7 is the result left in place when doDownload throws instead of returning.
		        errorCode = 7;

                try {
                    errorCode = doDownload();
                    handlingRetries = false;
                }catch (IOException ex) {
                    Logger.error("tryDownloadItem(): IOException: " + ex.getMessage());
                    ex.printStackTrace();
                    String fileStoragePath = CommonUtil.StoragePaths.getVirtuosoPathOrEmpty(params.context,
                            downloadData.getStorageName(), downloadData.isAutoDownload());
                    // A missing file or a message naming the storage path gives code 8. It still
                    // counts as a failure, and a later retry can replace the code.
                    if(ex.getMessage() != null && (ex.getMessage().contains("ENOENT") || ex.getMessage().contains(fileStoragePath))) {
                        errorCode = 8;
                        Logger.error("Blocked on file access: ", ex);

                    } else {
                        try {
                            MediaStorage.instance.refresh();

                            // Under 8192 free bytes, or any failure while checking space, ends the
                            // loop at once with code 5 and no further retries.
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

                // With the default of 3, the third failure returns 12, whatever code the last
                // attempt set.
                if (byteCounter.count >= MAX_REPETITIVE_NETWORK_ERRORS) {
                    Logger.warn("c[ " + params.url + "] No internet connection: connection not usable");
                    return 12;
                }

            } while (handlingRetries && byteCounter.bytes > 0);

		    return errorCode;

		}
		
		
		/**
		 * Every connection gets both timeouts and the default headers. HTTPS connections also get
		 * this thread's socket factory.
		 */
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

		
		
		/**
		 * Names are collected into a set, so a parameter given more than once is listed once.
		 */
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
		
		/**
		 * The segment count is set to 1 before update 37 is sent, so listeners see that count with
		 * it.
		 */
		private void markDownloading() {
			asset.setSegmentCount(1);
			lastUpdate = System.currentTimeMillis();
			sendUpdate(37, asset);
		}
		
		/**
		 * Only asset types 1 and 9 take progress. For other types this does nothing.
		 */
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
		
		private boolean finished2;
		private AtomicInteger retryCount = new AtomicInteger();
		private long lastUpdate = 0;
		private DownloadEngine manager;
		
		private final com.briridor.virtuososdk.internal.interfaces.download.SessionListener listener;
		private final DownloadState params;
		private MemoryStats assetFile;
		private com.briridor.virtuososdk.internal.interfaces.SettingsRegistry fileStore;
		private com.briridor.virtuososdk.internal.interfaces.EngSettings downloadData;
		private DownloadableAsset asset;
		private String errorMessage;
		private EventStore eventBus;

		private boolean awaitDisabled;
		private SSLSocketFactory socketFactory = null;
		private final ByteCounter byteCounter;
		private final DownloadFlags flags;

	}

}
