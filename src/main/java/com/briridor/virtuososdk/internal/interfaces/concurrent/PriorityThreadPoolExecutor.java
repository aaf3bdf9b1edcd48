package com.briridor.virtuososdk.internal.interfaces.concurrent;

import java.util.concurrent.ThreadFactory;

/**
 * The executor of the download engine's update messages: a BaseEvent over an ordered deque, so
 * queued tasks run in priority order and carry their identifiers and completion callbacks.
 */
public class PriorityThreadPoolExecutor extends BaseEvent
{
    /**
     * Told when a submitted task has run: the input is the task, the result the throwable it
     * ended with, or null.
     */
    public interface Callback extends Period
    {
    }

    public PriorityThreadPoolExecutor(int corePoolSize, int maximumPoolSize, ThreadFactory threadFactory, OrderedBlockingDeque<PriorityTask> workQueue)
    {
        super(corePoolSize, maximumPoolSize, threadFactory, workQueue);
    }
}
