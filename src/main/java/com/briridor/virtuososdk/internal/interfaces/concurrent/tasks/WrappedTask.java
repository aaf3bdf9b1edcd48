package com.briridor.virtuososdk.internal.interfaces.concurrent.tasks;

/**
 * A task that the executor built around a submitted runnable; the runnable is read back through
 * getWrapped.
 */
public interface WrappedTask extends Runnable
{
    Runnable getWrapped();
}
