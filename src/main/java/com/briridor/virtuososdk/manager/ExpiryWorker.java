package com.briridor.virtuososdk.manager;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;
import androidx.work.multiprocess.RemoteWorkManager;

import app.drm.DrmStatus;
import app.clock.Logger;
import app.clock.NetworkConfig;
import app.download.model.PushSessionState;
import com.briridor.virtuososdk.database.impl.provider.DownloadContentContract;
import com.briridor.virtuososdk.database.impl.provider.WorkManagerUris;
import com.briridor.virtuososdk.di.SdkState;
import com.briridor.virtuososdk.internal.impl.workmanager.VirtuosoBaseWorker;
import com.briridor.virtuososdk.internal.interfaces.EngineAssetManager;
import com.briridor.virtuososdk.utility.CommonUtil;

import java.util.concurrent.TimeUnit;

/**
 * This class is responsible for scanning through the downloaded assets
 * to determine if any have expired and to mark them for expiry if so.
 * <p>  After each run the worker is scheduled again for the next calculated asset expiry
 * or start window, but not sooner than a minimum interval after the last run.
 * </p>
 */
public class ExpiryWorker extends VirtuosoBaseWorker {

    /**
     * Interval in seconds: 300 in verbose mode, 600 otherwise. A run is never scheduled sooner
     * than this after lastExpiryRunTime.
     */
    private final static long minIntervalSeconds = DrmStatus.verbose ? 5 * 60 : 10 * 60; // 5 minutes in verbose mode, 10 otherwise
    /**
     * Static, so it is per process and starts at 0. The first check in a process is therefore
     * never held back by the minimum interval. Only expireContent writes it.
     */
    private static long lastExpiryRunTime = 0L;
    /**
     * Shared by all three queries. Columns are read by name, so their order here does not matter,
     * but every column read must be listed.
     */
    private final static String[] projection = {
            "_id",
            "errorType",
            "uuid",
            "completeTime",
            "firstPlayTime",
            "ead",
            "eap",
            "startWindow",
            "endWindow",
            "expectedSize",
            "contentLength",
            "filePath",
            "downloadPermissionCode",
            "assetId"

    };

    /**
     * Set in q() before expireContent runs, and expireContent uses it directly.
     */
    private ContentResolver resolver;

    public ExpiryWorker(Context appContext, WorkerParameters params) {
        super(appContext, params);
    }

    /**
     * This method is a convenience method for {@link #scheduleNextExpiry(Context, String, EngineAssetManager, boolean, boolean)}.
     * It assumes the current Sdk configuration will be used to create an expiry schedule.
     * @param context Application context
     */
    public static void scheduleExpiry(Context context) {
        SdkState sdkState = CommonUtil.getSdkConfig();
        scheduleNextExpiry(context, sdkState.getAppInfo(), sdkState.getRegistry(), true, true);
    }

    /**
     * Finds the next asset expiry time by looking at all active downloaded assets in the database and checking the
     * reported expiry time.
     * @param ownerId the owner of the assets
     * @param resolver the content resolver to query
     * @param currentTime the current time
     * @return the next expiry time, in seconds from the epoch, UTC.  Adds 2 seconds to the actual
     * time to ensure that a minor clock drift doesn't cause the check to fail.  If no expiry is found then Long.MAX_VALUE is returned.
     */
    private static long queryNextExpiry(String ownerId, ContentResolver resolver, long currentTime)
    {
        // Rows are read in pages of 250 by appending "LIMIT offset, count" to the sort order.
        // Sorting by _id keeps page boundaries stable between queries. For example, the third page
        // is "_id LIMIT 500, 250".
        int startIndex = 0;
        String rowid;
        Uri src = DownloadContentContract.Contract.contentUri(ownerId);
        rowid = "" + startIndex + ", " + 250;
        long earliest = Long.MAX_VALUE;
        // Excludes errorType 11 and keeps rows with a finite end window, or with an after-play or
        // after-download expiry whose clock has started. The minimum also takes in expiries
        // already passed, so the result can lie before currentTime.
        String selection = "errorType<>11 AND (endWindow<9223372036854775807 OR (eap>= 0 AND firstPlayTime> 0) OR (ead>= 0 AND completeTime> 0))";
        Cursor c = null;
        try {
            c = resolver.query(src, projection, selection, null, "_id LIMIT " + rowid);
            // The scan stops at the first empty page. A null cursor ends it with the minimum found
            // so far.
            while (null != c && c.getCount() > 0)
            {
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    long complete = c.getLong(c.getColumnIndex("completeTime"));
                    long firstPlay = c.getLong(c.getColumnIndex("firstPlayTime"));
                    long expires = PermissionManager.computeExpiry(
                            c.getLong(c.getColumnIndex("ead")),
                            c.getLong(c.getColumnIndex("eap")),
                            c.getLong(c.getColumnIndex("endWindow")),
                            complete,
                            firstPlay);
                    if (expires < earliest)
                        earliest = expires;
                    c.moveToNext();
                }
                startIndex += 250;
                rowid = "" + startIndex + ", " + 250;
                c.close();
                c = resolver.query(src, projection, selection, null, "_id LIMIT " + rowid);
            }
        }
        catch (SecurityException e) {
            // Only logged, so the minimum from the pages already read is still returned.
            Logger.error("Security exception in nextExpiry");
        }
        finally {
            if (c != null && !c.isClosed())
                c.close();
        }
        // if we have an asset expiry, set the next check time to be 2 seconds from that.
        if (earliest < Long.MAX_VALUE) {
            // For example, an earliest expiry of 1000 returns 1002.
            earliest += 2;
            if (Logger.isLoggable(Log.DEBUG))
                Logger.debug("Found next content expiry of " + Long.toString(earliest)); //$NON-NLS-1$
        }
        return earliest;
    }

    /**
     * Finds the next asset which is scheduled on a future start window and notifies the queue, asset provider
     * or asset repository for assets whose start window has already been reached.
     * @param ownerId the owner of the assets
     * @param dataInterface provides the uris to notify
     * @param resolver the content resolver to query
     * @param currentTime the current time
     * @return the earliest future start window plus 5 seconds, or Long.MAX_VALUE if none is found
     */
    private static long queryNextStartWindow(String ownerId, EngineAssetManager dataInterface, ContentResolver resolver, long currentTime)
    {
        int startIndex = 0;
        String rowid;
        Cursor c = null;
        Uri src = DownloadContentContract.Contract.contentUri(ownerId);
        // The 10-second margin also catches start windows just reached. Rows whose start window
        // equals their creation time are skipped. For example, with currentTime 1000, rows at 995
        // and 1000 set notify flags, and a row at 1200 ends the scan and returns 1205.
        String selection = "errorType<>11 AND startWindow<>creationTime AND startWindow>" + (currentTime - 10); // subtract 10 for minor clock drift
        boolean notifyDownloaded = false;
        boolean notifyQueue = false;
        boolean notifyDeferred = false;
        long earliest = Long.MAX_VALUE;
        boolean foundOne = false;
        rowid = "" + startIndex + ", " + 250;
        String orderBy = "startWindow ASC LIMIT " + rowid;
        try {
            c = resolver.query(src, projection, selection, null, orderBy);
            // loop until we run out of rows to look at or the next start window is found.
            while (null != c && c.getCount() > 0 && !foundOne)
            {
                // rows are sorted by start window, so the first future one is the earliest
                c.moveToFirst();
                long comp = earliest;
                while (!c.isAfterLast() && !foundOne) {
                    comp = c.getLong(c.getColumnIndex("startWindow"));
                    int errorType = c.getInt(c.getColumnIndex("errorType"));
                    // check here if start window < current time and if so set appropriate flags
                    if (comp <= currentTime) // we will get notifies for the ones which should happen now
                    {
                        // errorType 0 notifies the asset provider, 10 the asset repository, and
                        // any other value the queue.
                        if (0 == errorType) {
                            notifyDeferred = true;
                        } else if (10 == errorType) {
                            notifyDownloaded = true;
                        } else {
                            notifyQueue = true;
                        }
                    }
                    // if > current time use this as the earliest to check, so we get the next one after
                    // everything in the current time/past is handled
                    if (comp > currentTime && comp < earliest) {
                        // Rows are ascending, so the first row past currentTime is the minimum and
                        // ends both loops.
                        earliest = comp;
                        foundOne = true;
                    }
                    c.moveToNext();
                }

                if (!foundOne) {
                    // nothing found in this page, look at the next bunch
                    startIndex += 250;
                    rowid = "" + startIndex + ", " + 250;
                    orderBy = "startWindow ASC LIMIT " + rowid;
                    c.close();
                    c = resolver.query(src, projection, selection, null, orderBy);
                }
            }
        }
        finally {
            // There is no catch here. A query exception reaches the caller after the cursor is
            // closed, and no notifications are sent.
            if (c != null && !c.isClosed())
                c.close();
        }
        // if we have a start window set the next check time to be 5 seconds from that.
        if (earliest < Long.MAX_VALUE) {
            earliest += 5;
            if (Logger.isLoggable(Log.DEBUG))
                Logger.debug("Found next start window of " + earliest + " will ret " + Long.toString(earliest) + "current time is: " + currentTime); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
        // notify appropriate
        if (Logger.isLoggable(Log.DEBUG))
            Logger.debug("will notify queue: " + notifyQueue + " downloaded: " + notifyDownloaded + " deferred: " + notifyDeferred); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        // Each URI is notified at most once per call, even when no future start window exists.
        if (notifyQueue || notifyDeferred || notifyDownloaded) {
            if (notifyQueue) {
                resolver.notifyChange (dataInterface.getQueue().getContentUri(), null);
            }
            if (notifyDeferred) {
                resolver.notifyChange (dataInterface.getAssetProvider().getContentUri(), null);
            }
            if (notifyDownloaded) {
                resolver.notifyChange (dataInterface.getAssetRepository().getContentUri(), null);
            }
        }
        return earliest;
    }

    /**
     * Expires every matching asset whose permission check reports state 4, using workerTag as the
     * owner id. If expiring one row fails, the failure is logged and the scan continues.
     */
    private void expireContent() {
        int startIndex = 0;
        boolean resetIntegrity = false;
        String rowid;
        Cursor c = null;
        Uri src = DownloadContentContract.Contract.contentUri(workerTag);
        try {
            rowid = "" + startIndex + ", " + 250;
            // The time is fixed once, so every page uses the same endWindow cutoff.
            long currentTime = trustedClock.getNext().getOffset();
            String orderBy = "_id LIMIT " + rowid;
            // Unlike queryNextExpiry, only end windows already passed qualify here. Play-based and
            // download-based expiries are decided per row by checkPermission.
            String selection = "errorType<>11 AND (endWindow<" + currentTime + " OR (eap>= 0 AND firstPlayTime> 0) OR (ead>= 0 AND completeTime> 0))";
            c = resolver.query(src, projection, selection, null, orderBy);
            // loop until we run out of rows to look at.
            while (null != c && c.getCount() > 0)
            {
                // A fresh cursor sits before its first row, so moveToNext alone visits every row,
                // including the first.
                while (c.moveToNext()) {
                    String uuid = c.getString(c.getColumnIndex("uuid"));
                    long complTime = c.getLong(c.getColumnIndex("completeTime"));
                    long first = c.getLong(c.getColumnIndex("firstPlayTime"));
                    long afterDate = c.getLong(c.getColumnIndex("ead"));
                    long afterPlay = c.getLong(c.getColumnIndex("eap"));
                    long start = c.getLong(c.getColumnIndex("startWindow"));
                    long end = c.getLong(c.getColumnIndex("endWindow"));
                    PermissionManager manager = new PermissionManager();
                    double bitratePct = manager.resolveRatio((int) c.getLong(c.getColumnIndex("errorType")), c.getDouble(c.getColumnIndex("expectedSize")), c.getDouble(c.getColumnIndex("contentLength")));
                    int expiryStatus = manager.checkPermission(afterDate, afterPlay, start, end, complTime, first, bitratePct, c.getString(c.getColumnIndex("filePath")));
                    // 4 is the expired state
                    if (4 == expiryStatus)
                    {
                        try {
                            if (Logger.isLoggable(Log.DEBUG))
                                Logger.debug("Found expired content(" + uuid + ")"); //$NON-NLS-1$ //$NON-NLS-2$
                            int id = c.getInt(c.getColumnIndex("_id"));
                            dataStore.expire(id);
                            resetIntegrity = true;
                        }
                        catch (Exception e)
                        { Logger.warn("Could not expire content(" + uuid + "): " + e.getMessage()); } //$NON-NLS-1$ //$NON-NLS-2$
                    }
                }
                startIndex += 250;
                rowid = "" + startIndex + ", " + 250;
                orderBy = "_id LIMIT " + rowid;
                c.close();
                c = resolver.query(src, projection, selection, null, orderBy);
            }
            // runs after all expired statuses have been updated
            if (resetIntegrity)
            {
                try {
                    // Queued at most once per run, and only after at least one asset was expired.
                    // A failure to queue is ignored.
                    requestQueue.setValue("reset_integrity", "reset");
                } catch (Exception e) {}
            }
        }
        finally {
            if (c != null)
                c.close();
            // update the time of when we last ran
            lastExpiryRunTime = trustedClock.getOffset();
        }
    }

    /**
     * Schedule next expiry checks up, using the input dataInterface and app context.
     * @param context
     * @param ownerId
     * @param dataInterface
     * @param runNow replace any pending expiry work instead of appending to it
     * @param useMultiProcessEnqueue enqueue through the multi-process work manager
     */
    private static void scheduleNextExpiry(Context context, String ownerId, EngineAssetManager dataInterface, boolean runNow, boolean useMultiProcessEnqueue)
    {
        // With no context nothing is scheduled. This also covers q() when its context stays null.
        if(null == context) {
            return;
        }
        ContentResolver resolver = context.getContentResolver();
        // get the current time
        PushSessionState sessionManager = CommonUtil.getSdkConfig().getCore();
        long now = sessionManager.getNext().getOffset();
        long expiryTime = queryNextExpiry(ownerId, resolver, now);
        long startWindowTime = queryNextStartWindow(ownerId, dataInterface, resolver, now);

        // if the next expiry or start window lies in the future, schedule the worker for the earlier of the two
        if ((expiryTime < Long.MAX_VALUE && expiryTime > now) || (startWindowTime < Long.MAX_VALUE && startWindowTime > now)) {
            long next = expiryTime < startWindowTime ? expiryTime : startWindowTime;
            long delta = next - sessionManager.getOffset();
            if (delta <= 0)
                delta = 1;
            // check to make sure minimum time has passed since running
            long current = sessionManager.getOffset();
            // For example, lastExpiryRunTime 1000, minIntervalSeconds 600, current 1300 and next
            // 1400 give delta 100. Delta is raised to 300, so the run lands at 1600.
            if (current + delta < lastExpiryRunTime + minIntervalSeconds)
                delta = lastExpiryRunTime + minIntervalSeconds - current;

            if (Logger.isLoggable(Log.DEBUG))
                Logger.debug("Scheduling expiry work for " + next + " current time is: " + now + " actual schedule time is: " + (now + delta)); //$NON-NLS-1$
            Constraints.Builder constraints = new Constraints.Builder();
            constraints.setRequiresBatteryNotLow(true);
            Constraints con = constraints.build();
            OneTimeWorkRequest expiryWorkRequest = new OneTimeWorkRequest.Builder(ExpiryWorker.class)
                    .setInitialDelay(delta, TimeUnit.SECONDS)
                    .setConstraints(con)
                    .build();
            // scheduled on the uniquely named expiry work chain
            if(useMultiProcessEnqueue) {
                // With runNow true, REPLACE drops any pending work on the "expiry_work" chain.
                // With runNow false, APPEND adds this request after it.
                RemoteWorkManager.getInstance(context).enqueueUniqueWork("expiry_work"
                        , runNow ? ExistingWorkPolicy.REPLACE : ExistingWorkPolicy.APPEND
                        , expiryWorkRequest);
            } else {
                WorkManager.getInstance(context).enqueueUniqueWork("expiry_work"
                        , runNow ? ExistingWorkPolicy.REPLACE : ExistingWorkPolicy.APPEND
                        , expiryWorkRequest);
            }
        }
        // in case we have passed an expiry or start window, run it now
        else if (expiryTime < Long.MAX_VALUE || startWindowTime < Long.MAX_VALUE) {
            // Reached when every time found is already past. When both are Long.MAX_VALUE, nothing
            // is enqueued and the chain stops until something schedules it again.
            if (Logger.isLoggable(Log.DEBUG))
                Logger.debug("scheduleNextExpiry found an expiry time in the past."); //$NON-NLS-1$
            // check if we have passed enough time since last triggering it, if so run now
            long nextTime = lastExpiryRunTime + minIntervalSeconds;
            long current = sessionManager.getOffset();
            if (current >= nextTime) {
                if (Logger.isLoggable(Log.DEBUG))
                    Logger.debug("Running expiry now"); //$NON-NLS-1$
                if(useMultiProcessEnqueue)
                    enqueueInMultiProcess(context);
                else
                    enqueueInWorkManager(context);
            }
            // if not, schedule it for the future
            else {
                if (Logger.isLoggable(Log.DEBUG))
                    Logger.debug("Insufficient time since last expiry, scheduling for near future"); //$NON-NLS-1$
                // Always positive here, since current is below nextTime.
                long delta = nextTime - current;
                if (Logger.isLoggable(Log.DEBUG))
                    Logger.debug("Scheduling expiry work for " + nextTime + " current time is: " + now + " actual schedule time is: " + (now + delta)); //$NON-NLS-1$

                Constraints.Builder constraints = new Constraints.Builder();
                constraints.setRequiresBatteryNotLow(true);
                Constraints con = constraints.build();
                OneTimeWorkRequest expiryWorkRequest = new OneTimeWorkRequest.Builder(ExpiryWorker.class)
                        .setInitialDelay(delta, TimeUnit.SECONDS)
                        .setConstraints(con)
                        .build();
                if(useMultiProcessEnqueue) {
                    RemoteWorkManager.getInstance(context).enqueueUniqueWork("expiry_work"
                            , runNow ? ExistingWorkPolicy.REPLACE : ExistingWorkPolicy.APPEND
                            , expiryWorkRequest);
                } else {
                    WorkManager.getInstance(context).enqueueUniqueWork("expiry_work"
                            , runNow ? ExistingWorkPolicy.REPLACE : ExistingWorkPolicy.APPEND
                            , expiryWorkRequest);
                }
            }
        }

    }

    /**
     * Enqueue an immediate expiry job through the work manager of this process.
     * @param context
     */
    public static void enqueueInWorkManager(Context context) {
        WorkManager workManager = WorkManager.getInstance(context);
        Constraints.Builder constraintsBuilder = new Constraints.Builder();
        constraintsBuilder.setRequiresBatteryNotLow(true);
        Constraints con = constraintsBuilder.build();
        // Unlike the scheduled requests, no initial delay is set. REPLACE drops any delayed expiry
        // work already pending.
        OneTimeWorkRequest expiryWorkRequest = new OneTimeWorkRequest.Builder(ExpiryWorker.class)
                .setConstraints(con)
                .build();
        // enqueue the item as unique item, taking REPLACE as policy so that any scheduled ones are
        // blown away if we decide to run now.
        workManager.enqueueUniqueWork("expiry_work"
                , ExistingWorkPolicy.REPLACE
                , expiryWorkRequest);
    }

    /**
     * Builds the same request as enqueueInWorkManager, but enqueues it through RemoteWorkManager
     * instead of this process's WorkManager.
     */
    public static void enqueueInMultiProcess(Context context) {
        RemoteWorkManager workManager = RemoteWorkManager.getInstance(context);

        Constraints.Builder constraintsBuilder = new Constraints.Builder();
        constraintsBuilder.setRequiresBatteryNotLow(true);
        Constraints con = constraintsBuilder.build();
        OneTimeWorkRequest expiryWorkRequest = new OneTimeWorkRequest.Builder(ExpiryWorker.class)
                .setConstraints(con)
                .build();
        // enqueue the item as unique item, taking REPLACE as policy so that any scheduled ones are
        // blown away if we decide to run now.

        workManager.enqueueUniqueWork("expiry_work"
                , ExistingWorkPolicy.REPLACE
                , expiryWorkRequest);
    }

    /**
     * Schedule next expiry checks up in the way that fits the current process.
     * @param context
     */
    public static void runExpiryForProcess(Context context) {
        // A remote process enqueues through RemoteWorkManager, and the main process through its
        // own WorkManager, both with REPLACE. Any other process only sends an empty update to the
        // expiry URI. Errors from that update are logged at debug level and dropped.
        NetworkConfig.ProcessInfo.ProcessType processType = NetworkConfig.ProcessInfo.getProcessType(context);
        switch (processType) {
            case REMOTE_PROCESS:
                ExpiryWorker.scheduleExpiry(context);
                break;
            case MAIN_PROCESS:
                SdkState sdkState = CommonUtil.getSdkConfig();
                ExpiryWorker.scheduleExpiryForMainProcess(context, sdkState.getAppInfo(),sdkState.getRegistry());
                break;
            default:
                ContentResolver resolver = context.getContentResolver();
                try {
                    resolver.update(WorkManagerUris.expiryUri(context), new ContentValues(), null, null);
                } catch (Exception e) {
                    if (Logger.isLoggable(Log.DEBUG)) {
                        Logger.debug("Exception is gracefully handled.  Logging for tracking purposes.", e);
                    }
                }
                break;

        }
    }

    /**
     * Schedule next expiry checks up, using the input dataInterface and app context.
     * This method enqueues through the work manager of the current process and is different from
     * {@link #scheduleExpiry(Context)}.
     * @param context
     * @param ownerId
     * @param dataInterface
     */
    public static void scheduleExpiryForMainProcess(Context context, String ownerId, EngineAssetManager dataInterface)
    {
        scheduleNextExpiry(context, ownerId, dataInterface, true, false);
    }

    /**
     * Runs one scan and then always tries to reschedule, whatever the outcome.
     */
    @Override
    public ListenableWorker.Result doWork() {
        ListenableWorker.Result status;
        // The finally block reschedules with APPEND, because REPLACE would cancel this
        // still-running request on the "expiry_work" chain. With a null context nothing is
        // rescheduled.
        try {
            if(null == context) {
                context = getApplicationContext();
            }
            if(null == context) {
                Logger.debug("Returning retry as application context unavailable");
                status = ListenableWorker.Result.retry();
            }
            else {
                // The clock is reset before the scan and stopped in finally. expireContent and the
                // rescheduling read time from it.
                trustedClock.reset();
                resolver = context.getContentResolver();
                trustedClock.getNext();

                if (Logger.isLoggable(Log.DEBUG))
                    Logger.debug("Running expiry check"); //$NON-NLS-1$

                expireContent();
                status = ListenableWorker.Result.success();
            }
        }
        catch (Exception exception) {
            Logger.warn("Error in expiry worker: " + exception.getMessage(), exception);
            // Reported as success so the request appended to the chain in finally still runs.
            status = ListenableWorker.Result.success();
        } finally {
            // always reschedule this worker for the next expiry check time
            scheduleNextExpiry(context, workerTag, dataStore, false, false);
            if (trustedClock != null) trustedClock.stop();
        }
        return status;
    }
}
