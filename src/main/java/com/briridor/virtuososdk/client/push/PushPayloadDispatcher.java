/*
 * Turns the keys of a push payload into background work. "download_available" schedules a
 * permission reset through WorkScheduler. "analytics_sync" posts a forced sync request to a
 * looper, and if that request cannot be scheduled it is retried once after one second. Values are
 * only logged, and other keys are ignored.
 */
package com.briridor.virtuososdk.client.push;

import android.content.Context;
import android.util.Log;

import com.briridor.virtuososdk.backplane.ScheduledRequestWorker;
import com.briridor.virtuososdk.internal.impl.workmanager.WorkScheduler;
import com.briridor.virtuososdk.utility.CommonUtil;

import app.clock.Logger;

import java.util.Map;

/**
 * This class dispatches the payload of a push message by scheduling the matching background work.
 */
class PushPayloadDispatcher
{
    private Context context = null;

    public PushPayloadDispatcher(Context context)
    {
        this.context = context;
    }

    /**
     * Second and last attempt; a failure here is logged and is not retried.
     */
    private void retryScheduleSync()
    {
        if(!ScheduledRequestWorker.requestSyncNowWithFlags(context, true, false, false))
        {
            Logger.error("Failed on retry to schedule sync from push message");
        } else {
            if (Logger.isLoggable(Log.DEBUG))
                Logger.debug("Scheduled force sync from push message");
        }
    }

    private void scheduleSyncWithRetry()
    {
        if (!ScheduledRequestWorker.requestSyncNowWithFlags(context, true, false, false))
        {
            Logger.error("Failed to schedule sync from push message");
            // Retries once after 1000 ms through the same looper.
            CommonUtil.postToLooperDelayed(this::retryScheduleSync, 1000L);
        } else {
            if (Logger.isLoggable(Log.DEBUG))
                Logger.debug("Scheduled force sync from push message");
        }
    }

    /**
     * Dispatch the payload from a push message to our work manager to take appropriate action
     * @param source Identity of the push provider
     * @param payloads map of key-value pairs
     */
    public void dispatchPayload(String source, Map<String, String> payloads)
    {
        boolean sync = false;
        boolean newDownloads = false;
        for (Map.Entry<String, String> payload : payloads.entrySet())
        {
            String key = payload.getKey();
            String value = payload.getValue();
            if( Logger.isLoggable(Log.DEBUG) )
                Logger.debug("Push payload: " + key + "/" + value);
            // Keys match exactly and case-sensitively. Each flag stays true once set, so
            // duplicates and order do not matter, and an empty map schedules nothing.
            sync = sync || "analytics_sync".equals(key);
            newDownloads = newDownloads || "download_available".equals(key);
        }
        if (newDownloads || sync)
        {
            if( Logger.isLoggable(Log.DEBUG) )
                Logger.debug("Scheduling actions from push");
            if (newDownloads)
            {
                WorkScheduler scheduler = new WorkScheduler();
                scheduler.schedulePermissionReset();
            }
            if (sync)
            {
                // The sync request is posted to the looper rather than made inline.
                CommonUtil.postToLooper(this::scheduleSyncWithRetry);
            }

        }
    }

}
