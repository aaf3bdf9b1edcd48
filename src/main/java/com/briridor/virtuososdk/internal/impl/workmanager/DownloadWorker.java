/*
 * Runs the background download as a long-running WorkManager job by binding to the SDK's remote
 * service and asking it to start downloading. The constructor takes a shared executor from
 * ExecutorPool. That executor runs the ServiceBinder work and also the listener that turns the
 * bind result into a WorkManager Result, and that listener hands the executor back to the pool.
 * getForegroundInfoAsync builds the foreground notification on a looper thread when a provider is
 * configured, and onStopped binds again to cancel the download.
 */
package com.briridor.virtuososdk.internal.impl.workmanager;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.work.ForegroundInfo;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.client.IForegroundNotificationProvider;
import com.briridor.virtuososdk.ipc.ReportCallback;
import com.briridor.virtuososdk.ipc.ServiceBinderInterface;
import com.briridor.virtuososdk.internal.impl.binding.ServiceAction;
import com.briridor.virtuososdk.internal.impl.binding.ServiceBinder;
import com.briridor.virtuososdk.utility.CommonUtil;

import app.clock.Logger;

import java.util.concurrent.ExecutorService;

/**
 * Extends ListenableWorker rather than VirtuosoBaseWorker, so none of the injected fields exist
 * here and the result is produced asynchronously.
 */
public class DownloadWorker extends ListenableWorker
{

    /*
     * Members
     */

    final ExecutorService executor;
    ServiceBinder remoteService;
    /**
     * Null when no provider is configured; getForegroundInfoAsync then falls back to the
     * superclass, and startWork only logs.
     */
    IForegroundNotificationProvider notificationProvider;
    

    public DownloadWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
       // Each construction adds one reference in ExecutorPool; the matching release is in the
       // startWork listener.
       executor = ExecutorPool.acquire();
       remoteService = new ServiceBinder(appContext, executor);
        notificationProvider = CommonUtil.getNotificationProvider(getApplicationContext());
    }

    @NonNull
    @Override
    public ListenableFuture<ForegroundInfo> getForegroundInfoAsync() {
        if (notificationProvider == null) {
            Logger.error("Cannot start downloader service for long running operations. Notification provider is missing.");
            return super.getForegroundInfoAsync();
        } else {
            final SettableFuture<ForegroundInfo> future = SettableFuture.create();
            // The notification is built on the looper thread, and the returned future completes
            // only when this Runnable has run there.
            CommonUtil.postToLooper(new Runnable() {
                @Override
                public void run() {
                    Intent ni = new Intent();
                    ni.setAction(Common.serviceStartAction);

                    Notification n = notificationProvider.getForegroundNotification(getApplicationContext(), null, ni);

                    ForegroundInfo fi;
                    // Notification id 101 is the same id passed to startBackgroundDownload and used by
                    // PermissionResetWorker.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // Provide foreground service type if it is defined
                        fi = new ForegroundInfo( 101, n, -1);
                    } else {
                        fi = new ForegroundInfo( 101, n);
                    }

                    future.set(fi);
                }
            });
            return future;
        }
    }

    @Override
    public void onStopped() {
        super.onStopped();
        // Stopping binds to the service a second time through the same ServiceBinder and asks it
        // to cancel; the result of that bind is not awaited.
        remoteService.bind(new ServiceAction<ServiceBinderInterface>() {
            @Override
            public void execute(ServiceBinderInterface service, ReportCallback callback) throws Throwable {
                service.cancelBackgroundDownload(callback);
                Logger.debug("Stop execute finished");
            }
        });
    }

    @NonNull
    @Override
    public ListenableFuture<Result> startWork() {

        // A missing provider is only logged here; the download is still started.
        if (notificationProvider == null) {
            Logger.error("Cannot start downloader service for long running operations. Notification provider is missing.");
        }
        final ListenableFuture<ServiceBinder.BindResult> binding = remoteService.bind(new ServiceAction<ServiceBinderInterface>() {
            @Override
            public void execute(ServiceBinderInterface service, ReportCallback callback) throws Throwable {
                service.startBackgroundDownload(callback, 101);
            }
        });
        // The future returned to WorkManager is completed by the listener below, not by startWork
        // itself.
        final SettableFuture<Result> result = SettableFuture.create();
        binding.addListener(new Runnable() {
            @Override
            public void run() {
                try
                {
                    // get() does not block here, because the listener runs on the executor only
                    // after binding has completed.
                    ServiceBinder.BindResult br = binding.get();
                    if (!br.isError)
                    {
                        // statuses other than 0 and 7 also end this run as success
                        switch (br.status)
                        {
                            case 0:
                                result.set(Result.success());
                                break;
                            // Status 7 still reports success but also schedules another download
                            // through WorkScheduler with false.
                            case 7:
                                result.set(Result.success());
                                new WorkScheduler().scheduleDownload(false);
                                break;
                            default:
                                result.set(Result.success());
                                break;
                        }
                    }
                    else
                    {
                        switch (br.status)
                        {
                            // The only error status that returns failure. It also schedules a
                            // download with true, so WorkManager does not rerun this work but a
                            // new one is queued.
                            case 1:
                                result.set(Result.failure());
                                new WorkScheduler().scheduleDownload(true);
                                break;
                            case 2:
                            case 3:
                                if( Logger.isLoggable(3) )
                                    Logger.debug("Remote service call failed with service side exception. Rescheduling. Original error: " + br.message);
                                // Statuses 2 and 3 ask WorkManager to retry this same work, with
                                // no explicit reschedule.
                                result.set(Result.retry());
                                break;
                            // Error statuses 4, 5 and 8 end the work as success, so neither a
                            // retry nor a new schedule follows.
                            case 4:
                            case 5:
                                result.set(Result.success());
                                break;
                            case 8:
                                result.set(Result.success());
                                break;
                            default:
                                // Any error status not listed above retries; for example, an error
                                // with status 7 retries, unlike the non-error case.
                                result.set(Result.retry());
                                break;
                        }
                    }
                    // The executor is released only after the result is set, on both the normal
                    // and the exception path, balancing the acquire in the constructor.
                    ExecutorPool.release(executor);
                }
                catch (Exception e)
                {
                    // binding.get() wraps failures in an ExecutionException, so its cause, when
                    // present, is what the returned future fails with.
                    Throwable cause = e.getCause() != null ? e.getCause() : e;
                    result.setException(cause);
                    ExecutorPool.release(executor);
                }
            }
        }, executor);

        return result;
    }
}
