package com.briridor.virtuososdk.internal.impl.workmanager;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import app.clock.Logger;

public class PermissionCheckWorker extends VirtuosoBaseWorker
{
    /**
     * @see VirtuosoBaseWorker.VirtuosoBaseWorker
     *
     */
    public PermissionCheckWorker(@NonNull Context context, @NonNull WorkerParameters workerParams)
    {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork()
    {
        // Logs at error level and reports success; no permission state is read or changed here.
        Logger.error("Doing permission check work");
        return ListenableWorker.Result.success();
    }
}
