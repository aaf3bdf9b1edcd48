/*
 * Hands every caller of acquire the same single-thread executor and shuts it down when the last
 * holder calls release. All state is static and guarded by one lock. getExecutor and
 * createExecutor are also entered while acquire already holds that lock, which works because Java
 * monitors are reentrant.
 */
package com.briridor.virtuososdk.internal.impl.workmanager;

import app.clock.Logger;

import java.lang.ref.SoftReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reference-counted single-thread executor shared by the workers of a process.
 */
public class ExecutorPool {
    /**
     * Returns null when no executor has been made yet, after release has cleared the reference, or
     * when the SoftReference has been cleared.
     */
    private static ExecutorService getExecutor()
    {
        synchronized (lock)
        {
            ExecutorService result = null;
            if( executorRef != null )
                result = executorRef.get();
            return result;
        }
    }
    private static void createExecutor()
    {
        synchronized (lock)
        {
            if( executorRef == null || executorRef.get() == null )
            {
                ExecutorService x = Executors.newSingleThreadExecutor();
                executorRef = new SoftReference<ExecutorService>(x);
            }
        }
    }

    private static final Object lock = new Object();
    private static int refCount = 0;
    /**
     * Held only softly; if it is cleared, the next acquire builds a new executor and restarts
     * refCount at 1.
     */
    private static SoftReference<ExecutorService> executorRef = null;

    public static ExecutorService acquire()
    {
        synchronized (lock)
        {
            ExecutorService result = getExecutor();
            if( result == null )
            {
                createExecutor();
                result = getExecutor();
                refCount = 1;
            }
            else
                ++refCount;
            return result;
        }
    }
    public static void release(ExecutorService x)
    {
        synchronized (lock)
        {
            // an executor that is not the tracked one is just shut down
            ExecutorService result = getExecutor();
            // Example: two acquires give refCount 2. Releasing both brings it to 0, which shuts
            // the executor down and drops the reference, so a third acquire starts a new one.
            if( result != null && result.hashCode() == x.hashCode() )
            {
                --refCount;
                if( refCount == 0 )
                {
                    result.shutdown();
                    executorRef = null;
                }
                else if( refCount < 0 )
                    Logger.warn("Over-releasing executor in download worker!");
            }
            else
            {
                Logger.warn("Releasing untracked executor in download worker");
                try
                {
                    x.shutdown();
                }
                catch (Exception e)
                {
                    // swallow
                }
            }
        }
    }
}
