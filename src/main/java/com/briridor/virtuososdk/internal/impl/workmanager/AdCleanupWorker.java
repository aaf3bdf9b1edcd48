/*
 * Purges expired ads in one pass: an AdExpiryCleaner is built from the application's content
 * resolver and the injected workerTag, then purgeExpired runs.
 */
package com.briridor.virtuososdk.internal.impl.workmanager;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.briridor.virtuososdk.ads.AdExpiryCleaner;

public class AdCleanupWorker extends VirtuosoBaseWorker
{

    /**
     * @see VirtuosoBaseWorker.VirtuosoBaseWorker
     */
    public AdCleanupWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams)
    {
        super(appContext, workerParams);
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork()
    {
        new AdExpiryCleaner(getApplicationContext().getContentResolver(), workerTag).purgeExpired();
        // A normal return always reports success, so WorkManager does not retry this run.
        return ListenableWorker.Result.success();
    }
}
