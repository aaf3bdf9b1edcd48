/*
 * Resets download permissions through the data store's permission manager, then queues a
 * background download on every path. Without withFlags it calls resetMdaPermissions and
 * resetMacPermissions; with it, the flags integer decides which groups are reset. Like
 * DownloadWorker, it supplies its own foreground notification, here marked with a permission-reset
 * start reason.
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
import com.briridor.virtuososdk.utility.CommonUtil;

import app.clock.Logger;

public class PermissionResetWorker extends VirtuosoBaseWorker {
    /**
     * Null when no provider is configured; getForegroundInfoAsync then falls back to the
     * superclass default.
     */
    IForegroundNotificationProvider notificationProvider;

    /**
     * @see VirtuosoBaseWorker.VirtuosoBaseWorker
     *
     */
    public PermissionResetWorker(@NonNull Context context, @NonNull WorkerParameters workerParams)
    {
        super(context, workerParams);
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
            CommonUtil.postToLooper(new Runnable() {
                @Override
                public void run() {
                    Intent ni = new Intent();
                    ni.setAction(Common.serviceStartAction);
                    // This start-reason extra is the only difference from the intent that
                    // DownloadWorker builds.
                    ni.putExtra(VirtuosoBaseWorker.NOTIFICATION_START_REASON_NAME,VirtuosoBaseWorker.PERMISSION_RESET_START_REASON);

                    Notification n = notificationProvider.getForegroundNotification(getApplicationContext(), null, ni);

                    ForegroundInfo fi;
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

    @NonNull
    @Override
    public ListenableWorker.Result doWork()
    {
        // Defaults to false, so work queued without input takes the two-group reset path.
        boolean all = getInputData().getBoolean("withFlags", false);
        Logger.debug("Permission reset worker started with flags " + all);
        if (!all)
        {
            dataStore.getPermissionManager().resetMdaPermissions();
            dataStore.getPermissionManager().resetMacPermissions();
        }
        else
        {
            // A missing flags value reads as 0, which fails the check below and resets nothing.
            int flags = getInputData().getInt("flags", 0);
            // At least one of these four bits must be set before any of the three higher bits is
            // looked at.
            if ((flags & 0x80) > 0 || (flags & 0x40) > 0 ||
                    (flags & 0x200) > 0 || (flags & 0x100) > 0)
            {
                // When all three higher bits are set, a single resetAllPermissions call replaces
                // the three separate ones.
                if ((flags & 0x1000000) > 0 && ((flags & 0x2000000) > 0) &&
                        ((flags & 0x4000000) > 0)) {
                    Logger.debug("Resetting all permissions");
                    dataStore.getPermissionManager().resetAllPermissions();
                }
                else {
                    // Otherwise each set bit resets its own group. Example: flags 0x80 | 0x1000000
                    // | 0x4000000 resets MDA and MAC but not MAD, while 0x1000000 alone fails the
                    // first check and resets nothing.
                    if ((flags & 0x1000000) > 0) {
                        Logger.debug("Resetting MDA permissions");
                        dataStore.getPermissionManager().resetMdaPermissions();
                    }
                    if ((flags & 0x2000000) > 0) {
                        Logger.debug("Resetting MAD permissions");
                        dataStore.getPermissionManager().resetMadPermissions();
                    }
                    if ((flags & 0x4000000) > 0) {
                        Logger.debug("Resetting MAC permissions");
                        dataStore.getPermissionManager().resetMacPermissions();
                    }
                }

            }
        }
        // tell the downloader queue to try again
        WorkScheduler scheduler = new WorkScheduler();
        // Reached on every path, including when no permission was reset, and the work then reports
        // success.
        scheduler.scheduleDownloadInBackground();
        return ListenableWorker.Result.success();
    }
}
