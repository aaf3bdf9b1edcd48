/*
 * Thread factory that names threads pool-N-name-M, where N counts factories in the process and M
 * counts threads within one factory, and makes every thread non-daemon with a fixed priority.
 */
package com.briridor.virtuososdk.internal.interfaces.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NamedThreadFactory implements ThreadFactory {
    static private final AtomicInteger poolNumber = new AtomicInteger(1);
    private final ThreadGroup group;
    private final AtomicInteger threadNumber = new AtomicInteger(1);
    private final String namePrefix;
    private final int priority;

    public NamedThreadFactory(String poolName)
    {
        this(poolName, Thread.NORM_PRIORITY);
    }

    public NamedThreadFactory(String poolName, int priority)
    {
        SecurityManager s = System.getSecurityManager();
        // A thread takes the security manager's group when one is installed, else the creating
        // thread's group.
        group = (s != null) ? s.getThreadGroup() :
                Thread.currentThread().getThreadGroup();
        // Example: the first factory built with "io" names its threads pool-1-io-1, pool-1-io-2,
        // and so on.
        namePrefix = "pool-" +
                poolNumber.getAndIncrement() + "-"+poolName+"-";
        this.priority = priority;
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread t = new Thread(group, r,
                namePrefix + threadNumber.getAndIncrement(),
                0);
        // New threads inherit daemon status and priority from the creating thread, so both are
        // reset here.
        if (t.isDaemon())
            t.setDaemon(false);
        if (t.getPriority() != priority)
            t.setPriority(priority);
        return t;
    }
}
