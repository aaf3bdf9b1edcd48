package com.briridor.virtuososdk.internal.interfaces.concurrent;

import app.clock.Logger;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Thread pool executor that reports task events to an optional listener and retries rejected tasks.
 */
public class CnCThreadPoolExecutor extends ThreadPoolExecutor {


    /**
     * Listener for submit, start and finish events. The executor holds at most one and calls
     * onStart and onFinish on the worker thread.
     */
    public interface ExecutionListener extends ExecutorHooks
    {
        void onSubmit(Runnable r, Future<?> f);
        /**
         * @param t is the thread on which the runnable task will be executed
         * @param r is the task about to be executed
         */
        void onStart(Thread t, Runnable r);
        /**
         * Returning false makes submit return null without queuing the task.
         */
        boolean acceptSubmit(Runnable r);
        boolean acceptExecute(Runnable r);
        /**
         * Called after a task has finished executing.
         *
         * @param r is the task that has finished executing
         * @param throwable is the resulting exception from execution of the task (if present)
         */
        void onFinish(Runnable r, Throwable throwable);

    }
    /**
     * Waits half a second on the thread whose task was refused, then calls execute again, so a
     * task refused a second time comes back here. After shutdown the task is dropped without an
     * exception.
     */
    static class RetryRejectionHandler implements RejectedExecutionHandler
    {
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor)
        {
            if(!executor.isShutdown() && !executor.isTerminating()) {
                Logger.info("CnCThreadPoolExecutor.Rejection Rejected Execution for " + r.toString() + " waiting a moment");
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new RejectedExecutionException("Interrupted while waiting to retry " + r.toString(), e);
                }
                Logger.info("CnCThreadPoolExecutor.Rejection Retrying rejected Execution for " + r.toString() + ".");
                executor.execute(r);
            }

        }
    }

    ExecutionListener listener;

    /**
     * @param factory a ThreadFactory generates threads for the created ThreadPool
     */
    public CnCThreadPoolExecutor(int corePoolSize, int maximumPoolSize, ThreadFactory factory) {
        // The queue is unbounded, so execute never rejects while the pool is running and the pool
        // never grows past corePoolSize.
        super(corePoolSize, maximumPoolSize, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), factory);
        setRejectedExecutionHandler(createRejectionHandler());
    }

    /**
     * @param factory a ThreadFactory generates threads for the created ThreadPool
     */
    public CnCThreadPoolExecutor(int corePoolSize, int maximumPoolSize, ThreadFactory factory, BlockingQueue<Runnable> queue) {
        // With a bounded caller queue the pool can grow to maximumPoolSize, and overflow reaches
        // the retry handler.
        super(corePoolSize, maximumPoolSize, 60, TimeUnit.SECONDS, queue, factory);
        setRejectedExecutionHandler(createRejectionHandler());
        // Core threads also exit after 60 seconds idle, so an idle pool can shrink to zero
        // threads.
        allowCoreThreadTimeOut(true);
    }

    /**
     * This runs from the constructors, so an override must not rely on subclass fields, which are
     * not yet set.
     */
    protected RejectedExecutionHandler createRejectionHandler() { return new RetryRejectionHandler();}

    /**
     * Override base method and implement callback to listener.
     */
    protected void afterExecute(Runnable r, Throwable throwable){

        if (null != listener)
        {
            listener.onFinish(r, throwable);
        }

        super.afterExecute(r,throwable);
        // For tasks sent through submit, r is the wrapping FutureTask, so this check matches only
        // Named tasks passed to execute.
        if (r instanceof Named) {
            Logger.info("CnCThreadPoolExecutor Finished Execution for " + ((Named) r).getName());
        }
        // Submitted tasks keep their exception inside the FutureTask, so throwable is non-null
        // only for tasks given to execute.
        if (throwable != null)
        {
            if (r instanceof Named) {
                Logger.info("CnCThreadPoolExecutor Finished Execution for " + ((Named) r).getName());
            }
            Logger.error("CnCThreadPoolExecutor Execution Finished with Error ", throwable);
        }
    }

    /**
     * Override base method and implement callback to listener.
     */
    protected void beforeExecute(Thread t, Runnable r)
    {
        if (null != listener)
        {
            // For submitted tasks the listener receives the FutureTask, not the runnable that was
            // passed to submit.
            listener.onStart(t, r);
        }
        if (r instanceof Named) {
            Logger.info("CnCThreadPoolExecutor Starting Execution for " + ((Named) r).getName());
        }
        super.beforeExecute(t,r);
    }

    /**
     * Set a listener to receive begin/end task events.
     */
    public void setListener(ExecutionListener listener) {
        // The field is neither volatile nor guarded, so set the listener before tasks are
        // submitted.
        this.listener = listener;
    }

    /**
     * @return the result of the base method call
     */
    public long getTaskCount() {
           return super.getTaskCount();
       }

    /**
     * Delegates to the base method.
     */
    public void purge() {
        super.purge();
    }

    /**
     * @return the result of the base method call
     */
    public boolean remove(Runnable runnable) {
        return super.remove(runnable);
    }

    /**
     * Cancels the tasks still waiting in the queue. They still pass through a worker, which finds
     * them cancelled, so listeners see each of them finish. Running tasks are not interrupted.
     */
    public void cancel() {
        for (Runnable queued : getQueue()) {
            if (queued instanceof Future) {
                ((Future<?>) queued).cancel(false);
            }
        }
    }

    public <T> RunnableFuture<T> createTask(FutureTask<T> futureTask, Runnable runnable, Object value, List tags) {
        return null;
    }

    public Future<?> submit(Runnable runnable) {
        // A veto returns null instead of a Future, so callers must handle a null result.
        if (null != listener && !listener.acceptSubmit(runnable))
        {
            return null;
        }
        // The listener is attached only to retained tasks, and before queuing, so the task holds
        // it before it can run.
        if (null != listener && runnable instanceof ExecutorHooks.Attachable) {
                ExecutorHooks.Attachable task = (ExecutorHooks.Attachable) runnable;
                if (task.isRetained()) {
                    // attach the listener
                    task.attach(listener);
                }
        }
        Future f = super.submit(runnable);
        if (null != listener) {
            // This fires after queuing, so a fast task may already have started or finished.
            listener.onSubmit(runnable, f);
        }
        return f;
    }

}
