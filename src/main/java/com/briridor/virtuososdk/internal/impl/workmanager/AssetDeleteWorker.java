/*
 * Deletes cached assets through the injected AssetRemover. With a non-negative dbId it passes one
 * asset's dbId, uuid, asset id, path and state to matchesAsset; otherwise it calls remove(). A
 * false result from either call asks WorkManager to retry.
 */
package com.briridor.virtuososdk.internal.impl.workmanager;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

public class AssetDeleteWorker extends VirtuosoBaseWorker
{

    /**
     * @see VirtuosoBaseWorker.VirtuosoBaseWorker
     */
    public AssetDeleteWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams)
    {
        super(appContext, workerParams);
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork()
    {
        boolean result;

        // dbId defaults to -1 when absent, so work queued without a dbId takes the remove()
        // branch; a dbId of 0 still counts as an asset.
        int dbId = getInputData().getInt("dbId", -1);
        if (dbId >= 0)
        {
            Data inputData = getInputData();
            result = cache.matchesAsset(dbId,inputData.getString("uuidId"),inputData.getString("assetId"),inputData.getString("path"), inputData.getInt("state", 0));
        }
        else
        {
            result = cache.remove();
        }

        return result ? ListenableWorker.Result.success() : ListenableWorker.Result.retry();
    }
}
