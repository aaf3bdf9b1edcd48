package com.briridor.virtuososdk.download;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import app.download.model.DownloadableAsset;
import app.download.model.SegmentRecord;
import app.clock.Logger;
import com.briridor.virtuososdk.client.IPrepareURLObserver;
import com.briridor.virtuososdk.internal.interfaces.EngineAssetManager;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCReentrantLock;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCThreadPoolExecutor;
import com.briridor.virtuososdk.internal.interfaces.concurrent.Named;
import com.briridor.virtuososdk.internal.interfaces.concurrent.OrderedBlockingDeque;
import com.briridor.virtuososdk.internal.interfaces.concurrent.PriorityTask;
import com.briridor.virtuososdk.internal.interfaces.concurrent.Transformer;
import com.briridor.virtuososdk.internal.interfaces.concurrent.ValueTask;
import com.briridor.virtuososdk.internal.interfaces.concurrent.tasks.TrackedTask;
import com.briridor.virtuososdk.internal.interfaces.download.DownloadController;
import com.briridor.virtuososdk.internal.interfaces.download.DownloadSettings;
import com.briridor.virtuososdk.internal.interfaces.download.SessionListener;
import com.briridor.virtuososdk.utility.CommonUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public final class DownloadEngine
	implements DownloadController, EngineCallback, RejectedExecutionHandler
{
	public static Integer MAX_REPETITIVE_NETWORK_ERRORS = 3;

	
	VirtuosoEngineStatus engineStatus = null;
    CnCThreadPoolExecutor taskScheduler;

    private Bundle extras = new Bundle();

    private final AtomicReference<DownloadThread> activeThread = new AtomicReference<DownloadThread>(null);
    private HandlerThread messageThread = new HandlerThread("DownloaderMessages");
    DownloadFlags downloadFlags = new DownloadFlags();
    private Handler messageHandler;
    ExecutorService executor;
    TaskListener callbackHandler;
    List<DownloadKey> activeDownloads = new ArrayList<DownloadKey>();
    OrderedBlockingDeque<PriorityTask> queue;
    CnCReentrantLock queueLock;
    CnCReentrantLock.Handle lockHandle;

    private DownloadSettings networkListener;

    private CnCReentrantLock lock;
    private Condition condition;

	
	
	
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
		
		public synchronized void setActive(boolean status)
		{
			active = status;
		}
		
		
	}
	
	private static class ByteCounter
	{
		boolean active = false;
		int count = 0;
		long bytes = 0;
		
		public synchronized void addBytes(long bytes) 
		{
			this.bytes += bytes;
		}
	}
	
	
	final static class SegmentWork
	{
		final int 					segmentId;
		final DownloadableAsset 	segment;
		final IEngVSegmentedFile 	segmentFile;
		int						 	messageType;
		final DownloadThread 		thread;
		final DownloadEngine 		downloader;
		final SegmentRecord		segmentData;

		
		/**
		 * Uses the segment record's id when there is one, else the asset's id. segmentId goes into
		 * the key's second slot, the same slot expandMessage switches on, so a value that
		 * expandMessage does not list makes this throw.
		 */
		DownloadKey [] getInitialMessages()
		{
			return expandMessage( new DownloadKey((segmentData == null ? segment.getId() : segmentData.getId()),segmentId ) );
		}
		
		/**
		 * Maps a message type to the follow-up keys for the same id. For example, 20 yields 8, 9,
		 * 10, 7, 15 and 30; 30 yields the same minus 30; 9 yields 8; 8 yields 10. Types -1, 0, 7
		 * and 10 yield nothing. Any other type, 15 included, throws IllegalArgumentException.
		 */
		DownloadKey [] expandMessage(DownloadKey message)
		{
			switch(message.priority)
			{
			case -1:
			case 0:
				return new DownloadKey[]{};

			case 7:
				return new DownloadKey[]{};

			case 8:
				return new DownloadKey[]{new DownloadKey(message.id, 10) };

			case 9:
				return new DownloadKey[]{new DownloadKey(message.id, 8) };

			case 10:
				return new DownloadKey[]{};

			case 20:
				return new DownloadKey[]{new DownloadKey(message.id, 8), new DownloadKey(message.id, 9), new DownloadKey(message.id, 10), new DownloadKey(message.id, 7), new DownloadKey(message.id, 15), new DownloadKey(message.id, 30) };

			case 30:
				return new DownloadKey[]{new DownloadKey(message.id, 8), new DownloadKey(message.id, 9), new DownloadKey(message.id, 10), new DownloadKey(message.id, 7), new DownloadKey(message.id, 15) };

			default:
				throw new IllegalArgumentException("Not  A DownloadMessage Type");
			}
		}
		
		SegmentWork(final int segmentId, final IEngVSegmentedFile segmentFile, final SegmentRecord segmentData, final DownloadThread thread, final DownloadEngine downloader)
		{
			// The segmented file is passed on as the asset, and messageType -1 means its initial
			// messages expand to nothing.
			this(segmentId, segmentFile, segmentData, -1, thread, downloader);
		}

		SegmentWork(final int segmentId, final DownloadableAsset segment, final int messageType, final DownloadThread thread, final DownloadEngine downloader)
		{
			this(segmentId, segment, null, messageType, thread, downloader);
		}
		

		/**
		 * segment must not be null, since its type is read before anything is stored.
		 */
		SegmentWork(final int segmentId,  final DownloadableAsset segment, final SegmentRecord segmentData, final int messageType, final DownloadThread thread, final DownloadEngine downloader)
		{
			this.segmentId = segmentId;
			// asset types 4 and 10 are segmented files
			this.segmentFile = ((segment.getType() ==  4 || segment.getType() ==  10 ) ?  ((IEngVSegmentedFile)segment) : null);
			this.segment = segment;
			this.segmentData = segmentData;
			this.messageType = messageType;
			this.thread = thread;
			this.downloader = downloader;
		}
	}
	
	private static class DownloadHolder
	{
		public DownloadEngine downloader;
		public DownloadThread thread;
	}
	
	
	public final static class DownloadBlockReason
	{
		/**
		 * Codes outside 0..9 give "INVALID_BLOCK" rather than throwing.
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
	
	protected final static class DownloadContext
	{
		Context context;
		String tag;
	    EngineAssetManager asset;
	    IPrepareURLObserver urlObserver;
	    SessionListener dataSource;
	    DownloadSession config;
	    long lastUpdate;
	    boolean paused = false;
	    int retryCount = 0;
	    double allowedStorage = 0.0;
	    double allowedCell    = 0.0;
	    double currentStorage = 0.0;
	    double storageLimit = 0.0;
	    double currentCell    = 0.0;
	    double cellLimit    = 0.0;
	    int priority = 0;
	    long bytesDownloaded = 0;
	    AtomicBoolean cancelled = new AtomicBoolean(false);
	    
		final ReentrantLock lock = new ReentrantLock();
	    final Condition lockCondition = lock.newCondition();

	    ThroughputMeter throughputShort = new ThroughputMeter();
	    ThroughputMeter throughputLong = new ThroughputMeter();
	    ThroughputMeter throughputWindow = new ThroughputMeter(15000L);
	}

	
	private static class TaskListener implements CnCThreadPoolExecutor.ExecutionListener
	{
		private CnCReentrantLock.Handle lockHandle;
		private CnCReentrantLock lock;
		private List<DownloadKey> dependencies;
		private List<DownloadKey> retries;
		private boolean stopped = false;
		private OrderedBlockingDeque<PriorityTask> queue;
		private CnCThreadPoolExecutor scheduler;
		
		private String threadLabel()
		{
			return  " ThreadId: (" + Thread.currentThread().getId()  + ") ";
		}
		
		public TaskListener(final CnCReentrantLock l, final List<DownloadKey> dependencies,  final List<DownloadKey>retries, CnCReentrantLock.Handle handle, CnCThreadPoolExecutor scheduler, OrderedBlockingDeque<PriorityTask> queue)
		{
			lock = l;
			this.dependencies = dependencies;
			this.retries = retries;
			lockHandle = handle;
			this.scheduler = scheduler;
			this.queue = queue;
		}
		
		
		/**
		 * Compares as doubles with approximate equality, so small differences between stored size
		 * and content length still pass.
		 */
		private boolean verifySize(SegmentRecord segment)
		{
			boolean result = false;
			double bytesTotal = segment.getContentLength();
		    double bytes = segment.getSize();
			
	
			if ( CommonUtil.DoubleUtil.approxEquals(bytes, bytesTotal) )
			{
				result = true;
			}
			else
			{
				Logger.warn("Current size does not match content length: " + "current size: " + bytes  + ", content length: " + bytesTotal);
			}

		    return result;   
		}
		
		/**
		 * Under the lock, swaps the queued task whose key equals key for one built from task. If
		 * the priorities match, the queued key and result list are kept. If they differ, task's
		 * key wins, and the two result lists are merged only when the queued entry is a
		 * TrackedTask. Every queued entry must be a ValueTask and a FutureTask, or the casts
		 * throw.
		 */
		private boolean tryReplace(final DownloadMessageTask task, final DownloadKey key)
		{
			try
			{
				lock.lock();
			  return  queue.replaceMatching(task, new Transformer<Runnable, Runnable>() {

				@SuppressWarnings("unchecked")
				@Override
				public Runnable apply(Runnable arg0) {
					ValueTask<DownloadKey> other = (ValueTask<DownloadKey>)arg0;
					
					if ( other.getResult().equals(key) )
					{
						FutureTask<DownloadKey> newTask = (FutureTask<DownloadKey>)arg0;
						DownloadKey newKey = key;
						List<DownloadKey> list;
						
						if ( task.getResult().priority != key.priority )
						{
							newKey = task.getResult();
							if ( newTask instanceof TrackedTask<?>)
							{
							  TrackedTask<DownloadKey>  dm = (TrackedTask<DownloadKey>)newTask;
							  list = new ArrayList<DownloadKey>((other.getResultList()));
							  list.addAll(task.getResultList());
							}
							else
							{
								list = Collections.emptyList();
							}
						}
						else
						{
							list = other.getResultList();
						}
						
						return scheduler.createTask(newTask, task, newKey, list);
					}
					
					// A null result leaves a non-matching queue entry as it is.
					return null;
				}
			  });
			}
			finally
			{
				lock.unlock();
			}
			
		}
		
		@Override
		public void onBeforeExecute(Runnable arg0, Thread arg1) 
		{
			
			if ( arg0 instanceof Named ) 
			{
				
			Logger.debug(threadLabel() +
					"Starting Run for " + 
					((Named)arg0).getName() +
					" thread : " +  arg1.getName());
			}
		}

		@Override
		public void onSubmit(Runnable arg0, Future<?> arg1) {
			if ( arg0 instanceof Named )
			{
			    Logger.debug(threadLabel() + "Submitted " + ((Named)arg0).getName() + " for Execution");
			}
		}

		/**
		 * Always returns false, whatever the task or throwable.
		 */
		@Override
		public boolean onAfterExecute(Runnable arg0, Throwable arg1) {
            if (arg0 instanceof Named)
            {
                Logger.debug(threadLabel() + "Ending Run for " + ((Named)arg0).getName());
            }
			return false;
		}

		@Override
		public void onStart(Thread arg0, Runnable arg1) {
			if ( arg1 instanceof TrackedTask<?> )
			{
			   @SuppressWarnings("unchecked")
			   TrackedTask<DownloadKey> dm = ((TrackedTask<DownloadKey> )arg1);
			   Logger.debug(threadLabel() + "Starting Execution for " + dm.getResult()  + " named: " + ((Named)dm.getWrapped()).getName() + " in thread : " + arg0.getName());
			}
		}

		/**
		 * Only DownloadMessageTasks for segmented files are tracked; every other runnable is
		 * accepted as is. dependencies holds one key per tracked message that is queued or
		 * running, and a rejected submission never adds one.
		 */
		@Override
		public boolean acceptSubmit(Runnable arg0)
		{
			String threadLabel = threadLabel();
			
			try
			{
			    boolean result = true;
			    lock.lock();
			    
			    if ( arg0 instanceof DownloadMessageTask )
			    {
			    		DownloadMessageTask message = (DownloadMessageTask)arg0;
			    	
			    		if ( message.message.segmentFile != null )
			    		{   
			    		   // A duplicate key is folded into the queued task and rejected only if
			    		   // that replace succeeded; otherwise it is accepted and tracked a second
			    		   // time.
			    		   if ( dependencies.contains(message.getResult()))
		    		       {
			    			   boolean replaced = tryReplace(message, message.getResult());
			    			   result = !replaced;
			    		       Logger.debug(threadLabel + "NOT Storing submission of " + message.getName() + " one already submitted for processing. Tried replace with result " + replaced);
		    		       }
			    		   else if ( retries.contains(message.getResult() ))
			    		   {
			    			   // A message waiting for retry is accepted only once it has been
			    			   // marked completed, which LockedTaskRunnable does before
			    			   // resubmitting it.
			    			   if ( message.isCompleted() )
			    			   {
			    			      Logger.debug(threadLabel + " Storing submission of Retry : " + message.getName());
			    			      retries.remove(message.getResult());
			    			   }
			    			   else 
			    			   {
			    		          Logger.debug(threadLabel + "NOT Storing submission of " + message.getName() + " one already awaiting retry.");		    				   
			    				   result = false;
			    			   }
			    		   }
			    		   else if (  message.getResult().isReplaceable() && dependencies.contains(message.getResult().asReplacement()))
			    		   {
			    			   DownloadKey replacement = message.getResult().asReplacement();
			    			   
			    			   boolean replaced = tryReplace(message, replacement);
			    			   
			    			   result = !replaced;
			    			   
			    			   if ( replaced )
			    			   {
			    				   int index = dependencies.indexOf(replacement);
			    			       
			    				   if ( index >= 0 )
			    					   dependencies.remove(index);
			    				   
			    				   dependencies.add(new DownloadKey(message.getResult()));
			    			   }
	    		       
	    		              Logger.debug(threadLabel + "NOT Storing submission of " + message.getName() + " upgrading already submitted task for processing. Tried replace with result " + replaced);
			    		   }
		    		       else
		    		       {
		    		          Logger.debug(threadLabel + " Storing submission of : " + message.getName());
		    		       }
			    	
			    		   // Every accepted tracked message, including a completed retry, gets its
			    		   // key added, so onFinish can remove it and wake waiters.
			    		   if ( result)
			    		   {
			    			   dependencies.add(new DownloadKey(message.getResult()));
			    		   }
			    		}
			    }
			    
			   return result;
			}
			finally
			{
		       lock.unlock();
			}
		}

		/**
		 * Blocks the executing thread until the key's dependencies clear. This is the only place
		 * ordering between tracked messages is enforced.
		 */
		@SuppressWarnings("unchecked")
		@Override
		public boolean acceptExecute(Runnable arg0) 
		{
			boolean result = true;
			
			if ( arg0 instanceof TrackedTask<?> )
		    {
			    String threadLabel = threadLabel();
				
				try
				{
				   lock.lock();
				   
				   TrackedTask<DownloadKey> task = (TrackedTask<DownloadKey>)arg0;
				   
				   DownloadMessageTask dm = ((DownloadMessageTask)task.getWrapped());
				   
				   Logger.debug(threadLabel + " - Permit Execution request for " + dm);
				   Logger.debug(threadLabel + " - Permit Execution dependencies list :  " + dependencies);
		    		    
		    	   Logger.debug(threadLabel + "awaiting dependancyCondition");
		    	   
		    	   // on an aborted thread, messages 20 and 30 with kill code 17, 16 or 515 run without waiting for dependencies
		    	   if ( dm.message.thread != null )
		    	   {
		    		   if (dm.message.thread.aborted.get()  ) 
		    		   {
		    			   if ( (dm.message.segmentId == 30 || dm.message.segmentId == 20) && 
		    					(dm.message.thread.killCode.intValue() == 17 || dm.message.thread.killCode.intValue() == 16 || dm.message.thread.killCode.intValue() == 515))
		    			   {
		    				   return true;
		    			   }
		    			   
		    		   }
		    	   }
		    	   
		    	   
		    	   lockHandle.awaitDependencies(dm.getResult());
		    	   
		    	   
		    	   Logger.debug(threadLabel + "dependancyCondition okay");
		    		    
				}
				catch (InterruptedException e) 
				{
					if ( !stopped )
					{
			           Logger.error(threadLabel + " Permit Execution request interrupted .");
			           e.printStackTrace();
			           result = false;
					}
					else
					{
				        if ( Logger.isLoggable(2) )
				        {
				           Logger.verbose(threadLabel +" Permit execution request interrupted for shutdown");
				        }
					}
				}
				finally
				{
					lock.unlock();
					
				}
				
		        Logger.debug(threadLabel + " Permit Execution request okay = " + result);
				
			}
			
			return result;
		}

		/**
		 * Drops the finished message's key from dependencies, then signals every waiter so blocked
		 * acceptExecute calls recheck their keys. The signal is sent for any DownloadMessageTask,
		 * segmented or not.
		 */
		@SuppressWarnings("unchecked")
		@Override
		public void onFinish(Runnable arg0, Throwable arg1) 
		{
			if ( arg0 instanceof TrackedTask<?> )
		    {
				try
				{
				   lock.lock();
				   Runnable wrapped = ((TrackedTask<DownloadKey>)arg0).getWrapped();
				   
				   if ( wrapped instanceof DownloadMessageTask )
				   {
					   DownloadMessageTask dm = (DownloadMessageTask)wrapped;

					   if ( dm.message.segmentFile != null )
					   {
                           Logger.debug(threadLabel() + "Ending Execution  for " + 
                                dm.getResult() + " named: " + dm.getName() + " of type " + messageTypeName(dm.what));

                           int index = dependencies.indexOf(dm.getResult());

                           if (index >= 0 )
                           {
                              dependencies.remove(index);
                              Logger.debug(threadLabel() + " Removed " + dm.getResult() + " from dependency list.");
                           }
                           else
                           {
                              Logger.warn(threadLabel() + " could NOT remove " + dm.getResult() + " from dependency list index less than 0.");
                           }

                           // For type 9 with a record and thread, a size mismatch is only logged;
                           // the key is already removed and the task is not retried here.
                           if ( dm.what == 9 )
                           {
                        	   if ( dm.message.segmentData != null && dm.message.thread != null )
                        	   {
                        		   Logger.debug(threadLabel() + "onEndRun Unregistering  " + dm.message.segmentData.getId() + " from loaded set");
                        		   
                        		   if ( !verifySize(dm.message.segmentData) )
                        		   {
                        			   Logger.error(threadLabel() + "onEndRun of  SEGMENT_COMPLETE " + dm.message.segmentData.getId() + " is not  correct size");
                        		   }
                        		   
                        	   }
                           }
                            Logger.debug(threadLabel() + " onAfterExecute Removing tracker of  "  + dm.getName());                           
                            Logger.debug(threadLabel() + "onAfterExecute Tracking Progress Runnables  " + dependencies.size());
					   }
					
                       Logger.debug(threadLabel() + "onAfterExecute Signalling conditions for continue");                           
                       lockHandle.signalAll();
				   }
				
				}
				finally
				{
				   lock.unlock();
				}
		    }
		}
		
		/**
		 * Dropping the scheduler and queue makes a later tryReplace fail with a
		 * NullPointerException, so it must not run after release.
		 */
		public void release()
		{
			this.scheduler = null;
			this.queue = null;
		}
		
		/**
		 * Changes how acceptExecute treats an interrupt: it is then taken as shutdown, not an
		 * error.
		 */
		public void markStopped()
		{
			stopped = true;
		}
		
	}
	
	/**
	 * Marks the wrapped DownloadMessageTask completed and resubmits it under the lock. The
	 * completed flag lets acceptSubmit take it out of the retry list instead of rejecting it
	 * again. The wrapped runnable must be a DownloadMessageTask.
	 */
	static class LockedTaskRunnable implements Runnable
	{

		private final Runnable task;
		private final ThreadPoolExecutor executor;
		private final CnCReentrantLock lock;
		
		@SuppressWarnings("unchecked")
		@Override
		public void run() 
		{
		    // A runnable that is not a TrackedTask is silently ignored.
		    if (task instanceof TrackedTask<?> )
		    {
			    
				try
				{
				   lock.lock();
				   DownloadMessageTask task = ((DownloadMessageTask)((TrackedTask<DownloadKey>)this.task).getWrapped());
				   task.setCompleted(true);
				   executor.submit(task);
				}
				finally
				{
				   lock.unlock();
				}
		    }
						
		}

		LockedTaskRunnable(Runnable task, ThreadPoolExecutor executor, CnCReentrantLock lock)
		{
			this.task = task;
			this.executor = executor;
			this.lock = lock;
		}
		
	}
	
	/**
	 * A key that is not pending is always ready. A pending key waits while any tracked key
	 * conflicts with it.
	 */
	static class DependencyChecker implements CnCReentrantLock.ReadyChecker<DownloadKey>
	{
		private List<DownloadKey> dependencies;

		@Override
		public boolean isReady(DownloadKey task)
		{
            if (task.isPending() )
            {
            	Iterator<DownloadKey> it = dependencies.iterator();
            	
            	while(it.hasNext() )
            	{
            		DownloadKey key = it.next();
            		
            		if ( task.conflictsWith(key)  )
            		{
            			Logger.debug("Dependancy : " + key + " not yet complete for " + task);
            			return false;
            		}
            		
            	}
            	
            	Logger.debug("Dependancies for " + task + "completed ");
            }
			
			return true;
		}

		/**
		 * The list is kept by reference, so later additions and removals by its owner show up on
		 * the next isReady call.
		 */
		public DependencyChecker(List<DownloadKey> dependencies)
		{
			this.dependencies = dependencies;
		}
		
		
	}
	
}
