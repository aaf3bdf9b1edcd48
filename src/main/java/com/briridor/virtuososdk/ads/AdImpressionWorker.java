/*
 * WorkManager worker that sends every stored ad impression through a fresh AdImpressionSender. It
 * finishes at once with success when ad support is disabled.
 */
package com.briridor.virtuososdk.ads;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.clock.Logger;

import com.briridor.virtuososdk.utility.CommonUtil;

public class AdImpressionWorker extends Worker {

    private boolean enabled;

    public AdImpressionWorker(Context context, WorkerParameters wp)
    {
        super(context, wp);
        // The setting is read when the worker is constructed, not when doWork runs.
        enabled = CommonUtil.getSdkSettings().adSupportEnabled;
    }

    @Override
    public Result doWork() {

        if (!enabled) {
            return Result.success();
        }

        // Defaults to retry, so WorkManager runs the worker again unless every impression is
        // delivered.
        Result workResult = Result.retry();

        try {

            Context context = CommonUtil.getAppContext();

            if (Logger.isLoggable(3)) {
                Logger.debug("Running worker for ad impressions");
            }

            AdImpressionSender impressionSender = new AdImpressionSender(context);
            boolean result = impressionSender.flushImpressions();
            if (result)
            {
                workResult = Result.success();
            }
            if (Logger.isLoggable(3)) {
                Logger.debug("Completed worker for ad impressions");
            }
        } catch (Exception e) {
            Logger.warn("Error in worker for ad impressions: " + e.getMessage());
            // An exception ends the work as failed, and it is not retried.
            workResult = Result.failure();
        }

        return workResult;
    }
}
