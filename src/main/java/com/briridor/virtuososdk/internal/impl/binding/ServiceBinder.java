/*
 * Binds to the local VirtuosoService and runs one ServiceAction against it for each bind. bind
 * registers a DownloaderServiceConnection, whose future receives the binder. BindTask and
 * DeliverBinderTask then run the action on the executor, and the BinderCallback's future carries
 * the reported result back. When that future completes, whatever the outcome, the connection is
 * unbound. Failures from bindService, the connection or the action end up in the result future
 * instead of being thrown to the caller.
 */
package com.briridor.virtuososdk.internal.impl.binding;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import app.clock.Logger;

import com.briridor.virtuososdk.ipc.ServiceBinderInterface;
import com.briridor.virtuososdk.service.VirtuosoService;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.Locale;
import java.util.concurrent.Executor;

public final class ServiceBinder {
    /**
     * Outcome of a bind: status and message as the service reported them, with isError set when
     * the report came through onError, local bind failures included.
     */
    public static class BindResult {
        public final int status;
        public final String message;
        public final boolean isError;

        public BindResult(int status, String message) {
            this(status, message, false);
        }

        public BindResult(int status, String message, boolean isError) {
            this.status = status;
            this.message = message;
            this.isError = isError;
        }
    }

    /**
     * Adapts the framework's connection callbacks to one binder future. Only the first event
     * counts: once onServiceConnected has set the binder, a later disconnect or binding death
     * leaves the future unchanged.
     */
    public static class DownloaderServiceConnection implements ServiceConnection {
        final SettableFuture<ServiceBinderInterface> binderFuture;

        public DownloaderServiceConnection() {
            Logger.debug("Create DownloaderServiceConnection");
            binderFuture = SettableFuture.create();
        }

        @Override
        public void onBindingDied(ComponentName componentName) {
            Logger.warn("Binding died");
            binderFuture.setException(new RuntimeException("Binding died"));
        }

        @Override
        public void onNullBinding(ComponentName componentName) {
            Logger.error("Unable to bind to service");
            binderFuture.setException(
                new RuntimeException(
                    String.format(Locale.US, "Cannot bind to service %s", componentName)
                )
            );
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Logger.debug("Download service connected");

            ServiceBinderInterface binder = ServiceBinderInterface.RemoteStub.asInterface(iBinder);
            binderFuture.set(binder);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Logger.warn("Download service disconnected");
            binderFuture.setException(new RuntimeException("Service disconnected"));
        }
    }

    final Context context;
    final Executor executor;

    public ServiceBinder(Context context, Executor executor) {
        this.context = context;
        this.executor = executor;
    }

    /**
     * Fails the connection's future so that the pending BindTask reports the failure through the
     * callback as error code 1.
     */
    private void failBinding(DownloaderServiceConnection connection, Throwable ex) {
        Logger.error("Unable to bind to service", ex);
        connection.binderFuture.setException(ex);
    }

    /**
     * The BindTask is attached as a listener, so nothing blocks here. The returned future belongs
     * to the callback and completes only when the action reports or a failure reaches onError.
     */
    public ListenableFuture<BindResult> bindWithFuture(
        ListenableFuture<ServiceBinderInterface> binderFuture,
        ServiceAction<ServiceBinderInterface> serviceAction,
        BinderCallback callback) {
        binderFuture.addListener(new BindTask(this, binderFuture, callback, serviceAction), executor);
        return callback.getFuture();
    }

    /**
     * The service stays bound until the action has reported its result; then the connection is
     * released.
     */
    public ListenableFuture<BindResult> bind(final ServiceAction<ServiceBinderInterface> serviceAction) {
        final DownloaderServiceConnection connection = new DownloaderServiceConnection();
        ListenableFuture<BindResult> result = bindWithFuture(
            bindService(connection),
            serviceAction,
            new BinderCallback()
        );
        // Added after bindWithFuture, so it fires on any completion of the result, including the
        // exceptional one from a failed link to death.
        result.addListener(() -> {
            try {
                context.unbindService(connection);
            } catch (IllegalArgumentException e) {
                // bindService threw, so the connection was never registered
            }
        }, executor);
        return result;
    }

    public ListenableFuture<ServiceBinderInterface> bindService(DownloaderServiceConnection connection) {
        Logger.debug("Binding to download service");

        try {
            Intent intent = new Intent(context, VirtuosoService.class);
            intent.setAction("com.briridor.virtuososdk.intent.action.RUN_DOWNLOADER");
            // A false return means the bind was not started; failing the future here keeps the
            // caller from waiting forever.
            if (!context
                    .bindService(intent, connection,  Context.BIND_AUTO_CREATE))
                failBinding(connection, new RuntimeException("Unable to bind to service"));
        } catch (Throwable throwable) {
            failBinding(connection, throwable);
        }

        // Returned even on failure, when it is already failed, so callers always get a future to
        // listen on.
        return connection.binderFuture;
    }
}
