/*
 * Runs once the pending service binder is ready: it links a death watcher to the binder through
 * the callback, then hands the binder to a DeliverBinderTask on the ServiceBinder's executor,
 * where the action runs. A failed or interrupted bind goes to the callback as error code 1.
 */
package com.briridor.virtuososdk.internal.impl.binding;

import app.clock.Logger;

import com.briridor.virtuososdk.ipc.ServiceBinderInterface;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.ExecutionException;

class BindTask implements Runnable {
    final ServiceBinder serviceBinder;
    final ListenableFuture<ServiceBinderInterface> binderFuture;
    final BinderCallback callback;
    final ServiceAction<ServiceBinderInterface> action;

    BindTask(ServiceBinder serviceBinder,
             ListenableFuture<ServiceBinderInterface> binderFuture,
             BinderCallback callback,
             ServiceAction<ServiceBinderInterface> action) {
        this.serviceBinder = serviceBinder;
        this.binderFuture = binderFuture;
        this.callback = callback;
        this.action = action;
    }

    @Override
    public void run() {
        try {
            // Does not block in practice, since this task is registered as a listener of
            // binderFuture and runs only after it completes; a future failed by the connection
            // throws ExecutionException here.
            ServiceBinderInterface binder = binderFuture.get();
            callback.linkDeath(binder.asBinder());

            // Run the action with the bound service on the binder's executor.
            this.serviceBinder.executor.execute(new DeliverBinderTask(this, binder));
        } catch (ExecutionException | InterruptedException e) {
            Logger.error("Unable to bind to service", e);
            callback.onError(1, e.getMessage());
        }
    }
}
