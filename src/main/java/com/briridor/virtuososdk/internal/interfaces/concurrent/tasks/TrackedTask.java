package com.briridor.virtuososdk.internal.interfaces.concurrent.tasks;

import com.briridor.virtuososdk.internal.interfaces.concurrent.ValueTask;

/**
 * A wrapped task that also carries the identifier of its runnable and the identifiers it depends
 * on, so an executor listener can track it while it is queued and running.
 */
public interface TrackedTask<D> extends WrappedTask, ValueTask<D>
{
}
