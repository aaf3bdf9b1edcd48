package com.briridor.virtuososdk.download;

import android.content.Context;
import android.os.Bundle;
import com.briridor.virtuososdk.client.IPrepareURLObserver;
import com.briridor.virtuososdk.internal.interfaces.EngServerSettings;
import com.briridor.virtuososdk.internal.interfaces.EngSettings;
import com.briridor.virtuososdk.internal.interfaces.EngineAssetManager;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCReentrantLock;
import com.briridor.virtuososdk.internal.interfaces.concurrent.tasks.CcRunnable;
import com.briridor.virtuososdk.internal.interfaces.download.DownloadController;
import com.briridor.virtuososdk.internal.interfaces.download.SessionListener;
import com.briridor.virtuososdk.utility.CommonUtil;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSocketFactory;
import app.clock.Logger;
import app.download.model.DownloadableAsset;
import app.download.model.SegmentRecord;
import app.net.tls.TlsSocketFactory;

public final class DownloadEngine implements DownloadController, EngineCallback, RejectedExecutionHandler {
	/** Resubmits the wrapped DownloadMessageTask to the executor, marked as completed, while holding the lock. */
	static class LockedTaskRunnable implements Runnable {

		private final Runnable task;
		private final ThreadPoolExecutor executor;
		private final CnCReentrantLock lock;
		
		/**
		 * Create a runner to execute the session task
		 * @param task the session task to run
		 * @param executor the executor for the task
		 * @param lock the lock manager
		 */
		LockedTaskRunnable(Runnable task, ThreadPoolExecutor executor, CnCReentrantLock lock) {
			super();
			this.task = task;
			this.executor = executor;
			this.lock = lock;
		}

		@Override
		public void run() {
			// Only wrapped tasks are resubmitted.
			if (task instanceof CcRunnable) {
				try {
					lock.lock();
					// The inner task must be a DownloadMessageTask, or the cast throws. It is
					// resubmitted marked completed while the lock is held.
					DownloadMessageTask t = (DownloadMessageTask)((CcRunnable)task).getTask();
					t.setCompleted(true);
					executor.submit(t);
				} finally {
					lock.unlock();
				}
			}
		}
	}

	/**Class used by the lock manager to check if a task is allowed to run. A pending task is blocked while any of its dependencies conflicts with it. */
	static class DependencyChecker implements CnCReentrantLock.LockCheck<DownloadKey> {
		
		private List<DownloadKey> dependencies;

		public DependencyChecker (List<DownloadKey> dependencies) {
			this.dependencies = dependencies;
		}

		/**
		 * Tasks that are not pending are always ready. A pending task waits on the first
		 * dependency it conflicts with; an empty dependency list lets it run.
		 */
		@Override
		public boolean isReady(DownloadKey task) {
			if (task.isPending()) {
				for (DownloadKey other : this.dependencies) {
					if (task.conflictsWith(other)) {
						Logger.warn(  "Dependancy : " + other + " not yet complete for " + task);
						return false;
					}
				}
				Logger.warn( "Dependancies for " + task + "completed ");
			}
			return true;
		}
	}


	private TlsSocketFactory keyStore = null;
	
	/**Transient variables related to the currently active download session. */
	protected static final class DownloadContext {

		final ReentrantLock lock = new ReentrantLock();
		final Condition lockCondition = lock.newCondition();

		int retryCount = 0;
		
		double allowedCell = 0;
		double allowedStorage = 0;
		double currentStorage = 0;
		double storageLimit = 0;
		double currentCell = 0;
		double cellLimit = 0;
		
		AtomicBoolean cancelled = new AtomicBoolean(false);
		
		Context context;
		boolean paused = false;
		long lastUpdate;
		int priority = 0;
		String tag;
		EngineAssetManager asset;
        DownloadSession config;
		IPrepareURLObserver urlObserver;
		SessionListener dataSource;
		
    	long bytesDownloaded = 0;

    	
		ThroughputMeter throughputShort = new ThroughputMeter();
		ThroughputMeter throughputLong = new ThroughputMeter();
		ThroughputMeter throughputWindow = new ThroughputMeter(15000L);
    	
	}
	
	static class DownloadThread extends Thread
	{
		private boolean finished = false;
		private SSLSocketFactory socketFactory = null;
		volatile boolean cancelled = false;
		private boolean paused = false;
		private boolean awaitDisabled;
		
		private DownloadEngine manager;
		/** parameters for this instance of connection */
		private final DownloadContext params;
		private final SessionListener listener;
		private final ByteCounter byteCounter;
		private Bundle requestHeaders;
		private EngSettings downloadData;
		/** asset this thread is working on */
		private DownloadableAsset asset;
		
		/*
		 * This method generates and executes the HTTP request
		 */
		private int downloadFragment3(SegmentRecord rec, IEngVSegmentedFile fileInfo, int index, AtomicBoolean cancelled) throws Exception {
			// Returns 0 when the segment is complete or a 416 was resolved; otherwise returns the
			// result of downloadFile2 or one of the error codes below.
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
				// Opening in append mode creates the file if it is missing and keeps any bytes
				// already there. lock() blocks while another process holds a lock on the file, so
				// this waits for such a writer to finish before the size is read.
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
				applyHeaders(ucon, rec.getExtras());

				long existingFileSize = CommonUtil.FileSizeUtil.getFileSize(outFile);
				if (Logger.isLoggable(2)) {
					Logger.verbose("c[ "+ params.tag + "] [parent: " + rec.getParentId() + ", id: " + rec.getId() + "] current length of file: " + existingFileSize);
				}

				// If a previous connection left data in the file we will attempt a Range request to continue the download
				// Else we will just request the file and deal with the results

				long currentBytePosition = 0;

				if (existingFileSize > 0) {
					// there was some progress saved in the file
					if ((double) existingFileSize == rec.getExpectedSize()) {
						// Unless awaitDisabled is set and the record is already marked downloaded,
						// a file whose length equals the expected size counts as finished.
						// Otherwise a range is requested from its current end.
						if (!awaitDisabled || !rec.isDownloaded()) {
							// file is fully downloaded no need to proceed
							Logger.error("c[ " + params.tag + "] File [parent: " + rec.getParentId() + ", id: " + rec.getId() + "] already full downloaded: " + outFile.getName());
							rec.setDurationSecondsValue(existingFileSize);
							return 0;
						}

						rec.setDurationSecondsValue(existingFileSize);

						// Resumes from the saved length; e.g. 1000 bytes on disk gives
						// "bytes=1000-".
						String h = "bytes=" + outFile.length() + "-";
						if (Logger.isLoggable(3)) {
							Logger.debug("c[ " + params.tag + "] previous fastplay [parent: " + rec.getParentId() + ", id: " + rec.getId() + "] requesting range: " + h);
						}
						setRequestHeader(ucon, "Range", h);
					} else if (rec.isEncrypted()) {
						// A partial encrypted file cannot be resumed by range, so it is deleted
						// and its sizes are reset to -1 (unknown).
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
					// With nothing on disk, a playable record is requested from byte 0 up to its
					// expected size, unless awaitDisabled is set.
					if (!awaitDisabled && rec.isPlayable()) {
						// request only the expected length
						String h = "bytes=0-" + (long)rec.getExpectedSize();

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

				// A cancel before connecting returns 519 without sending the request.
				if (cancelled.get()) {
					return 519;
				}

				// call the server
				int response = HttpURLConnection.HTTP_FORBIDDEN;

				// The code starts at 403, so an SSLProtocolException during connect is handled as
				// a client error and goes to the checkUnauthorized mapping below, not to the
				// server-error return.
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
				// The HTTP status code is stored on the record through setAttemptCount.
				rec.setAttemptCount(response);

				// 5xx responses return 6. Responses outside 2xx return 513 for a 416, or the
				// checkUnauthorized mapping, or else 6.
				if (response >= HttpURLConnection.HTTP_INTERNAL_ERROR) {
					Logger.error("c[ " + params.tag + "] [parent: " + rec.getParentId() + ", id: " + rec.getId() + "] HTTP Server error: " + Integer.toString(response));
					return 6;
				} else if (response < HttpURLConnection.HTTP_OK || response >= HttpURLConnection.HTTP_MULT_CHOICE) {
					Logger.error("c[ " + params.tag + "] [parent: " + rec.getParentId() + ", id: " + rec.getId() + "] HTTP other error: " + Integer.toString(response));
					if (response == 416) {
						if (outFile.exists()) {
							boolean fixedIssue = false;
							long expected = (long) rec.getExpectedSize();
							long content = (long) rec.getContentLength();
							long reported = contentLength(ucon,false);
							if (Logger.isLoggable(3)) {
								Logger.debug("c[ " + params.tag + "] [parent: " + rec.getParentId() + ", id: " + rec.getId() + "] On error 416  current length of file: " + CommonUtil.FileSizeUtil.getFileSize(outFile) + " file report: "  + outFile.length());
							}
							
							Logger.error("[parent: " + rec.getParentId() + ", id: " + rec.getId() + "] On error 416 reported[" + reported + "] expected["+expected+"] content["+content+"]");
							// A 416 without a length makes one HEAD request with the same headers.
							// A failed HEAD keeps the length reported so far.
							if (reported == 0) {
								Logger.error("[parent: " + rec.getParentId() + ", id: " + rec.getId() + "] On error 416 no length reported from server trying head");
								HttpURLConnection urlConnection = null;
								try {
									urlConnection = openConnection(new URL(request));
									urlConnection.setRequestMethod("HEAD");

									// Add any defined headers
									applyHeaders(urlConnection, requestHeaders);
									applyHeaders(urlConnection, asset.getExtras());
									applyHeaders(urlConnection, rec.getExtras());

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

							// The 416 counts as fixed only when the server length equals the file
							// length and no expected size was set. Then that length becomes
							// progress, duration value and size, and 0 is returned.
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
								// An unresolved 416 discards the file and sizes so the next
								// attempt starts from byte 0; it returns 513.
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

					// A content type rejected by validateContentType returns 9 before any body is
					// read.
					if (!validateContentType(rec,asset,ct)) {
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
					double expected = (double)rec.getExpectedSize();
					
					if (expected > -1) {
						// there is a valid expected size set on the record.
						if (existingFileSize > 0) {
							// something was downloaded before.
							if (response == HttpURLConnection.HTTP_PARTIAL) {
								// Range request, so we know we're continuing.
								double report = (double)contentLength(ucon,true) + (double)existingFileSize;
								// For a 206, the remaining length plus the saved bytes must match
								// the total; e.g. 1000 saved plus 4000 sent gives 5000. On a
								// mismatch the length is marked unknown (-1).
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
								// A non-206 answer carries the whole body, so the partial file is
								// removed and the body is not appended after stale bytes. If
								// deletion fails, the old bytes are left out of the byte count.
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
							// With nothing saved yet, duration value and size are reset; the
							// reported length decides the size below.
							rec.setDurationSecondsValue(0);
							rec.setSize(-1);
							currentBytePosition = existingFileSize;
						}
						
						// A zero reported length leaves size and progress unknown. With
						// awaitDisabled, a length that differs from the expected one restarts the
						// segment.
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
							// When the settings are not reportable, a size change blocks the
							// segment with 10. Otherwise the reported length becomes the new
							// progress value.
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
					if (CommonUtil.DoubleUtil.lessThan(rec.getContentLength(),0) || CommonUtil.DoubleUtil.approxEquals(rec.getContentLength(), 0)) {
						setSize = true;
						
						// An unknown content length is filled from the response. A playable
						// record, without awaitDisabled, is capped at its expected size; e.g.
						// reported 8000 and expected 5000 gives 5000.
						if (!awaitDisabled && rec.isPlayable()) {  
							if (CommonUtil.DoubleUtil.lessThan(contentRequestedLength, rec.getExpectedSize())) {
								rec.setSize(contentRequestedLength);
							} else {
								rec.setSize(rec.getExpectedSize());
							}
						} else {
							rec.setSize(contentRequestedLength);
						}
						if (Logger.isLoggable(4)) 
							Logger.info("[parent: " + rec.getParentId() + ", id: " + rec.getId() + "] Setting content length: contentLength = " + rec.getContentLength());
					}

					if (setSize) {
						// The manager is notified only when a size value on the record was set
						// from this response.
						manager.queueSegmentMessage((IEngVSegmentedFile)asset, rec, this);
					}

					inputStream = ucon.getInputStream();
				}

				// Save the file
				double contentLength = rec.getExpectedSize();
				retVal = downloadFile2(inputStream, rec, outFile, contentLength, index, true, cancelled);
				if (Logger.isLoggable(4))
					Logger.info("c[ " + params.tag + "] [parent: " + rec.getParentId() + ", id: " + rec.getId() + "] DownloadFragment: finished url -> " + request + ", Expected size -> " + rec.getExpectedSize() + ", Size -> " + outFile.length());
				// Counts only bytes added by this call; e.g. resuming from 1000 to a 5000-byte
				// file adds 4000.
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
					// closeStream runs when no body stream was taken, as on error responses and
					// early returns. The connection is always disconnected.
					closeStream(ucon);
				}
				if (ucon != null) {
					ucon.disconnect();
				}
			}
			return retVal;
		}
	}
	
    private DownloadContext config;
    
    private Condition condition;
    
    private CnCReentrantLock lock;
    
    CnCReentrantLock.LockHandle lockHandle;
    
    private EngServerSettings connectivityChecker;
    
    TaskListener callbackHandler;

    public static Integer MAX_REPETITIVE_NETWORK_ERRORS = 3;
    
    private boolean paused = false;

    private long timestamp = 0L;
}
