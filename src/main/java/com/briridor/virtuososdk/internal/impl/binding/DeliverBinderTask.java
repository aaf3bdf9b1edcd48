/*
 * Runs the bind's action on the connected service with the bind's callback, and reports any
 * throwable as error code 1, so a failing action still settles the result future.
 */
package com.briridor.virtuososdk.internal.impl.binding;

import app.clock.Logger;

import com.briridor.virtuososdk.ipc.ServiceBinderInterface;

class DeliverBinderTask implements Runnable {
    final BindTask bindTask;
    final ServiceBinderInterface service;

    DeliverBinderTask(BindTask bindTask, ServiceBinderInterface service) {
        this.bindTask = bindTask;
        this.service = service;
    }

    @Override
    public void run() {
        try {
            bindTask.action.execute(service, bindTask.callback);
        } catch(Throwable t) {
            Logger.error("Unable to execute", t);
            bindTask.callback.onError(1, t.getMessage());
        }
    }
}
