/*
 * Abstract base for named runnable tasks: the constructor keeps only the suffix argument, as the
 * name, and drops the others.
 */
package com.briridor.virtuososdk.internal.interfaces.concurrent;

public abstract class BaseTask<IMPL extends BaseTask> implements Named<IMPL>, Runnable, ExecutorHooks.Attachable
{
    private final String name;
    final Object lock = new Object();

    protected BaseTask(String suffix, int i, Named.IntPair ip, Marker im)
    {
        this.name = suffix;
    }

    @Override
    public String getName()
    {
        return name;
    }

    /**
     * Returning false means CnCThreadPoolExecutor.submit never calls attach for tasks that keep
     * this default.
     */
    public boolean isRetained()
    {
        return false;
    }
    public void attach(com.briridor.virtuososdk.internal.interfaces.concurrent.ExecutorHooks listener) {
        synchronized (lock) {

        }
    }

}
