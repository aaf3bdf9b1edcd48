/*
 * Android WorkManager worker plus static helpers for the SDK's backplane requests. The
 * update-style helpers pass a request to a content URI from WorkManagerUris through
 * ContentResolver.update, carrying flags in ContentValues, and report failure only by logging or a
 * false return. The schedule helpers enqueue this same class with WorkManager: a 12-hour periodic
 * sync and a forced one-time sync, both tagged RUN_SYNC, plus one-time requests keyed by tag. When
 * WorkManager runs the worker, doWork picks the action from the request's tags, starts the SDK
 * session first and stops it last, and maps the outcome to success or retry.
 */
package com.briridor.virtuososdk.backplane;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.briridor.common.comms.internal.ServerResponse;
import com.briridor.virtuososdk.database.impl.provider.WorkManagerUris;
import com.briridor.virtuososdk.di.SdkHolder;
import com.briridor.virtuososdk.internal.interfaces.EngNotifier;
import com.briridor.virtuososdk.utility.CommonUtil;

import app.clock.Logger;
import app.download.model.PushSessionState;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class ScheduledRequestWorker extends Worker {

    /**
     * Gates recording in doWork; together with requestType it decides whether a removed-download
     * response is passed to ResponseRecorder.
     */
    private static boolean saveServerResponses;
    /**
     * Shared with ResponseRecorder, which appends each recorded response here.
     */
    protected static List<ServerResponse> responses;
    /**
     * Compared with DOWNLOAD_REMOVED_RESPONSE in doWork to choose which request's responses are
     * recorded.
     */
    protected static String requestType;

    public ScheduledRequestWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /**
     * Requests an asset-viewed send by updating its WorkManagerUris URI with empty values; any
     * exception, such as a failing provider, is logged and swallowed, so callers never see it.
     */
    public static void scheduleAssetViewed(Context context) {
        try {
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            resolver.update(WorkManagerUris.assetsViewedRequestUri(context), values, null, null);
            if (Logger.isLoggable(3))
                Logger.debug("Scheduling asset viewed request");
        } catch (Exception err) {
            Logger.warn("Could not schedule asset viewed request" + err.getMessage());
        }
    }

    /**
     * Asks for an immediate backplane sync. A negative timeout is stored as sync_interval 1, so a
     * timeout of -5 gives 1, while 0 and 300 pass through unchanged. Returns true when the update
     * call returns without throwing; the updated row count is not checked.
     */
    public static boolean requestSyncNow(Context context, boolean force, long timeout) {
        try {
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put("sync_interval", Long.valueOf(timeout < 0 ? 1 : timeout));
            values.put("force", Boolean.valueOf(force));
            if (Logger.isLoggable(3)) {
                Logger.debug("Requesting backplane sync now");
            }
            resolver.update(WorkManagerUris.backplaneSyncUri(context), values, null, null);
        } catch (Exception err) {
            Logger.warn("Could not run backplane sync now: " + err.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Uses the same URI as runDownloadEndPermissionNow, but sends no run_now flag in the values.
     */
    public static void scheduleDownloadEndPermission(Context context) {
        try {
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            resolver.update(WorkManagerUris.downloadEndRequestUri(context), values, null, null);
            if (Logger.isLoggable(3))
                Logger.debug("Scheduling download end permission request");
        } catch (Exception err) {
            Logger.warn("Could not schedule download end permission request" + err.getMessage());
        }
    }

    /**
     * Uses the same URI as runDownloadRemovedNow, without the run_now flag.
     */
    public static void scheduleDownloadRemoved(Context context) {
        try {
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            resolver.update(WorkManagerUris.downloadRemovedRequestUri(context), values, null, null);
            if (Logger.isLoggable(3))
                Logger.debug("Scheduling download removed request");
        } catch (Exception err) {
            Logger.warn("Could not schedule download removed request" + err.getMessage());
        }
    }

    /**
     * Uses the background request URI rather than the assets-viewed URI, though it logs the same
     * messages as scheduleAssetViewed.
     */
    public static void scheduleAssetViewedUpdate(Context context) {
        try {
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            resolver.update(WorkManagerUris.backgroundRequestUri(context), values, null, null);
            if (Logger.isLoggable(3))
                Logger.debug("Scheduling asset viewed request");
        } catch (Exception err) {
            Logger.warn("Could not schedule asset viewed request" + err.getMessage());
        }
    }

    /**
     * Variant of requestSyncNow that always sends sync_interval -1, where requestSyncNow clamps
     * negatives to 1, and adds the remind and lockheld flags.
     */
    public static boolean requestSyncNowWithFlags(Context context, boolean force, boolean remind, boolean lockHeld) {
        try {
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put("sync_interval", -1);
            values.put("force", Boolean.valueOf(force));
            values.put("remind", Boolean.valueOf(remind));
            values.put("lockheld", Boolean.valueOf(lockHeld));
            if (Logger.isLoggable(3)) {
                Logger.debug("Requesting backplane sync now");
            }
            resolver.update(WorkManagerUris.backplaneSyncUri(context), values, null, null);
        } catch (Exception err) {
            Logger.warn("Could not run backplane sync now: " + err.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Cancels every request tagged RUN_SYNC, which covers both the periodic sync from
     * scheduleSyncWorker and the forced one-time sync from scheduleSyncWorkerDelayed.
     */
    public static void cancelSyncSchedule(Context context) {
        WorkManager workManager = WorkManager.getInstance(context);
        if (Logger.isLoggable(3)) {
            Logger.debug("Cancelling sync schedule with workmanager");
        }
        workManager.cancelAllWorkByTag("RUN_SYNC");
    }

    /**
     * Sends lock true with the caller's id as hash to the sync lock URI. A true result only means
     * the update did not throw; it does not report whether the lock was granted.
     */
    public static boolean acquireSyncLock(Context context, String id) {
        try {
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put("lock", Boolean.valueOf(true));
            values.put("hash", id);
            if (Logger.isLoggable(3)) {
                Logger.debug("Requesting sync lock");
            }
            resolver.update(WorkManagerUris.syncLockUri(context), values, null, null);
        } catch (Exception err) {
            Logger.warn("Could not get sync lock: " + err.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Counterpart of acquireSyncLock on the same URI, with lock false and the id again sent as
     * hash; the same rule holds that true only means no exception.
     */
    public static boolean releaseSyncLock(Context context, String id) {
        try {
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put("lock", Boolean.valueOf(false));
            values.put("hash", id);
            if (Logger.isLoggable(3)) {
                Logger.debug("Requesting release sync lock");
            }
            resolver.update(WorkManagerUris.syncLockUri(context), values, null, null);
        } catch (Exception err) {
            Logger.warn("Could not get sync lock: " + err.getMessage());
            return false;
        }
        return true;
    }


    // Schedule a one-time forced sync worker
    public static void scheduleSyncWorkerDelayed(Context context, long interval) {
        // The unique name force with REPLACE means a second call cancels the pending forced run
        // and restarts its delay. For example, calls at 0 and 30 seconds, each with interval 60,
        // give one run at about 90 seconds.
        WorkManager workManager = WorkManager.getInstance(context);

        //Create a constraint for the worker to only run when the network is connected
        Constraints.Builder builder = new Constraints.Builder();
        builder.setRequiredNetworkType(NetworkType.CONNECTED);
        Constraints constraints = builder.build();

        // Schedule the WorkManager request
        if (Logger.isLoggable(3)) {
            Logger.debug("Scheduling sync worker with initial delay: " + interval + " seconds");
        }
        //mark the run as forced
        Data.Builder data = new Data.Builder();
        // doWork reads this flag; periodic sync requests carry no input data, so they read force
        // as false.
        data.putBoolean("force", true);
        Data d = data.build();

        // Because the run is also tagged RUN_SYNC, doWork treats it as a sync and
        // cancelSyncSchedule removes it. Under linear backoff each retry waits 5 minutes longer
        // than the one before: 5, then 10, then 15.
        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(ScheduledRequestWorker.class)
                .setConstraints(constraints) // Set constraints
                .setInitialDelay(interval, TimeUnit.SECONDS) // Set initial delay
                .setInputData(d)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 5, TimeUnit.MINUTES)
                .addTag("RUN_SYNC")
                .build();

        workManager.enqueueUniqueWork("force",
                ExistingWorkPolicy.REPLACE,
                workRequest
        );
    }

    public static void runDownloadEndPermissionNow(Context context) {
        try {
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put("run_now", Boolean.valueOf(true));
            resolver.update(WorkManagerUris.downloadEndRequestUri(context), values, null, null);
            if (Logger.isLoggable(3))
                Logger.debug("Scheduling download end permission request");
        } catch (Exception err) {
            Logger.warn("Could not run now download end permission request" + err.getMessage());
        }
    }

    public static void runDownloadRemovedNow(Context context) {
        try {
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put("run_now", Boolean.valueOf(true));
            resolver.update(WorkManagerUris.downloadRemovedRequestUri(context), values, null, null);
            if (Logger.isLoggable(3)) {
                Logger.debug("Scheduling download removed request");
            }
        } catch (Exception err) {
            Logger.warn("Could not schedule download removed request" + err.getMessage());
        }
    }

    /**
     * Enqueues a one-time run of this worker whose tag selects the action in doWork. A tag that
     * doWork does not check leaves success false, so that run ends in retry.
     */
    public static void scheduleOneTimeRequest(Context context, String tag) {
        //schedule a oneshot request to spawn a work request
        WorkManager workManager = WorkManager.getInstance(context);

        //Create a constraint for the worker to only run when the network is connected
        Constraints.Builder builder = new Constraints.Builder();
        builder.setRequiredNetworkType(NetworkType.CONNECTED);
        Constraints constraints = builder.build();

        // Schedule the WorkManager request
        OneTimeWorkRequest.Builder workRequestBuilder = new OneTimeWorkRequest.Builder(ScheduledRequestWorker.class)
                .setConstraints(constraints) // Set constraints
                .setBackoffCriteria(BackoffPolicy.LINEAR, 5, TimeUnit.MINUTES)
                .addTag(tag);

        // Only viewed requests wait 10 seconds. Because the unique name is the tag and the policy
        // is REPLACE, repeated viewed calls within that window restart the delay and collapse into
        // one run.
        if (tag.equals("VIEWED")) {
            //Delay for viewed requests
            workRequestBuilder.setInitialDelay(10, TimeUnit.SECONDS);
        }

        OneTimeWorkRequest workRequest = workRequestBuilder.build();

        workManager.enqueueUniqueWork(tag,
                ExistingWorkPolicy.REPLACE,
                workRequest
        );
    }

    /**
     * Schedules the periodic sync, which repeats every 12 hours; interval sets only the first
     * delay, in seconds.
     */
    public static void scheduleSyncWorker(Context context, long interval) {
        WorkManager workManager = WorkManager.getInstance(context);

        //An interval of 0 only schedules the default sync when no unfinished sync work exists
        if (interval == 0) {
            try {
                // get() blocks until WorkManager returns the infos. Any unfinished RUN_SYNC work,
                // periodic or forced one-time, stops the call here; if the lookup throws, the
                // check is skipped and scheduling goes ahead.
                List<WorkInfo> statuses = workManager.getWorkInfosByTag("RUN_SYNC").get();
                if (statuses.size() > 0) {
                    for (WorkInfo status : statuses) {
                        if (!status.getState().isFinished()) {
                            if (Logger.isLoggable(3)) {
                                Logger.debug("Future work already scheduled for sync, not rescheduling");
                            }
                            return;
                        }
                    }

                }
            } catch (Exception err) {
                if (Logger.isLoggable(3)) {
                    Logger.debug("Issue checking existing worker for sync scheduling");
                }
            }
            //Default interval is 12 hours
            interval = TimeUnit.HOURS.toSeconds(12);
        }

        //Constraint for the worker to only run when the network is connected
        Constraints.Builder builder = new Constraints.Builder();
        builder.setRequiredNetworkType(NetworkType.CONNECTED);
        Constraints constraints = builder.build();

        if (Logger.isLoggable(3)) {
            // With interval 0 and nothing pending, this logs 43200 seconds, the 12-hour default
            // from TimeUnit.HOURS.toSeconds(12).
            Logger.debug("Scheduling sync worker with initial delay: " + interval + " seconds");
        }

        // REPLACE on the unique name RUN_SYNC cancels any existing periodic sync, so a nonzero
        // interval always resets the schedule, even when a sync is already pending.
        PeriodicWorkRequest workRequest = new PeriodicWorkRequest.Builder(ScheduledRequestWorker.class, 12, TimeUnit.HOURS)
                .setInitialDelay(interval, TimeUnit.SECONDS) // Set initial delay
                .setConstraints(constraints) // Set constraints
                .addTag("RUN_SYNC")
                .build();

        //Using enqueueUniquePeriodicWork to enqueue the work.
        workManager.enqueueUniquePeriodicWork("RUN_SYNC",
                ExistingPeriodicWorkPolicy.REPLACE,
                workRequest
        );
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        // Every path that returns normally replaces this failure with success or retry.
        ListenableWorker.Result ans = ListenableWorker.Result.failure();
        SdkHolder holder = new SdkHolder();
        PushSessionState session = null;
        try {
            Context context = getApplicationContext();
            // Initialises the SDK from the application context before any request is sent; session
            // stays null if this throws, which the finally block checks before calling stop.
            CommonUtil.initializeSdk(context.getApplicationContext());
            session = holder.getCore();
            session.start();
            ServerResponse response = null;
            boolean success = false;
            EngNotifier engNotifier = CommonUtil.getSdkConfig().getHandler();
            // Tags are checked in this order and only the first match runs, so a request carrying
            // several of these tags performs one action.
            if(getTags().contains("END_PERMISSION")){
                // Each branch locks on its tag's string literal. Identical literals are one
                // interned object, so runs of the same kind in this process take turns.
                synchronized ("END_PERMISSION") {
                    try {
                        if (Logger.isLoggable(3))
                            Logger.debug("Running scheduled download end permission request");
                        // onStart() releases the lock in the finally block, so every onFinish() is
                        // paired with an onStart() even if the send throws.
                        engNotifier.onFinish();
                        // An exception here still runs onStart, then reaches the outer catch and
                        // yields retry.
                        response = BackplaneAssetSync.sendDownloadComplete(context);
                    } finally {
                        engNotifier.onStart();
                    }
                }
            }else if(getTags().contains("REMOVED")){
                synchronized ("REMOVED") {
                    try {
                        if (Logger.isLoggable(3))
                            Logger.debug("Running scheduled download removed request");
                        engNotifier.onFinish();
                        response = BackplaneAssetSync.sendDownloadRemoved(context);
                        // Recording applies only to removed-download sends, and only after the
                        // send has returned a response.
                        if(saveServerResponses && requestType.equals("DOWNLOAD_REMOVED_RESPONSE")){
                            Logger.debug("Saving Server Response...");
                            ResponseRecorder.record(response);
                        }
                    } finally {
                        engNotifier.onStart();
                    }

                }
            }else if(getTags().contains("VIEWED")){
                synchronized ("VIEWED") {
                    try {
                        if (Logger.isLoggable(3))
                            Logger.debug("Running scheduled asset viewed request");
                        engNotifier.onFinish();
                        response = BackplaneAssetSync.sendAssetsViewed(context);
                    } finally {
                        engNotifier.onStart();
                    }
                }
            }else if(getTags().contains("RUN_SYNC")){
                synchronized ("RUN_SYNC") {
                    if (Logger.isLoggable(3))
                        Logger.debug("Running sync " + System.currentTimeMillis());
                    //Force is set in the input data of one-time sync requests
                    boolean force = getInputData().getBoolean("force",false);
                    // force comes from input data: true for the one-time run from
                    // scheduleSyncWorkerDelayed and false for the periodic run, giving
                    // onStateChanged(true, false, false) or onStateChanged(false, true, false).
                    engNotifier.onStateChanged(force, !force, false);
                    if (Logger.isLoggable(3))
                        Logger.debug("Running sync complete" + System.currentTimeMillis());
                    // A sync counts as success once onStateChanged returns; no response is checked.
                    success = true;
                }
            }
            // A null response leaves success false. End-permission also accepts
            // isRecoverableResult, and viewed or removed requests accept error code 0.
            if(response != null) {
                // Sync runs leave response null, so the success set inside the sync branch stands.
                if(getTags().contains("END_PERMISSION")){
                    success = response.isCancelled() || CommonUtil.isRecoverableResult(response);
                }else if (getTags().contains("VIEWED") || getTags().contains("REMOVED")) {
                    // For example, a viewed send whose response code is 0 succeeds, while any
                    // other code that is not a cancellation returns retry, and WorkManager runs
                    // the send again after backoff.
                    success = response.isCancelled() || response.getServerError().getResponseData().getResponseCode() == 0;
                }
            }
            ans = success ? ListenableWorker.Result.success() : ListenableWorker.Result.retry();
        } catch (Exception e) {
            Logger.error("Error in scheduled request worker: " + e.getMessage(), e);
            // Exceptions from initialisation, session start or a send all end in retry rather than
            // failure.
            ans = ListenableWorker.Result.retry();
        }finally {
            if (session != null) {
                // Stops the session started above whatever the outcome, including retry and
                // exceptions.
                session.stop();
            }
        }
        return ans;
    }
}
