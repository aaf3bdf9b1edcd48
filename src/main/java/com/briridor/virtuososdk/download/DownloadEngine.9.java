package com.briridor.virtuososdk.download;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.HandlerThread;
import app.clock.Logger;
import app.download.model.DownloadableAsset;
import app.download.model.SegmentRecord;
import app.download.storage.MediaStorage;
import app.net.tls.TlsSocketFactory;
import app.storage.EventStore;
import com.briridor.virtuososdk.client.IPrepareURLObserver;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.diagnostics.MemoryStats;
import com.briridor.virtuososdk.internal.interfaces.EngineAssetManager;
import com.briridor.virtuososdk.internal.interfaces.IEngVFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.SettingsRegistry;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCReentrantLock;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCThreadPoolExecutor;
import com.briridor.virtuososdk.internal.interfaces.concurrent.OrderedBlockingDeque;
import com.briridor.virtuososdk.internal.interfaces.concurrent.PriorityTask;
import com.briridor.virtuososdk.internal.interfaces.download.DownloadController;
import com.briridor.virtuososdk.internal.interfaces.download.SessionListener;
import com.briridor.virtuososdk.utility.CommonUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The engine is also the rejection handler for its executors, so tasks that cannot be queued come
 * back to it.
 */
public final class DownloadEngine implements DownloadController, EngineCallback, RejectedExecutionHandler
{
	/**
	 * Names for the reasons a download can be blocked
	 */
   public static final class DownloadBlockReason {

	   /**
	    * Any code outside 0 to 9 maps to "INVALID_BLOCK".
	    */
	   static String blockReasonName(int reason)
	   {
		   switch(reason)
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

	/**
	 * Tracks and controls attempts and kills
	 */
	public static class DownloadFlags
	{
		private volatile boolean active = false;
		int attempts = 0;
		int retries = 0;
		
		synchronized void reset()
		{
			active = false;
	        this.attempts = 0;
	        this.retries = 0;
		}
		
		public synchronized boolean isStopped()
  		{
			return active;				  	 	
  		}
		
		public synchronized void setActive(boolean active) {
			this.active = active;
		}
	}
	
	/**
	 * Helper object that stores parameters for downloading
	 *
	 */
	protected static final class DownloadState
	{
		/** the url string */
		String url;
		EngineAssetManager storage;
		/** the observer that returns prepared URLs */
		IPrepareURLObserver urlObserver;
		/** the application context */
		Context context;
		/** the session listener delegate */
		SessionListener listener;
		boolean cancelled = false;
		int retries = 0;
		/** allowance for using storage quota */
		double allowedStorage = 0;
		/** allowance for using cellular quota */
		double minSpeed = 0;
		/** current storage usage */
		double averageRate = 0;
		double lastSpeed = 0;
		/** current cellular usage */
		double averageSpeed = 0;
		double estimate = 0.0;
		int retries2 = 0;
		long lastUpdate=0;
		long startTime;
		AtomicBoolean aborted = new AtomicBoolean(false);
		 final ReentrantLock lock = new ReentrantLock();
		 final Condition condition = lock.newCondition();
		 DownloadSession config;
		 Sampler downloadRate = new Sampler();
		 Sampler mediumMeter = new Sampler();
		 Sampler longRate = new Sampler(15*1000L);
	}
	
	/**
	 * Thread used for downloading segments or downloading assets
	 *
	 */
	static class DownloadThread extends Thread
	{
		private AtomicBoolean aborted = new AtomicBoolean(false);
		private final DownloadState params;
		private Integer killCode = null;
		private DownloadEngine manager;
		private AtomicInteger counter = new AtomicInteger();
		private SettingsRegistry fileStore;
		private final DownloadFlags flags;
		private DownloadableAsset asset;
		private boolean finished = false;
		private boolean awaitDisabled;
		private MemoryStats assetFile;
		
		  @SuppressLint("NewApi")
			private int downloadFile2(InputStream is, Object item, File file, double totalBytes, int cell_connection, boolean is_fragment, AtomicBoolean markAbort) throws Exception {

				boolean isSegment = is_fragment;
				boolean isFile = !is_fragment;
				SegmentRecord seg = isSegment ? (SegmentRecord)item : null;
				IEngVFile file_to_download = isSegment ? null : (IEngVFile)asset;
				FileOutputStream ostream = null;

				try {
					// Opened in append mode so an interrupted download continues after the bytes
					// already on disk, and file.length() below serves as the resume offset.
					ostream = new FileOutputStream(file, true);
				} catch (FileNotFoundException e) {
					Logger.warn("wait and retry - file not found: " + file.getName());
					try {
						Thread.sleep(100);
						if (aborted.get() || markAbort.get())
							return 519;
						ostream = new FileOutputStream(file, true);
					} catch (InterruptedException e1) {
						Logger.error("file not found: " + file.getName() + " " + e1.getMessage());
						return 8;
					}

				}

				BufferedInputStream istream = new BufferedInputStream(is, DownloadProfile.getDefault().getInputBufferSize());
				// An encrypted segment whose path ends in ".key" is buffered whole in memory
				// (totalBytes long), then encrypted and written in one call once complete.
				boolean isKeyFile = isSegment && seg.isKeyEncrypted() && file.getPath().endsWith(".key") ;
				byte[] bkeybuffer = new byte[0];
				int currentKeyPosition = -1;
				if (isKeyFile) {
					bkeybuffer = new byte[(int)totalBytes];
					currentKeyPosition = 0;
				}

				/*
				 * Resume from a specified point based on 'file.length()'.
				 */
				long resumeFrom = file.length();
				// Because the key is written as one encrypted block, a partly written key cannot
				// be continued, so its count always restarts at zero.
				if (isKeyFile && resumeFrom > 0) {
					Logger.warn("encryption key file starting with non-zero bytes file");
					resumeFrom = 0;
				}
				long intervalBytesMinimum;
				long minUpdateInterval;
				if(isSegment)
				{
					ISegmentedAsset frag = (IEngVSegmentedFile)asset;
					if(frag.getMinBitrate() == 8 && frag.getVariantCount() < params.config.defaultWorkers)
					{
						minUpdateInterval = (long)(totalBytes * .01);
						intervalBytesMinimum = params.config.minUpdatePercent;
					}
					else
					{
						minUpdateInterval = (long)(frag.getScore() * .005);
						intervalBytesMinimum = params.config.minUpdatePercent;
					}
				}
				else
				{
					minUpdateInterval = (long)(totalBytes * .01);
					intervalBytesMinimum = params.config.minUpdatePercent;
				}
				// Bytes between progress updates. For a 10,000,000-byte file, minUpdateInterval is
				// 100,000; with minUpdatePercent 5 that gives 500,000.
				long intervalBytes = minUpdateInterval * intervalBytesMinimum;
				// Cellular usage is recorded in batches of this size: 1% of a file, but always 128
				// KiB for segments, and never more than 128 KiB on connection type 0.
				int reservedAmount = (int)(0.01 * totalBytes);
				if(isSegment)
					reservedAmount = 131072;
				// How often the stop flags are polled. Files under 192 KiB check every half their
				// size, so a 100,000-byte file checks every 50,000 bytes.
				int quickDrop = totalBytes < 196608.0 ? (int)(totalBytes * .5) : 196608;  
				// connection type 0 is metered against the cellular quota
				if(cell_connection == 0 && reservedAmount > 131072)
					reservedAmount = 131072;
				if(isFile)
					file_to_download.setDurationSeconds(resumeFrom);
				else
					seg.setDurationSecondsValue(resumeFrom);
				long maxRate = -1;
				int cell_total_bytes_read = 0;
				int total_bytes_written = 0;
				int bytesSinceStopCheck = 0;
				boolean awaitResult = false;
				try {
				outer_loop:
				while(true) {
					try {
					// After one wait for storage release, markAbort no longer ends the loop.
					// Breaking here still runs the final size update below.
					if (markAbort.get() && awaitResult == false) {
						break;
					}

					// A hard abort skips the final size update and returns killCode directly.
					if (aborted.get()) {
						flags.reset();
						return killCode;
					}

					int DEFAULT_BUFFER_SIZE = isKeyFile ? 4096 : DownloadProfile.getDefault().getInputBufferSize();
					double remaining = totalBytes - resumeFrom;
					// Each read is capped at both the buffer size and the bytes left. With an 8192
					// buffer and 3000 left, 3000 is requested. If nothing is left, or the size is
					// exceeded, a full buffer is requested.
					int nextExpected = (int)Math.min((double)DEFAULT_BUFFER_SIZE, Math.max(0.0, remaining));
					nextExpected = nextExpected > 0 ? nextExpected : DEFAULT_BUFFER_SIZE;
					// If the full cellular reservation fails, whatever quota is still available is
					// used instead. Key files need their full buffer, so they never take a partial
					// reservation.
					if(cell_connection == 0 && !manager.reserveBandwidth(nextExpected) ) {
						
						int allowed = (int)manager.availableCellQuota();
						if(allowed <= 0 || isKeyFile || !manager.reserveBandwidth(allowed))
						{
							allowed = 0;
						}
						else
						{
							if(allowed < nextExpected)
								nextExpected = allowed;
						}
						if(allowed <= 0)
						{
							if(Logger.isLoggable(4))
							{
								String alert = String.format(Locale.US, "Aborting blocked cell  Allowed Cell: %1$,.2f Current Usage: %2$,.2f", params.minSpeed, params.averageSpeed);
								Logger.debug("c[ " + params.url + "] " + alert + " next expected:" + nextExpected);
							}
							// blocked by the cellular quota
							return 1;						
						}
					}

					// The failed reservation is cleared first, then the read is shrunk to the
					// remaining allowance. Only when no allowance is left does the method give up
					// with 5.
					if(manager.reserveStorage(nextExpected) == false) {
						// failed to reserve storage to write the next buffer
						// if the file being downloaded is an encryption key, we accept the risk
						if(isKeyFile == false)
						{
							manager.clearReservedStorage(nextExpected);
							// Only segments wait for storage release, and only once per call.
							if(is_fragment && !awaitResult && manager.awaitStorageRelease()) {
								if(Logger.isLoggable(3))
								{
									Logger.info("segment download thread await on reserve complete");
								}
								// don't ever wait on it again
								awaitResult = true;
							}
							// we can lower the size we want to write based on what allowance we have left
							int allowed = (int)manager.availableStorage();
							if(allowed > 0)
							{
								if(allowed > nextExpected)
									allowed = nextExpected;
								if(manager.reserveStorage(allowed) == false)
								{
									manager.clearReservedStorage(allowed);
								}
							}
							if(Logger.isLoggable(3))
							{
								Logger.info("Storage reported not okay - {\"storage_data\":{\"allowed_storage\" : " + 
										String.format(Locale.US, "%1$,.2f", params.allowedStorage) + ", \"allowed_cell\" : " +
										String.format(Locale.US, "%1$,.2f", params.minSpeed) + ", \"current_storage\" : " +
										String.format(Locale.US, "%1$,.2f", params.averageRate) + ", \"current_cell\" : " + 
										String.format(Locale.US, "%1$,.2f", params.averageSpeed) + "}," + 
										" \"storage_increase_calc_data\" : { \"buffer_size\" : " + DEFAULT_BUFFER_SIZE + 
										", \"expected_size\" : " +
										String.format(Locale.US, "%1$,.2f", totalBytes) +
										", \"total_bytes\" : " + resumeFrom +
										", \"next_expected_storage\" : " + nextExpected + " } }");
							}
							if(allowed <= 0)
							{
								// not enough storage, close istream		
								manager.reduceBudget(nextExpected);
								if(isFile)
								{
									file_to_download.setDurationSeconds(resumeFrom);
								}
								else
								{
									seg.setDurationSecondsValue(resumeFrom);
								}
								// storage budget exceeded
								return 5;
							}
							// The budget for the unused part of nextExpected is given back before
							// the read is shrunk.
							if(allowed < nextExpected)
								manager.reduceBudget(nextExpected - allowed);
							nextExpected = allowed;
						} 
						else
						{
							// key file so we ignore but log
							if(Logger.isLoggable(3))
							{
								Logger.info("Storage reported not okay on encryption key segment - continuing");
							}
						}

					}
					// Key files keep a fixed 4096-byte read so quota trimming never splits the
					// key.
					if(!isKeyFile)
						DEFAULT_BUFFER_SIZE = nextExpected;
					// A zero-length buffer would make read() return 0, which the loop treats as a
					// corrupt stream.
					if (DEFAULT_BUFFER_SIZE == 0) {

						DEFAULT_BUFFER_SIZE = DownloadProfile.getDefault().getInputBufferSize();
						manager.reserveStorage(DEFAULT_BUFFER_SIZE);
						manager.reserveBandwidth(DEFAULT_BUFFER_SIZE);
					}

					// stop when the rate falls below 66% of the best rate seen so far
					long currentRate = (long)params.downloadRate.getRate();
					// maxRate starts at -1, so no drop is detected until a rate has been sampled.
					// With a best rate of 1,000,000 a current rate below 660,000 ends the download
					// with 516.
					long compare = (long)(maxRate * .66);
					if(maxRate > 0 && compare > currentRate)
					{
						if(Logger.isLoggable(2))
						{
							Logger.verbose("throughput dropped max = " + maxRate + " check = " + compare + " current = " + currentRate);
						}
						manager.clearReservedStorage(DEFAULT_BUFFER_SIZE);
						return 516;				
					}
					byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
					int bytesRead = istream.read(buffer);

					if(bytesRead > 0) {
						total_bytes_written += bytesRead;
						bytesSinceStopCheck += bytesRead;
						cell_total_bytes_read += bytesRead;
						resumeFrom += bytesRead;
						if(isKeyFile)
						{
							if(currentKeyPosition >= 0)
							{
								byte[] bar;
								// bytesLeft is the key fill position after this read. If the
								// server sends more than expected, the buffer is grown to hold the
								// extra bytes.
								int bytesLeft = currentKeyPosition + bytesRead;
								int total = (int)totalBytes;
								if(bytesLeft > total) {
									// we got more than we expected from the server probably an error
									Logger.warn("encryption key bytes > expected size");
									bar = new byte[bytesLeft];
									System.arraycopy(bkeybuffer, 0, bar, 0, currentKeyPosition);
								}
								else {
									bar = bkeybuffer;
								}
								System.arraycopy(buffer, 0, bar, currentKeyPosition, bytesRead);
								if(bytesLeft >= total)
								{
									ostream.write(KeyCipher.encrypt(KeyCipher.loadCredentials(fileStore), bar));
									// A position of -1 marks the key as written, and any later
									// bytes are ignored.
									bytesLeft = -1;
								}
								currentKeyPosition = bytesLeft;
								bkeybuffer = bar;
							}
						}
						else
						{
							ostream.write(buffer, 0, bytesRead);								
						}


						// 1) amount allocated for this was set to the buffer size
						// 2) rejecting it means we return it to the shared pool.
						// 3) if we succeeded in writing the buffer reduce the budget down to the actual bytes that we wrote to file
						int remains = DEFAULT_BUFFER_SIZE - bytesRead;
						if(cell_connection == 0)
						{
							manager.addBytesWritten(bytesRead);	
							manager.reduceBudget(remains);
						}
						manager.safeIncrementStorage(bytesRead);
						if(bytesRead != DEFAULT_BUFFER_SIZE) 
						{
							manager.clearReservedStorage(remains);
						}

						params.longRate.addBytes(bytesRead);					
						params.downloadRate.addBytes(bytesRead);
						params.mediumMeter.addBytes(bytesRead);
						long current = (long)params.downloadRate.getRate();
						// Casting an infinite or saturated rate to long gives Long.MAX_VALUE. Such
						// readings are skipped so they cannot pin maxRate and disable the drop
						// check.
						if(current < Long.MAX_VALUE)
						{
							if(maxRate < current)
							{
								maxRate = current;
							}
						}
						// The remainder below reservedAmount is reported in the finally block.
						if(cell_total_bytes_read >= reservedAmount)
						{
							if(cell_connection == 0) {
								recordCellUsage(cell_total_bytes_read, false);
							}
							cell_total_bytes_read = 0;
						}
						
						if(total_bytes_written >= intervalBytes) {								
							if(isFile) {
								// A finished file only records its size here, without a progress
								// notification.
								if (resumeFrom >= (long)totalBytes) {
									file_to_download.setDurationSeconds(resumeFrom);
								}
								else 
								{
									setProgressAndNotify(resumeFrom);
								}
							}
							else {
								seg.setDurationSecondsValue(resumeFrom);
								// handle callback only if not aborted
								if(!aborted.get())
									notifyFragment((IEngVSegmentedFile)asset, seg);
							}
							total_bytes_written = 0;
						} 
						else 
						{
							if(params.config.minUpdateInterval < Long.MAX_VALUE)
							{
								if(isProgressDue())
								{
									if(isFile)
									{
										setProgressAndNotify(resumeFrom);
									}
									else
									{
										seg.setDurationSecondsValue(resumeFrom);
										// handle callback only if not aborted
										if(!aborted.get())
											notifyFragment((IEngVSegmentedFile)asset, seg);
									}
								}						
							}
						}
						if(bytesSinceStopCheck >= quickDrop)
						{
							if(flags.isStopped()) {
								int attempts = flags.attempts;
								int reason = flags.retries;

								if(Logger.isLoggable(4)) {
									Logger.debug("downloadItem(): Download being stopped: " +
											attempts + " reason: " + reason);
								}
								
								// Only whole-file downloads reset the flags here; segments leave
								// them set.
								if(is_fragment == false)
									flags.reset();
								return mapKillCode(attempts, reason);
							}
							bytesSinceStopCheck = 0;
						}

						// Segments yield for 1 ms between reads.
						boolean isDone = !is_fragment ? false : finished;
						if (is_fragment && !isDone) {
							try {
								Thread.sleep(1);
							} catch (InterruptedException e) {
								// do nothing
							}
						}
						// A segment can finish when its recorded bytes reach its size, before the
						// stream reports EOF.
						if(!awaitDisabled && is_fragment)
						{
							double progress = seg.getBytesDownloaded();
							double size = seg.getSize();
							if(progress >= size)
								break outer_loop;
						}
					}
					else {
						// nothing was written, release whatever we had in reserve
						manager.clearReservedStorage(DEFAULT_BUFFER_SIZE);	
						manager.reduceBudget(DEFAULT_BUFFER_SIZE);
						// read() returning -1 is a normal end. Returning 0 on a non-empty buffer
						// is treated as corruption and ends with 8.
						if(bytesRead < 0) {
							if (Logger.isLoggable(4))
								Logger.debug("c[ " + params.url + "] reached EOF");
							break;							
						}
						Logger.error("File corrupt: End of stream not found");
						return 8;
					}
					}
					catch(IOException e)
					{
						// a failed read or write may be caused by the device running out of space
						boolean outOfSpace = false;
						// An IOException with less than 8192 bytes free is reported as the storage
						// code 5. Any other IOException is rethrown.
						try {
							MediaStorage storage = MediaStorage.INSTANCE;
							storage.refresh();
							if(storage.isAvailable())
								outOfSpace = storage.getAvailableBytes() < 8192.0;
						} catch (Exception storageError) {
							// storage state unknown, the original error is rethrown below
						}
						if(outOfSpace)
							return 5;
						throw e;
					}

				}
				}
				finally
				{
					// Runs on every exit, including early returns, so no cellular bytes go
					// unreported.
					if(cell_total_bytes_read > 0 && cell_connection == 0)
						recordCellUsage(cell_total_bytes_read, false);
					try {
						if (Logger.isLoggable(2))
							Logger.verbose("c[ " + params.url + "] DownloadThread: closing istream");
						istream.close();
					} catch (SocketException e) {
						// Fail quietly, this is no considered an error
					} catch (IOException e) {
						Logger.error("c[ " + params.url + "] Caught IOException while closing istream: ", e);
					}
					try {
						if (Logger.isLoggable(2))
							Logger.verbose("c[ " + params.url + "] downloadFile(): closing ostream");
						ostream.close();
					} catch (IOException e) {
						Logger.error("c[ " + params.url + "] Caught IOException while closing ostream: ", e);
					}
				}
				// The final size is taken from the file on disk, not from the loop counters.
				long downloaded = file.length();
				if (isFile) {
					file_to_download.setDurationSeconds(downloaded);
					// If the duration is zero, then update the position and the download rate
					if (!markAbort.get() && file_to_download.getDurationSeconds() <= 0.0) {
						file_to_download.setPosition(downloaded);
						file_to_download.setDownloadRate(downloaded);
					}
					// If the file download is finished, remove the paused flag
					if (!markAbort.get() && CommonUtil.DoubleUtil.approxEquals(file_to_download.getBytesDownloaded(), file_to_download.getTotalBytes()))
						file_to_download.setPaused(false);
				} else {
					seg.setDurationSecondsValue(downloaded);
					if(isKeyFile || !markAbort.get() && seg.getDurationSeconds() <= 0.0 || !awaitDisabled) {
						seg.setProgress(downloaded);
						seg.setSize(downloaded);
					}
				}
				
				// Returns 519 when markAbort is set, even if the loop ended at EOF.
				return markAbort.get() ? 519 : 0;
			}
		
		
	}
	
	private boolean paused = false;

	private TlsSocketFactory keyStore = null;
	
	OrderedBlockingDeque<PriorityTask> queue;
	ExecutorService downloadExecutor;
	
	CnCThreadPoolExecutor taskScheduler;
	
	List<ProgressTracker> activeDownloads = new ArrayList<>();
	ByteCounter byteCounter = new ByteCounter();	
	private long lastUpdateTime = 0L;
	private EventStore settings2;
	private HandlerThread messageThread = new HandlerThread("DownloaderMessages");
	private CnCReentrantLock lock;
	private Condition condition;
}
