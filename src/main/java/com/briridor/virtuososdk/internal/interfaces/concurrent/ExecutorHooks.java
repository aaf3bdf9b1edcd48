package com.briridor.virtuososdk.internal.interfaces.concurrent;

/**
 * Hooks around the execution of a task.
 */
public interface ExecutorHooks
{
    /**
     * @param r the runnable object for the task about to execute
     * @param t the thread on which the task is about to execute
     */
    void onBeforeExecute(Runnable r, Thread t);

    /**
     * @param r the task object for the task completed
     * @param throwable an exception thrown from invocation of the task if any (null otherwise)
     */
    boolean onAfterExecute(Runnable r, Throwable throwable);


    /**
     * Implemented by tasks that can hold an executor listener. CnCThreadPoolExecutor attaches one
     * only when isRetained returns true, and before the task is queued.
     */
    public interface Attachable
    {
        boolean isRetained();

        /**
         *  called prior to task submission to assign a listener
         * @param listener the listener to attach
         */
        void attach(ExecutorHooks listener);
    }
}
