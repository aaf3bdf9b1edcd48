/*
 * Schedules and runs a delayed worker that marks an asset's active vast ads for refresh.
 * scheduleRefresh posts a task that enqueues unique work named after the asset, replacing any
 * pending run for that asset. When the work runs, it sets those ads' refresh time to one second
 * ahead and reschedules the general ad refresh. A static last ad id lets callers detect a repeated
 * ad id.
 */
package com.briridor.virtuososdk.ads;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.text.format.DateUtils;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.clock.Logger;

import com.briridor.virtuososdk.database.impl.provider.VastAdColumns;
import com.briridor.virtuososdk.di.SdkHolder;
import com.briridor.virtuososdk.utility.CommonUtil;

import java.util.concurrent.TimeUnit;

public class AdPlayRefreshWorker extends Worker {

    private boolean enabled;
    /**
     * Shared by every caller in the process; it starts at -1 before the first call.
     */
    private static int lastAdId = -1;

    public AdPlayRefreshWorker(Context context, WorkerParameters wp)
    {
        super(context, wp);
        enabled = CommonUtil.getSdkSettings().adSupportEnabled;
    }

    /**
     * Returns true when id matches the previous call's id; otherwise it stores id and returns
     * false. Calls with 4, 4, 5 return false, true, false.
     */
    public static boolean checkAndSetAdId(int id) {
        if (lastAdId == id) {
            return true;
        } else {
            lastAdId = id;
        }
        return false;
    }

    public static void scheduleRefresh(int adId, int assetId, long adRefreshLatencyMs) {
        // The values are passed as Longs in the order the task reads them: ad id, asset id, delay.
        new ScheduleRefreshTask().execute((long)adId, (long) assetId, adRefreshLatencyMs);
    }

    @Override
    public Result doWork() {

        if (!enabled) {
            return Result.success();
        }
        int assetId;

        // Stays as failure when the asset id is missing or not positive, or when no row is
        // updated.
        Result workResult = Result.failure();

        Data inputData = getInputData();
        inputData.getInt("adid", -1);
        assetId = inputData.getInt("assetid", -1);

        // A missing asset id reads as -1, so it fails this check.
        if (assetId>0) {


            ContentValues values = new ContentValues();
            // The new refresh time is the core clock's current time plus one second.
            values.put("refreshTime", new SdkHolder().getCore().getTime() + DateUtils.SECOND_IN_MILLIS);
            try {
                Context context = getApplicationContext();
                int updated = context.getContentResolver().update(VastAdColumns.VastAdUris.getContentUri(CommonUtil.getClientPackage(context)),
                        values, "assetid=? AND inactive=0", new String[]{Integer.toString(assetId)});
                if (updated > 0) {
                    workResult = Result.success();
                    if (Logger.isLoggable(3)) {
                        Logger.debug("Updating ad refresh time for assetid " + assetId + " to now");
                    }
                    // The general ad refresh is rescheduled only after at least one row changed,
                    // so it can pick up the new time.
                    AdRefreshWorker.rescheduleAdRefresh(context);

                } else {
                    Logger.error("Update failed on updating refresh time, rows updated: " + updated);
                }

            } catch (Exception e) {
                Logger.error("Error while updating ad refresh time " + e.getMessage());
                workResult = Result.failure();
            }
        }
        return workResult;
    }

    // Schedules the refresh worker off the calling thread; the unique work name
    // per asset lets a newer refresh replace an older one.
    static class ScheduleRefreshTask extends AsyncTask<Long, Void, Void> {
        /**
         * Runs on the AsyncTask background thread and reads its three arguments by position.
         */
        @Override
        protected Void doInBackground(Long ... longs) {

            WorkManager wfManager = WorkManager.getInstance(CommonUtil.getSdkConfig().getContext());

            int adId = longs[0].intValue();
            int assetId = longs[1].intValue();
            long refreshTime = longs[2];

            // The asset id makes the work name unique per asset; asset 12 gives "adreset12".
            String taskName = "adreset"+Integer.toString(assetId);

            // A delay of 0 or a negative delay becomes 1000 ms, and 30000 stays 30000 ms.
            long delay = (refreshTime>0)? refreshTime : 1000; // 1 second when no positive delay is given

            if (Logger.isLoggable(3)) {
                Logger.debug("Adding refresh task for asset " + assetId + " and ad " + adId + " with delay " + delay);
            }

            Constraints.Builder builder = new Constraints.Builder();
            // The only constraint is battery not low; network state is not required.
            builder.setRequiresBatteryNotLow(true);

            Constraints constraints = builder.build();

            Data.Builder dataBuilder = new Data.Builder();
            dataBuilder.putInt("adid", adId);
            dataBuilder.putInt("assetid", assetId);
            Data data = dataBuilder.build();

            OneTimeWorkRequest reset = new OneTimeWorkRequest.Builder(AdPlayRefreshWorker.class)
                    .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                    .setConstraints(constraints)
                    .setInputData(data)
                    .addTag("adreset")
                    .addTag(taskName)
                    .build();

            // Now enqueue, using replace to ensure only the most recent of these is submitted
            // per asset identifier
            wfManager.enqueueUniqueWork(taskName, ExistingWorkPolicy.REPLACE,reset);

            return null;
        }
    }


}
