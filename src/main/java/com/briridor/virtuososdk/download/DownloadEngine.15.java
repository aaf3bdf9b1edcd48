package com.briridor.virtuososdk.download;

import android.content.Context;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Message;
import app.clock.Logger;
import app.net.tls.TlsSocketFactory;
import app.storage.EventStore;
import com.briridor.virtuososdk.client.IPrepareURLObserver;
import com.briridor.virtuososdk.diagnostics.ConnectivityMonitor;
import com.briridor.virtuososdk.drm.DrmRefreshWorker;
import com.briridor.virtuososdk.download.DownloadSession;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCReentrantLock;
import com.briridor.virtuososdk.internal.interfaces.concurrent.OrderedBlockingDeque;
import com.briridor.virtuososdk.utility.CommonUtil;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public final class DownloadEngine
  implements com.briridor.virtuososdk.internal.interfaces.download.DownloadController, EngineCallback, RejectedExecutionHandler
{
  public static Integer ERROR_CODE = 3;
  com.briridor.virtuososdk.internal.interfaces.concurrent.TaskDispatcher dispatcher;
  ExecutorService executor;
  private Bundle extras = new Bundle();
  private final AtomicReference<DownloadThread> activeThread = new AtomicReference(null);
  private final AtomicReference<DownloadThread> pendingThread = new AtomicReference(null);
  private boolean paused = false;
  private TlsSocketFactory keyStore = null;
  private final Object messageLock = new Object();
  List<DownloadKey> activeDownloads = new ArrayList();
  DownloadFlags downloadFlags = new DownloadFlags();
  ByteCounter byteCounter = new ByteCounter();
  private HandlerThread messageThread = new HandlerThread("DownloaderMessages");
  private com.briridor.virtuososdk.internal.interfaces.SettingsRegistry settings;
  private EventStore settings2;
  private ConnectivityMonitor.NetworkStatus currentNetwork;
  OrderedBlockingDeque<com.briridor.virtuososdk.internal.interfaces.concurrent.QueuedTask> messageQueue;
  CnCReentrantLock queueLock;
  private CnCReentrantLock engineLock;
  private Condition engineCondition;

/**
 * Key of a queued download message: the id it belongs to and the message type.
 */
static class DownloadKey
{


  public final int id;
  public final int priority;

  DownloadKey(int id, int priority)
  {
    this.id = id;
    this.priority = priority;
  }

  DownloadKey(DownloadKey key)
  {
    this(key.id, key.priority);
  }


  /**
   * Only progress-check keys (type 9) can be turned into a reschedule key by asReplacement.
   */
  public boolean isReplaceable()
  {
    return this.priority == 9;
  }

  /**
   * Returns true when this key's type conflicts with the given key. Type 8 conflicts with 10, and
   * type 9 with 8, both only for the same id. Type 20 conflicts with 7, 8, 9, 10 and 30 of any id.
   * Type 30 conflicts with 7, 8, 9 and 10 of any id. Types -1, 0, 7 and 10 conflict with nothing.
   */
  public boolean conflictsWith(DownloadKey downloadMessage)
  {
    boolean isReplacing = false;
    switch (this.priority)
    {
      case -1:
      case 0:
      case 7:
      case 10:
        break;
      case 8:
        isReplacing = downloadMessage.priority == 10 && downloadMessage.id == this.id;
        break;
      case 9:
        isReplacing = downloadMessage.priority == 8 && downloadMessage.id == this.id;
        break;
      case 20:
        if (
                downloadMessage.priority == 8
                        ||
                        downloadMessage.priority == 9
                        ||
                        downloadMessage.priority == 10
                        ||
                        downloadMessage.priority == 7
                        ||
                        downloadMessage.priority == 30
                )
        {
          isReplacing = true;
        }
        break;
      case 30:
        isReplacing = downloadMessage.priority == 8
                || downloadMessage.priority == 9
                || downloadMessage.priority == 10
                || downloadMessage.priority == 7;
        break;
      default:
        // Any type outside the listed ones throws, so a new message type must be added to this
        // switch.
        throw new IllegalArgumentException("Not  A DownloadMessage Type");
    }
    return isReplacing;
  }


  /**
   * Only -1, 0, 7 and 10 count as not pending. Every other value returns true, including unknown
   * ones.
   */
  public boolean isPending()
  {
    switch (this.priority)
    {
      case -1:
      case 0:
      case 7:
      case 10:
        return false;
    }
    return true;
  }

  /**
   * Turns a progress-check key (9) into a reschedule key (8) for the same id. Any other type
   * throws.
   */
  public DownloadKey asReplacement()
  {
    if (this.priority != 9)
      throw new IllegalArgumentException("Not a valid replacable identifier: " + this.priority);
    return new DownloadKey(this.id, 8);
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o)
      return true;
    if (o == null)
      return false;
    if ((o instanceof DownloadKey))
    {
      return ((this.id == ((DownloadKey) o).id) && this.priority == ((DownloadKey) o).priority);
    }
    return false;
  }

  @Override public int hashCode() {
    int result = 17;
    result = 31 * result + id;
    result = 31 * result + this.priority;
    result = 31 * result + super.hashCode();
    return result;
  }

  @Override
  public String toString()
  {
    return "_id : " + this.id + ", Priority : " +priority;
  }



}



/**
 * Accumulates bytes and elapsed time between addBytes calls to give an average rate. With the
 * default window of Long.MAX_VALUE, addBytes never resets the totals.
 */
static class ThroughputMeter implements com.briridor.virtuososdk.internal.interfaces.download.ProgressSource
{
  private double bytes = 0;
  private long elapsedMillis = 0;
  private long lastTime = 0;
  private long windowMillis = Long.MAX_VALUE;
  ThroughputMeter()
  {
  }
  ThroughputMeter(long windowMillis)
  {
    this.windowMillis = windowMillis;
  }
  /**
   * Rate in units of 128 KiB (131072 bytes) per whole elapsed second, with elapsed time truncated
   * to seconds first. Example: 1,310,720 bytes over 5,400 ms gives 10 / 5 = 2.0. Returns 0 while
   * no time has been counted.
   */
  @Override
  public double getRate()
  {
    long seconds = elapsedMillis / 1000;
    return elapsedMillis > 0 ? ((bytes / (128.0 * 1024)) / seconds) : 0;
  }
  
  /**
   * lastTime is kept, so the next addBytes still measures from the previous call or from
   * markStart.
   */
  public void reset()
  {
    elapsedMillis = 0;
    bytes = 0;
  }
  
  /**
   * Once the accumulated time reaches the window, this call clears the totals and drops its own
   * bytes. Counting then restarts from this call's time.
   */
  public synchronized void addBytes(long bytesAdded)
  {
    long now = new Date().getTime();
    if (elapsedMillis >= windowMillis)
    {
      elapsedMillis = 0;
      bytes = 0;
    }
    else
    {
      elapsedMillis += (now - lastTime);
      bytes += bytesAdded;
    }
    lastTime = now;
  }
  
  /**
   * lastTime starts at 0, so this sets the point from which the first addBytes interval is
   * measured.
   */
  public void markStart()
  {
    lastTime = new Date().getTime();
  }
}

/**
 * Names for block reason codes 0 to 9, for logging. Any other code gives INVALID_BLOCK.
 */
public static final class DownloadBlockReason
{
  static String blockReasonName(int what)
  {
    switch(what)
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
 * One queued download message. Its key is (download id, message type), which is what the conflict
 * rules in DownloadKey compare. run() dispatches on the type.
 */
static class DownloadMessageTask extends com.briridor.virtuososdk.internal.interfaces.concurrent.PriorityTask<DownloadKey,DownloadMessageTask>
  implements com.briridor.virtuososdk.internal.interfaces.concurrent.ExecutorHooks.Attachable
{
  private com.briridor.virtuososdk.internal.interfaces.concurrent.ExecutorHooks callback;
  TaskResult result;
  private boolean completed = false;
  private final com.briridor.virtuososdk.internal.interfaces.concurrent.Named.IntPair descriptor;
  private final String name;
  final int what;
  final SegmentWork message;
  private final DownloadContext state;

  /**
   * m.obj must be a SegmentWork, or the cast throws ClassCastException. Example name for pair (12,
   * 3) and type 9: "update_12_3_9_" followed by the type name.
   */
  public DownloadMessageTask(Message m, com.briridor.virtuososdk.internal.interfaces.concurrent.Named.IntPair pair,
  com.briridor.virtuososdk.internal.interfaces.concurrent.prioritized.TaskComparator comparator)
  {
    super(m.what, comparator, new DownloadKey(pair.first,m.what),((SegmentWork)m.obj).getInitialMessages());
    descriptor = pair;
    name = "update_"+pair.first+"_"+pair.second+"_"+m.what+"_"+DownloadEngine.messageTypeName(m.what);
    Logger.trace("Created  : DownloadMessage: "+getName() + "with _id " + String.valueOf(getKey()));
    this.what = m.what;
    this.message = (SegmentWork) m.obj;
    this.state = this.message.thread.params;
  }

  private void notifyListener(IEngVSegmentedFile file, boolean paused, boolean success)
  {
    Bundle data = new Bundle();
    data.putParcelable("virtuoso_file", file);
    data.putBoolean("download_success", success);
    state.dataSource.onPaused(this.message.downloader, data, paused);
  }

  /**
   * The reschedule flag is passed on as the listener's paused flag, and lastUpdate moves only for
   * an update that is not rescheduled. Always returns true.
   */
  private boolean doProgress(boolean reschedule)
  {
    message.segmentFile.isSegmentComplete(CommonUtil.getAppContext(), message.segmentData);

    if (!reschedule)
      message.thread.lastUpdate = System.currentTimeMillis();

    message.segmentFile.isSegmentComplete(CommonUtil.getAppContext(), message.segmentData);

    notifyListener(message.segmentFile, reschedule, true);
    return true;
  }

  /**
   * Completion and kill codes are handled under killCodesLock, so they don't interleave with other
   * holders of that lock. Exceptions are logged and not rethrown. The finally block always runs,
   * so onFinished is called even after a failure.
   */
  private boolean doAssetComplete()
  {

    Logger.trace("c[ " + state.tag + "] ++ doNewAssetComplete");
    {
      synchronized (message.thread.killCodesLock) {
        try
        {
          // Types 1, 4, 9 and 10 get completion handling. Any other type is only logged, but its
          // kill codes are still handled below.
          switch (message.segment.getType())
          {
            case 1:
            case 4:
            case 9:
            case 10:
              Logger.trace("c[ " + state.tag + "]  doNewAssetComplete handle completion");
              message.thread.handleFileCompletion(message.messageType, message.segment);

            break;
            default:
              Logger.error("c[ " + state.tag + "] doAssetComplete invalid contentType[" + message.segment.getType() + "] completion reason -> " + message.messageType);
              break;

          }
          Logger.trace("c[ " + state.tag + "]  doNewAssetComplete handle kill");
          message.thread.handleKillCodes(message.messageType,message.thread.manager);
        }
        catch (final Exception e)
        {
          Logger.error("c[ " + state.tag + "] Uncaught exception in Download Completion: ", e);
        }
        finally
        {
          // Clears whichever thread is active at this moment. The swap fails only if another
          // thread replaced the value between get and compareAndSet.
          this.message.downloader.activeThread.compareAndSet(this.message.downloader.activeThread.get(), null);
          if(message.segmentFile != null)message.segmentFile.release();
          Logger.trace("c[ " + state.tag + "]  doNewAssetComplete requesting next");
          this.message.thread.onFinished();
        }
      }
      Logger.trace("c[ " + state.tag + "] -- doNewAssetComplete");
    }
    return true;
  }

  /**
   * Returns the kill codes for this message. The checks run only for message type 0 on a thread
   * that has not finished. Content lengths are checked only once the fragment count passes.
   */
  private int doAssetSanityCheck()
    {
      final String apId = "doNewAssetSanityCheck";
      if (Logger.isLoggable(3)) {
        Logger.debug("++ " + apId);
      }

      // any message type other than 0 is returned unchanged
      int killCodes = message.messageType;
      if ((message.messageType == 0) ) {
        if (!message.thread.isFinished()) {
          SegmentSanityChecker checker = new SegmentSanityChecker(message.segment, state, message.thread);
          boolean sanityCheckPassed = checker.checkFragmentCount(state.retryCount);
          if (!sanityCheckPassed) {
            Logger.info("doAssetSanityCheck manifest incomplete");
          }
          else {
            sanityCheckPassed = checker.validateContentLengths(state.retryCount);
            if (!sanityCheckPassed) {
              Logger.info("doAssetSanityCheck invalid content length");
            }
          }


          if (sanityCheckPassed == false) {
            if (Logger.isLoggable(3)) {
              Logger.debug(" doAssetSanityCheck failed handling invalid content");
            }
            // try and fix the sanity failure if possible; its codes count only if the content is still invalid
            int recoveryCodes = checker.handleSanityFailure(message.thread.manager);
            // Assumed passed until a re-check after recovery fails.
            sanityCheckPassed = true;

            boolean contentRecovered = checker.checkFragmentCount(state.retryCount);
            if (!contentRecovered) {
              Logger.warn( "doAssetSanityCheck manifest incomplete after attempted recovery");
              sanityCheckPassed = false;
              killCodes = recoveryCodes;
            }
            else {
              contentRecovered = checker.validateContentLengths(state.retryCount);
              if (!contentRecovered) {
                Logger.warn( "doAssetSanityCheck invalid content length after attempted recovery");
                sanityCheckPassed = false;
                killCodes = recoveryCodes;
              }
            }
          }

          if ((sanityCheckPassed) && (Logger.isLoggable(3)))
            Logger.debug(" " + apId + " passed");
          // Also reached after a successful recovery. For type 4 content the duration is set to
          // the checker's completed size.
          if ((sanityCheckPassed) && (message.segment.getType() == 4)) {
            double completedSize = checker.getCompletedSize();
            IEngVSegmentedFile dsf = (IEngVSegmentedFile)message.segment;
            dsf.setDuration(completedSize);
          }



          // killCodes is 0 here when the checks passed, and also when recovery failed but returned
          // 0 codes. Errored segments are removed before the license check runs.
          if ((killCodes == 0) && (message.segment.getType() == 4)) {
            IEngVSegmentedFile f = (IEngVSegmentedFile)message.segment;
            if (f.getErroredSegmentCount() > 0) {
              if (Logger.isLoggable(3)) {
                Logger.debug(" " + apId + " has errored segments - removing them...");
              }
              int numRemoved = checker.deleteIncompleteSegments(message.thread.manager);
              Logger.warn("Removed incomplete Segments : " + numRemoved);
            }
            if (Logger.isLoggable(3)) {
              Logger.debug("fetching licenses if needed");
            }
            boolean isProtected = f.isReady();
            boolean supportedProtection = f.isLive();
            boolean hasLicenses = f.isDownloadable(state.context);

            // A license refresh is scheduled only when isReady() and isLive() are true and
            // isDownloadable() is false.
            if (isProtected && supportedProtection && !hasLicenses) {
            	DrmRefreshWorker.triggerRefresh(CommonUtil.getAppContext(), f.getKey());
            	Logger.debug("Scheduling fetch of missing licenses for asset in sanity check");
            } else {
            	if (Logger.isLoggable(3)) {
        		    	Logger.debug("Not fetching licenses protected: " + isProtected + ", supportedProtection:" + supportedProtection + ", hasLicenses:" + hasLicenses);
        	    }
            }
          }
        }
      }
      if (Logger.isLoggable(3)) {
        Logger.debug("-- " + apId + " passed");
      }
      return killCodes;
    }

  private boolean doRequeue()
  {
    message.thread.sendStarted();
    return true;
  }

  /**
   * Reports progress only on a new step of minUpdatePercent. Every other call is passed on as a
   * rescheduled update.
   */
  private boolean doProgressCheck()
  {

    // progress never exceeds the estimated size
    double estFileSize = message.segmentFile.getEstimatedSize();
    double currentProgress = message.segmentFile.getCurrentSize();
    double progressDiff = Math.min(currentProgress, estFileSize);

    // Percent of the estimated size, capped at 100. Example: 45 MB of 100 MB with minUpdatePercent
    // 5 gives 45, a multiple of 5. If the counter holds 40, the gap is 5 and the update is
    // reported. An estimated size of 0 gives NaN, which casts to 0, so nothing is reported.
    int p = (int)((progressDiff * 100) / estFileSize);

    // A minUpdatePercent of 100 or more turns reporting off.
    boolean p2w = (state.progressConfig.minUpdatePercent < 100) &&
            (p > 0) &&
            (p % state.progressConfig.minUpdatePercent == 0) ;

    boolean matched = false;
    if (p2w)
    {
      int report = message.thread.counter.get();
      if((p - report) >= state.progressConfig.minUpdatePercent)
      {
        // compareAndSet lets only one message claim each step. A message that loses the race is
        // treated as rescheduled.
        matched  =  message.thread.counter.compareAndSet(report, p);
      }
    }
    return doProgress(!matched);
  }


  /**
   * Notifies the listener only when the thread says progress is due, with paused and success both
   * false. Always returns true.
   */
  private boolean doReschedule()
  {
    message.segmentFile.isSegmentComplete(CommonUtil.getAppContext(), message.segmentData);

	  if (message.thread.isProgressDue())
	  {
      notifyListener(message.segmentFile, false, false);
    }
  	  return true;
    }

    @Override
  public String getName()
  {
    return name;
  }

  @Override
  public void attach(com.briridor.virtuososdk.internal.interfaces.concurrent.ExecutorHooks hooks)
  {
    callback = hooks;
  }



  public <T> TaskResult<T> getResult2()
  {
    return result;
  }

  public void setCompleted(boolean completed) {
    this.completed = completed;
  }

  public boolean isCompleted() {
    return completed;
  }

  /**
   * While paused, every type other than 20 and 30 is skipped with result -1. The hooks get exactly
   * one onAfterExecute per run on either path. callback is cleared afterwards, so a later run
   * needs a new attach.
   */
  @Override public void run()
  {
    try
    {
      if (callback != null)
      {
        callback.onBeforeExecute(this, Thread.currentThread());
      }
      Logger.trace("DownloadMessage: " + getName());

      // while flushing only completion (20) and sanity check (30) messages run
      if (state.paused && what != 30 && what != 20)
      {
        Logger.trace("DownloadMessage: " + getName() + " not running because of flush :" + state.paused + " and Message: " + messageTypeName(what));
        result = new TaskResult(getKey(), -1);
      }
      else
      {
        Logger.trace("DownloadMessage: " + getName() + " Starting "+ messageTypeName(what));

        switch (what)
        {
          case 20:
            result = new TaskResult(getKey(), doAssetComplete());
            break;

          case 30:
            result = new TaskResult(getKey(), doAssetSanityCheck());
            break;

          case 7:
            result = new TaskResult(getKey(), doRequeue());
            break;

          case 8:
            result = new TaskResult(getKey(), doReschedule());
            break;

          case 9:
            result = new TaskResult(getKey(), doProgressCheck());
            break;

          case 10:
            result = new TaskResult(getKey(), doProgress(false));
            break;

          default:
            result = new TaskResult(getKey(), -1);
            Logger.error("UNHANDLED DOWNLOAD MESSAGE " + message);
            break;
        }

        Logger.trace("DownloadMessage: " + getName() + " completed " + messageTypeName(what));
      }
    }
    catch (Throwable e)
    {
      Throwable error = e;
      // Throwable is caught, so Errors are included. When the hook returns true, the error counts
      // as handled and is not stored on the result.
      if (callback != null && callback.onAfterExecute(this, error))
      {
        error = null;
      }
      callback = null;
      if (result == null)
      {
        result = new TaskResult(getKey(), -1);
      }
      if (error != null)
      {
        result.error = error;
      }
      // Returning here skips the second onAfterExecute call below.
      return;
    }
    if (callback != null)
    {
      callback.onAfterExecute(this, null);
    }
    callback = null;
    if (result == null)
    {
      result = new TaskResult(getKey(), -1);
    }
  }

  @Override public String toString()
  {
    return "{ super={ "+super.toString()+" },\r\n" +
            "DownloadProgressRunnable={, name='" + name + '\'' +", assetDescriptor=" + descriptor +
            '}' +
    '}';
  }

  @Override
  public boolean isRetained()
  {
    return true;
  }

  public static class TaskResult<T>
  {
    Throwable error;
    T result;
    TaskResult(DownloadKey key, T result){
      this.result = result;
    }
    public T getResult()
    {
      return result;
    }
  }
}
    private static class DownloadHolder
    {
        public DownloadEngine downloader;
        public DownloadThread thread;
    }

  private static class ByteCounter
  {
    boolean active = false;
    long bytes = 0;
    int count = 0;
    public synchronized void addBytes(long b)
    {

      bytes += b;
    }
  }
  
  /**
   * Per-download state shared by the engine's download messages.
   */
  protected final static class DownloadContext
  {
    Context context;
    String tag;
    DownloadSession config;
    IPrepareURLObserver urlObserver;
    com.briridor.virtuososdk.internal.interfaces.download.SessionListener dataSource;
    ProgressConfig progressConfig;
    long lastUpdate;
    boolean paused = false;
    int retryCount = 0;

    double allowedStorage = 0.0;
    double allowedCell = 0.0;
    double currentStorage = 0.0;
    double storageLimit = 0.0;
    double currentCell = 0.0;
    double cellLimit = 0.0;
    int priority = 0;
    long bytesDownloaded = 0;
    
    AtomicBoolean cancelled = new AtomicBoolean(false);

    final ReentrantLock lock = new ReentrantLock(); 
    final Condition lockCondition = lock.newCondition();
    
    ThroughputMeter throughputShort = new ThroughputMeter();
    ThroughputMeter throughputLong = new ThroughputMeter();
    /**
     * Only this meter has a window: its totals reset once 15000 ms has been counted. The short and
     * long meters keep accumulating.
     */
    ThroughputMeter throughputWindow = new ThroughputMeter(15000L);

  }

  /**
   * No objects of this class allowed to be instantiated except from within this class.
   */
  private static class EngineStatusObserver implements EngineCallback
  {
    private final com.briridor.virtuososdk.internal.interfaces.download.StateListener listener;
    private final com.briridor.virtuososdk.internal.interfaces.download.DownloadController session;
    private VirtuosoEngineStatus status;
    private final CountDownLatch latch;
    
    /**
     * Starts at state 0 until the first update arrives.
     */
    public EngineStatusObserver(CountDownLatch latch, com.briridor.virtuososdk.internal.interfaces.download.StateListener l, com.briridor.virtuososdk.internal.interfaces.download.DownloadController session)
    {
      this.listener = l;
      this.session = session;
      status = new VirtuosoEngineStatus();
      this.latch = latch;
      status.setState(0);
    }
    
    /**
     * Keeps the latest state and bundle, then sends the listener a separate status object with
     * update type 0.
     */
    @Override
    public void onStatusUpdate(int state,Bundle statusData)
    {
      status.setState(state);
      status.setBundle(statusData);
      VirtuosoEngineStatus notification = new VirtuosoEngineStatus();
      notification.setBundle(statusData);
      notification.setState(state);
      Bundle data = new Bundle();
      data.putInt("download_update_type", 0);
      data.putParcelable("download_update_data", notification);
      listener.onStateChanged(session, 0, data);
      // The latch is counted down on every update, so a waiter with a count of 1 is released by
      // the first one. A null latch is allowed.
      if (latch != null)
        latch.countDown();  
    }
    
    @Override
    public VirtuosoEngineStatus getStatus()
    {
      return status;
    }

    @Override
    public void onPrepared() {
  }

    /**
     * A pause is reported as state 1 with no bundle.
     */
    @Override
    public void onPaused()
    {
      onStatusUpdate(1, null);
    }

    @Override
    public void onResumed() {
  }

    @Override
    public void onCancelled() {
  }

    @Override
    public void onStopped() {
  }

    @Override
    public void onError() {
  }

    /**
     * Item bundles are reported as state 5.
     */
    @Override
    public void onItemBundle(Bundle data) {
        onStatusUpdate(5, data);
    }
  }
}
