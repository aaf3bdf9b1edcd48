/*
 * Thread-pool executor that wraps work passed to newTaskFor in a DependantTask carrying a sequence
 * number, an identifier and an unmodifiable dependency list, and runs that task's Period callback,
 * if any, once it finishes. Sequence numbers come from a shared counter that counts down from
 * Integer.MAX_VALUE, so earlier tasks get larger numbers. The identifier and dependencies come
 * from a ValueTask or DependantRunnable when the submitted object is one; otherwise they are -1
 * and empty. execute first lets the optional listener veto a command, and afterExecute hands the
 * wrapped work and any throwable to the callback.
 */
package com.briridor.virtuososdk.internal.interfaces.concurrent;

import app.clock.Logger;
import com.briridor.virtuososdk.internal.interfaces.concurrent.tasks.TrackedTask;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class BaseEvent extends CnCThreadPoolExecutor {

    /**
     * Counts down, so each new task gets a lower sequence than the one before; getAndDecrement at
     * Integer.MIN_VALUE wraps it back to Integer.MAX_VALUE.
     */
    private final AtomicInteger sequence = new AtomicInteger( Integer.MAX_VALUE );

    /**
     * Creates a new executor with the given initial parameters.
     *
     * @param corePoolSize    the number of threads to keep in the pool, even
     *                        if they are idle, unless {@code allowCoreThreadTimeOut} is set
     * @param maximumPoolSize the maximum number of threads to allow in the
     *                        pool
     * @param threadFactory   the factory to use when the executor
     *                        creates a new thread
     * @param workQueue       the queue to use for holding an ordered task before they are executed.
     */
    public <D, IMPL> BaseEvent(int corePoolSize, int maximumPoolSize, ThreadFactory threadFactory, BlockingQueue<? extends PriorityTask> workQueue) {
        // The raw cast drops the element type so the queue can be passed on unchanged.
        super(
                corePoolSize,
                maximumPoolSize,
                threadFactory,
                (BlockingQueue) workQueue);
    }


    /**
     * afterExecute, through complete, passes the wrapped Runnable or Callable as input and the
     * Throwable from the run as result.
     */
    public interface Period
    {
        <T,E> void onComplete(T input,E result);
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);
        // Only DependantTask wrappers carry a callback; other runnables get just the superclass
        // handling.
        if(r instanceof DependantTask)
        {
            DependantTask df = (DependantTask) r;
            // Uses the Named name in the log when the wrapped runnable has one; for a Callable
            // task runnable is null, so null is logged.
            Object name = df.runnable instanceof Named ? ((Named) df.runnable).getName() : df.runnable;
            Logger.log("Calling complete on %s with id of %s.", name, df.getResult());
            // t is the throwable that ended the run, or null; a FutureTask catches exceptions from
            // its own body, so here it is usually null.
            df.complete(df.runnable == null ? df.callable : df.runnable, t);
        }
    }

    @Override
    public <T> RunnableFuture<T> createTask(FutureTask<T> futureTask, Runnable runnable, Object value, List list)
    {
        // A replacement for a DependantTask keeps that task's sequence number and takes value as
        // its identifier and list as its dependencies, with no callback and a null result. Other
        // tasks go through newTaskFor, which draws a fresh sequence number.
        if(futureTask instanceof DependantTask)
        {
            return new DependantTask<>(((DependantTask)futureTask).position, runnable, null, null, value, list);
        } else
        {
            return (RunnableFuture<T>) newTaskFor(runnable, null);
        }
    }

    /**
     * Resets the current sequence so it begins from Integer.MAX_VALUE again
     */
    public void resetSequence()
    {
        sequence.set(Integer.MAX_VALUE);
    }

    /**
     * @return The current sequence, and decrements it
     */
    public int nextSequence()
    {
        // Example: after resetSequence the first call returns 2147483647 and the next 2147483646.
        return sequence.getAndDecrement();
    }

    /**
     * Executes the given command at some time in the future, unless the execution listener
     * rejects it, in which case it is passed to the rejected execution handler.
     *
     * @param command the runnable task
     * @throws RejectedExecutionException if this task cannot be
     *                                    accepted for execution
     * @throws NullPointerException       if command is null
     */
    @Override
    public void execute(Runnable command) {
        // The listener is optional: when it is null, every command goes straight to the pool. A
        // command it refuses never reaches the queue; the rejected-execution handler decides what
        // happens to it.
        if(listener != null && !listener.acceptExecute(command))
        {
            Logger.log("CnCThreadPoolExecutor.Dependancy Execution rejected for  " + command.toString());
            RejectedExecutionHandler rejectedHandler = getRejectedExecutionHandler();
            rejectedHandler.rejectedExecution(command, this);
        }
        else
        {
            super.execute(command);
        }
    }

    @Override
    protected <T> RunnableFuture<T> newTaskFor(Callable<T> callable)
    {
        if(callable instanceof ValueTask)
        {
            ValueTask vt = (ValueTask)callable;
            // The ValueTask's dependency list is turned into an array for the varargs constructor.
            // With no callback, completion only logs.
            return new DependantTask<>(nextSequence(), callable, null, vt.getResult(), vt.getResultList().toArray());
        } else
        {
            // Plain callables get identifier -1 and no dependencies.
            return new DependantTask<>(nextSequence(), callable, null, Integer.valueOf(-1), new Integer[0]);
        }
    }

    @Override
    protected <T> RunnableFuture<T> newTaskFor(Runnable runnable, T value)
    {
        if(runnable instanceof DependantRunnable)
        {
            DependantRunnable dr = (DependantRunnable) runnable;
            // A DependantRunnable also hands over its callback, so afterExecute can invoke it; its
            // list goes to the List constructor, which wraps it without copying.
            return new DependantTask<>(nextSequence(), runnable, dr.callback, value, dr.getResult(), dr.getResultList());
        } else
        {
            // new Integer[0] selects the varargs constructor, giving an empty dependency list.
            return new DependantTask<>(nextSequence(), runnable, null, value, Integer.valueOf(-1), new Integer[0]);
        }
    }

    /**
     * DependantTask is a base class to support a collection of dependencies and a specific result.
     */
    public static class DependantTask<D,T> extends FutureTask<T> implements TrackedTask<D>, PriorityTask
    {

        /**
         * Exactly one of runnable and callable is set, depending on the constructor; complete and
         * afterExecute use whichever one is non-null.
         */
        private final Runnable runnable;
        private final Callable<T> callable;

        /**
         * Returned by getResult in place of the computed value, which stays available through
         * get().
         */
        final D identifier;
        private final long creationTime;
        final List<D> dependancies;

        private final int position;

        final Period callback;
        /**
         * Creates a {@code FutureTask} that will, upon running, execute the
         * given {@code Callable}.
         *
         * @param callable the callable task
         * @throws NullPointerException if the callable is null
         */
        public DependantTask(int position, Callable<T> callable, Period callback, D identifier, D...dependancies) {
            super(callable);
            // A null varargs array makes Arrays.asList throw NullPointerException; the list is a
            // read-only view over the array.
            this.dependancies = Collections.unmodifiableList(Arrays.asList(dependancies));
            this.identifier = identifier;
            this.runnable = null;
            this.callable = callable;
            this.creationTime = System.currentTimeMillis();
            this.position = position;
            this.callback = callback;
        }

        public DependantTask(int position, Runnable runnable, Period callback, T result, D identifier, D... dependancies) {
            super(runnable, result);
            this.dependancies = Collections.unmodifiableList(Arrays.asList(dependancies));
            this.identifier = identifier;
            this.runnable = runnable;
            this.callable = null;
            this.creationTime = System.currentTimeMillis();
            this.position = position;
            this.callback = callback;
        }

        public DependantTask(int position, Runnable runnable, Period callback, T result, D identifier, List<D> dependancies) {
            super(runnable, result);
            this.dependancies = Collections.unmodifiableList(dependancies);
            this.identifier = identifier;
            this.runnable = runnable;
            this.callable = null;
            this.creationTime = System.currentTimeMillis();
            this.position = position;
            this.callback = callback;
        }

        @Override
        public D getResult()
        {
            return identifier;
        }

        @Override
        public int getPriority()
        {
            // Age in milliseconds, so the value grows the longer the task waits: a task created
            // 1500 ms ago reports 1500. Each call is logged.
            int priority = (int)((System.currentTimeMillis()-creationTime));
            Object name = runnable instanceof Named ? ((Named) runnable).getName() : runnable;
            Logger.log("CnCThreadPoolExecutor.DependantTask unEqualizer of " + name + " = " + priority);
            return priority;
        }

        public Runnable getWrapped() {
            return runnable;
        }

        <C extends Period, R,E> void invokeCallback(C callback, R input, E result)
        {
            Logger.log("+do callback T,R");
            if(callback != null)
            {
                // The callback may be null, for example for every Callable task, and is then
                // skipped.
                callback.onComplete(input,result);
            }
        }
        @Override
        public int compare(PriorityTask val1, PriorityTask val2) {
            // Both Comparator and Comparable ordering delegate to MediaRepresentation.compare, so
            // the two always agree.
            return MediaRepresentation.compare(val1, val2);
        }
        @Override
        public int compareTo(PriorityTask another) {
            return MediaRepresentation.compare(this, another);
        }
        protected <E,R> void complete(R input, E result)
        {
            Logger.log("+complete");
            // The input argument is not used; the callback always receives this task's own
            // runnable or callable.
            invokeCallback(callback, runnable == null ? callable : runnable, result);
        }

        @Override
        public List<D> getResultList() {
            return dependancies;
        }
        @Override
        public String toString()
        {
            return "DependantTask{" +
                    "_identifier=" + identifier +
                    ", _dependancies=" + dependancies +
                    ", runnable=" + runnable +
                    ", _position=" + position +
                    '}';
        }

        @Override
        public int getSequence() {
            return position;
        }
    }

    /**
     * Carries the identifier, dependencies and callback that newTaskFor(Runnable, T) copies into
     * the DependantTask wrapping it.
     */
    public abstract static class DependantRunnable<D, IMPL> implements PriorityTask, ValueTask<D>, Named<IMPL>
    {

        final D identifier;

        final List<D> dependancies;

        /**
         * Reported by getSequence, not by getPriority, which always returns 0.
         */
        final int priority;

        final Period callback;

        public DependantRunnable(int priority, Period callback, D identifier, D... dependancies)
        {
            this.priority = priority;
            // A null varargs array makes Arrays.asList throw NullPointerException.
            this.dependancies = Collections.unmodifiableList(Arrays.asList(dependancies));
            this.identifier = identifier;
            this.callback = callback;
        }

        @Override
        public D getResult()
        {
            return identifier;
        }

        /**
         * The identifier, under the name the task classes use for it.
         */
        public D getKey()
        {
            return identifier;
        }

        @Override
        public int getPriority() {
            return 0;
        }

        @Override
        public int compare(PriorityTask val1, PriorityTask val2) {
            return MediaRepresentation.compare(val1, val2);
        }

        @Override
        public int compareTo(PriorityTask another) {
            return MediaRepresentation.compare(this, another);
        }

        @Override
        public List<D> getResultList() {
            return dependancies;
        }

        @Override
        public String toString()
        {

            return "DependantRunnable={" +
                    "_identifier=" + identifier +
                    ",\r\n _dependancies=" + dependancies +
                    ",\r\n _priority=" + priority +
                    '}';
        }

        @Override
        public int getSequence() {
            return priority;
        }
    }
}
