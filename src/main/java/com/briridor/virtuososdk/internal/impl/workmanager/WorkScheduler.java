/*
 * Schedules one-time background jobs through AndroidX WorkManager: downloads, ad cleanup, asset
 * deletion, licence checks and permission resets. The constructor picks either the in-process
 * WorkManager or the multi-process RemoteWorkManager, and every scheduling method sends its
 * request to whichever of the two it set. Each request goes under a fixed unique work name, and
 * the ExistingWorkPolicy chosen decides whether a new request is chained after existing work,
 * replaces it or is dropped. Download requests are enqueued only when shouldScheduleDownload finds
 * queued, pending or ad work. scheduleBackgroundWork and handleAppLaunch also call other workers'
 * static scheduling helpers before scheduling the download.
 */
package com.briridor.virtuososdk.internal.impl.workmanager;

import android.content.Context;
import android.os.Build;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;
import androidx.work.multiprocess.RemoteWorkManager;

import app.clock.Logger;

import com.briridor.virtuososdk.ads.AdRefreshWorker;
import com.briridor.virtuososdk.autodownload.PlaylistWorker;
import com.briridor.virtuososdk.backplane.ScheduledRequestWorker;
import com.briridor.virtuososdk.di.SdkState;
import com.briridor.virtuososdk.drm.DrmRefreshWorker;
import com.briridor.virtuososdk.internal.interfaces.EngineAssetManager;
import com.briridor.virtuososdk.manager.ExpiryWorker;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.FeatureFlags;

import java.util.concurrent.TimeUnit;

/**
 * This class contains the logic for all of the background work scheduling that occurs using Work Manager.
 */

public class WorkScheduler {

    /**
     * Exactly one of the two managers is set by the constructor and the other is left null; each
     * scheduling method tests workManager first and only then the remote manager.
     */
    private final WorkManager workManager;
    private final RemoteWorkManager multiProcessWorkManager;
    /**
     * Field initialisers run before the constructor body, so engine is already available when the
     * constructor calls engine.getContext().
     */
    private final SdkState engine = CommonUtil.getSdkConfig();
    /**
     * Cached context, used for the foreground check and passed to the other workers' static
     * scheduling helpers.
     */
    private final Context context = engine.getContext();
    /**
     * Copied from the SDK settings once, in the constructor, so a later settings change is not
     * seen by this instance.
     */
    private final boolean playlistEnabled;
    private final boolean adsEnabled;

    /**
     * Creates a work scheduler with the default process state.
     * In this case {@link WorkManager} will be used.
     * To support multiple consumer processes use {@link WorkScheduler#WorkScheduler(boolean)} instead.
     */
    public WorkScheduler() {
        // Delegates with multiprocess false, so the in-process WorkManager is used.
        this(false);
    }

    /**
     * Decides whether a download job is worth enqueuing, checking cheapest first and stopping at
     * the first positive answer. While the app is in the foreground it returns false unless the
     * feature flag is on. Otherwise it returns true if the queue has a current item, else if the
     * pending count is above zero, else (with ad support on) whatever isAllowedInBackground
     * reports. For example, with no current item and 3 pending it returns true without reaching
     * the ad check.
     */
    private boolean shouldScheduleDownload() {
        // If the app is in foreground then don't schedule (unless feature flag is enabled).
        if(!CommonUtil.isAppInBackground(context) && !FeatureFlags.isEnabled()) {
            if (Logger.isLoggable(3)) {
                Logger.debug("app in foreground, not scheduling workmanager download");
            }
            return false;
        }

        EngineAssetManager engineAssetManager = engine.getRegistry();
        boolean willSchedule = engineAssetManager.getQueue2().getCurrentIdentifier() != null;

        if(!willSchedule) {
            // A pending count of zero or less leaves willSchedule false.
            willSchedule = engineAssetManager.getPendingCount() > 0;
        }

        //  If we don't already know we will schedule a download and the SDK has ad support enabled,
        //  check for waiting ad downloads.
        if (!willSchedule && CommonUtil.getSdkSettings().adSupportEnabled)
        {
            // This check reads ad support live from the SDK settings rather than from the
            // adsEnabled field copied at construction.
            willSchedule = engineAssetManager.isAllowedInBackground();
        }

        return willSchedule;
    }


    /**
     * true selects RemoteWorkManager so jobs can be scheduled from more than one process; false
     * selects the in-process WorkManager.
     */
    public WorkScheduler(boolean multiprocess) {
        if(multiprocess) {
            workManager = null;
            multiProcessWorkManager = RemoteWorkManager.getInstance(engine.getContext());
        } else {
            workManager = WorkManager.getInstance(engine.getContext());
            multiProcessWorkManager = null;
        }

        CommonUtil.SdkSettings sdkSettings = CommonUtil.getSdkSettings();
        playlistEnabled = sdkSettings.autoDownloadEnabled;
        adsEnabled = sdkSettings.adSupportEnabled;
    }

    /**
     * Enqueues a network-bound download job under "download_work" with APPEND_OR_REPLACE. While
     * earlier download work is still queued or running, the new job is chained after it. If that
     * earlier work failed or was cancelled, the new job replaces it. Nothing is enqueued when
     * shouldScheduleDownload returns false.
     */
    public void scheduleDownload(boolean withDelay) {

        if(shouldScheduleDownload()) {

            // Constraints
            Constraints.Builder constraintBuilder = new Constraints.Builder();
            constraintBuilder.setRequiredNetworkType(NetworkType.CONNECTED);
            Constraints constraints = constraintBuilder.build();

            // Requests
            WorkRequest.Builder requestBuilder = new OneTimeWorkRequest.Builder(DownloadWorker.class)
                    .setConstraints(constraints)
                    .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                    .addTag("download");

            // If requested, delay the work by 30 minutes.
            if(withDelay) {
                // The delay is counted from the time the job is enqueued; without withDelay the
                // job may run as soon as the network is connected.
                requestBuilder.setInitialDelay(30, TimeUnit.MINUTES);
            }

            // The raw builder was created as a OneTimeWorkRequest.Builder, so the request it
            // builds is a OneTimeWorkRequest.
            OneTimeWorkRequest downloadWorkRequest = (OneTimeWorkRequest)requestBuilder.build();
            if (workManager != null) {
                workManager.enqueueUniqueWork("download_work", ExistingWorkPolicy.APPEND_OR_REPLACE, downloadWorkRequest);
            } else if (multiProcessWorkManager != null) {
                multiProcessWorkManager.enqueueUniqueWork("download_work", ExistingWorkPolicy.APPEND_OR_REPLACE, downloadWorkRequest);
            }
        }
    }

    public void scheduleAdsCleanup() {
        // Uses the ad flag captured at construction; with ads off nothing is scheduled.
        if(adsEnabled) {
            OneTimeWorkRequest adsCleanupRequest = new OneTimeWorkRequest.Builder(AdCleanupWorker.class).build();

            if (workManager != null) {
                // KEEP drops this request while a cleanup under the same name is still queued or
                // running, so repeated calls do not stack cleanups.
                workManager.enqueueUniqueWork("VirtuosoAdsCleanup", ExistingWorkPolicy.KEEP, adsCleanupRequest);
            } else if (multiProcessWorkManager != null) {
                multiProcessWorkManager.enqueueUniqueWork("VirtuosoAdsCleanup", ExistingWorkPolicy.KEEP, adsCleanupRequest);
            }
        }
    }

    /**
     * APPEND chains each delete after earlier ones under "VirtuosoDeleteWorker", so deletes run
     * one at a time. Under APPEND, if an earlier link failed or was cancelled, the appended one
     * ends the same way.
     */
    public void scheduleAssetDelete() {
        OneTimeWorkRequest closeAndDelete = new OneTimeWorkRequest.Builder(AssetDeleteWorker.class).build();
        if (workManager != null) {
            workManager.enqueueUniqueWork("VirtuosoDeleteWorker", ExistingWorkPolicy.APPEND, closeAndDelete);
        } else if (multiProcessWorkManager != null) {
            multiProcessWorkManager.enqueueUniqueWork("VirtuosoDeleteWorker", ExistingWorkPolicy.APPEND, closeAndDelete);
        }
    }

    /**
     * Passes the row id, uuid, asset id, path and state to the delete worker as input data. With
     * delay set, the job waits 10 minutes before it can run. It shares the "VirtuosoDeleteWorker"
     * chain with scheduleAssetDelete, so both kinds of delete run in order.
     */
    public void scheduleAssetDeleteWithData(int id, String uuid, String assetId, String path, int state, boolean delay) {

        Data.Builder builder = new Data.Builder();
        builder.putInt("dbId", id);
        builder.putString("uuidId", uuid);
        builder.putString("assetId", assetId);
        builder.putString("path", path);
        builder.putInt("state", state);
        Data data = builder.build();

        WorkRequest.Builder requestBuilder = new OneTimeWorkRequest.Builder(AssetDeleteWorker.class).setInputData(data);
        if(delay)
            requestBuilder.setInitialDelay(10, TimeUnit.MINUTES);

        OneTimeWorkRequest closeAndDelete = (OneTimeWorkRequest)requestBuilder.build();
        if (workManager != null) {
            workManager.enqueueUniqueWork("VirtuosoDeleteWorker", ExistingWorkPolicy.APPEND, closeAndDelete);
        } else if (multiProcessWorkManager != null) {
            multiProcessWorkManager.enqueueUniqueWork("VirtuosoDeleteWorker", ExistingWorkPolicy.APPEND, closeAndDelete);
        }
    }

    /**
     * Uses the same gate and network constraint as scheduleDownload, with no delay and the KEEP
     * policy. If "download_work" is already queued or running, this request is dropped, so
     * repeated background calls leave a single pending download job.
     */
    public void scheduleDownloadInBackground() {
        if(shouldScheduleDownload()) {
            if (Logger.isLoggable(3)) {
                Logger.debug("Scheduling workmanager download in background");
            }
            // Constraints
            Constraints.Builder constraintBuilder = new Constraints.Builder();
            constraintBuilder.setRequiredNetworkType(NetworkType.CONNECTED);
            Constraints constraints = constraintBuilder.build();

            // Requests
            OneTimeWorkRequest downloadWorkRequest = new OneTimeWorkRequest.Builder(DownloadWorker.class)
                    .setConstraints(constraints)
                    .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                    .addTag("download")
                    .build();

            if (workManager != null) {
                workManager.enqueueUniqueWork("download_work", ExistingWorkPolicy.KEEP, downloadWorkRequest);
            } else if (multiProcessWorkManager != null) {
                multiProcessWorkManager.enqueueUniqueWork("download_work", ExistingWorkPolicy.KEEP, downloadWorkRequest);
            }
        }
    }

    /**
     * Maps a licence error code to an action. 0 only logs. 1 to 10 schedule a verification job 60
     * seconds later once the network is connected, passing the code as "error". Any other value is
     * only logged as a warning.
     */
    public void handleLicenseError(int licenseError) {
        if (Logger.isLoggable(3)) {
            Logger.debug("Handling the license error: " + licenseError);
        }
        switch(licenseError) {
            case 0:
                if (Logger.isLoggable(3)) {
                    Logger.debug("License verifier scheduled but license ok, taking no action");
                }
                break;
            // Codes 1 to 10 fall through to the same branch and differ only in the "error" value
            // passed to the worker.
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:

                // Constraints
                Constraints.Builder constraintBuilder = new Constraints.Builder();
                constraintBuilder.setRequiredNetworkType(NetworkType.CONNECTED);
                Constraints constraints = constraintBuilder.build();

                Data.Builder builder = new Data.Builder();
                builder.putInt("error", licenseError);
                Data data = builder.build();

                OneTimeWorkRequest verifyWorkRequest = new OneTimeWorkRequest.Builder(LicenseVerificationWorker.class)
                        .setConstraints(constraints)
                        .setInitialDelay(60L, TimeUnit.SECONDS)
                        .setInputData(data)
                        .build();
                if (workManager != null) {
                    // APPEND_OR_REPLACE chains checks under "VirtuosoLicenseWorker": error 3 and
                    // then error 5 give two jobs, the second running after the first.
                    workManager.enqueueUniqueWork("VirtuosoLicenseWorker", ExistingWorkPolicy.APPEND_OR_REPLACE, verifyWorkRequest);
                } else if (multiProcessWorkManager != null) {
                    multiProcessWorkManager.enqueueUniqueWork("VirtuosoLicenseWorker", ExistingWorkPolicy.APPEND_OR_REPLACE, verifyWorkRequest);
                }
                break;
            default:
                // For example, 11 or -1 reaches here and nothing is scheduled.
                Logger.warn("SDK cannot handle license error: " + licenseError);
                break;
        }
    }

    /**
     * Enqueues a reset with no input data. APPEND chains it after any reset already under
     * "VirtuosoPermReset".
     */
    public void schedulePermissionReset() {
        OneTimeWorkRequest clearPermWork = new OneTimeWorkRequest.Builder(PermissionResetWorker.class)
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .build();
        if (workManager != null) {
            workManager.enqueueUniqueWork("VirtuosoPermReset", ExistingWorkPolicy.APPEND, clearPermWork);
        } else if (multiProcessWorkManager != null) {
            multiProcessWorkManager.enqueueUniqueWork("VirtuosoPermReset", ExistingWorkPolicy.APPEND, clearPermWork);
        }
    }

    /**
     * Schedules a reset only if at least one of bits 0x40, 0x80, 0x100 or 0x200 is set, which is
     * the same as flags & 0x3C0 being non-zero. For example, 0x41 has 0x40 set and schedules a
     * reset, while 0x01 does nothing.
     */
    public void schedulePermissionResetForFlags(int flags) {
        if ((flags & 0x80) > 0 ||
                (flags & 0x40) > 0 ||
                (flags & 0x200) > 0 ||
                (flags & 0x100) > 0) {

            Data.Builder builder = new Data.Builder();
            // Sets the withFlags marker and the flags value as input data; the plain
            // schedulePermissionReset request carries neither.
            builder.putBoolean("withFlags", true);
            builder.putInt("flags", flags);
            Data data = builder.build();

            OneTimeWorkRequest clearPermWork = new OneTimeWorkRequest.Builder(PermissionResetWorker.class)
                    .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                    .setInputData(data)
                    .build();

            if (workManager != null) {
                // Shares the "VirtuosoPermReset" name with schedulePermissionReset but uses
                // APPEND_OR_REPLACE, so a failed or cancelled earlier reset is replaced instead of
                // failing this one too.
                workManager.enqueueUniqueWork("VirtuosoPermReset", ExistingWorkPolicy.APPEND_OR_REPLACE, clearPermWork);
            } else if (multiProcessWorkManager != null) {
                multiProcessWorkManager.enqueueUniqueWork("VirtuosoPermReset", ExistingWorkPolicy.APPEND_OR_REPLACE, clearPermWork);
            }
        }
    }

    /**
     * Runs the background scheduling in a fixed order: sync request, expiry, DRM refresh, ad
     * refresh and cleanup (ads only), playlist processing (auto-download only), and the gated
     * download last.
     */
    public void scheduleBackgroundWork() {

        ScheduledRequestWorker.requestSyncNow(context, false, 60L);
        ExpiryWorker.runExpiryForProcess(context);
        // The DRM refresh is rescheduled only on API level 18 (JELLY_BEAN_MR2) or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            DrmRefreshWorker.rescheduleRefresh(context);
        }

        if(adsEnabled) {
            AdRefreshWorker.rescheduleAdRefresh(context);
            AdRefreshWorker.scheduleCleanup(context);
        }

        // Playlist processing is started with true here and with false in handleAppLaunch.
        if (playlistEnabled) {
            PlaylistWorker.startPlaylistProcessing(context, true);
        }

        // Last step, and still skipped when shouldScheduleDownload returns false.
        scheduleDownloadInBackground();
    }

    /**
     * Passes the queue refresh and download scheduling to CommonUtil.postToLooper. Ad cleanup runs
     * only when didFinish is true, and playlist processing only when auto-download was enabled at
     * construction.
     */
    public void handleAppLaunch(boolean didFinish) {
        CommonUtil.postToLooper(this::resetAndScheduleDownload);

        if(didFinish) {
            scheduleAdsCleanup();
        }

        if (playlistEnabled) {
            PlaylistWorker.startPlaylistProcessing(context, false);
        }
    }

    /**
     * Refreshes the queue before scheduling, because shouldScheduleDownload reads the queue's
     * current identifier; calling them in the other order could decide on stale state.
     */
    private void resetAndScheduleDownload() {
        // Refresh the queue, then schedule the background download.
        CommonUtil.getSdkConfig().getRegistry().getQueue2().refreshQueue();
        scheduleDownloadInBackground();

    }
}
