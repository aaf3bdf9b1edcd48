/*
 * Schedules and runs background DRM license renewal through WorkManager. triggerRefresh and
 * rescheduleRefresh choose a route by process type: the remote process uses RemoteWorkManager, the
 * main process uses WorkManager, and any other process forwards the request as an update on a
 * content provider URI. scheduleRefresh scans fragment rows of fileType 7 for the earliest renewal
 * time and enqueues one delayed, tagged request that replaces earlier ones. enqueueManualRefresh
 * enqueues a request for a single asset uuid. When the worker runs, doWork either refreshes that
 * one asset or, with auto-renew enabled, finds every asset whose fragments are due and refreshes
 * each license, holding the trusted clock for the whole run.
 */
package com.briridor.virtuososdk.drm;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;
import androidx.work.multiprocess.RemoteWorkManager;

import app.clock.Logger;
import app.clock.NetworkConfig;

import com.briridor.virtuososdk.database.impl.provider.AssetContract;
import com.briridor.virtuososdk.database.impl.provider.FragmentContract;
import com.briridor.virtuososdk.database.impl.provider.WorkManagerUris;
import com.briridor.virtuososdk.di.SdkHolder;
import com.briridor.virtuososdk.interfaces.toolkit.IdentifierFactory;
import com.briridor.virtuososdk.internal.impl.LicenseManagerProvider;
import com.briridor.virtuososdk.internal.impl.SettingsConfig;
import com.briridor.virtuososdk.internal.impl.workmanager.VirtuosoBaseWorker;
import com.briridor.virtuososdk.internal.interfaces.EngSettings;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.utility.CommonUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

/**
 * Worker class to refresh renewable DRM licences
 */
public class DrmRefreshWorker extends VirtuosoBaseWorker {
    /** The injected engine settings and the provider authority (both set by the base constructor). */
    private final EngSettings settings = component;
    /**
     * Instance field initializers run after super(context, params) returns, so context and
     * component are already set when this line runs.
     */
    private final String clientId = CommonUtil.getClientPackage(context);

    public DrmRefreshWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    /**
     * Queries the client's asset table by uuid and builds the asset from the first matching row.
     * Returns null when no row matches or the query gives no cursor. The cursor is closed in
     * finally even if building the asset throws.
     */
    private IEngVSegmentedFile findAssetByUuid(String uuid) {
        Context c = getApplicationContext();
        ContentResolver resolver = c.getContentResolver();
        String clientID = CommonUtil.getClientPackage(c);
        Cursor cursor = null;
        IEngVSegmentedFile asset = null;
        try {
            AssetContract.AssetContentContract assets = null;
            cursor = resolver.query(assets.contentUri(clientID), com.briridor.virtuososdk.database.impl.provider.AssetContract.columnNames, "uuid=?", new String[] {uuid}, null);
            if (cursor != null && cursor.moveToFirst()) {
                asset = (IEngVSegmentedFile)IdentifierFactory.fromSegmentedCursor(cursor);
            }

        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }
        return asset;
    }

    /**
     * Collects the distinct assets whose fileType 7 fragments are due for renewal. The query
     * applies a coarse time filter, and the loop then applies stricter per-errorType ages and
     * resolves each eligible fragment's parentUuid to its asset.
     */
    private ArrayList<IEngVSegmentedFile> findExpiredAssets() {
        Context c = getApplicationContext();
        ContentResolver resolver = c.getContentResolver();
        Cursor cursor = null;
        ArrayList<IEngVSegmentedFile> results = new ArrayList<>();
        String[] proj = new String[] {"parentUuid", "errorType", "modifyTime"};

        long now = trustedClock.currentTime();
        // Example with cellular not allowed and now = 1,000,000: notBefore48 = 1,000,000 − 172,800
        // = 827,200 and notBefore1 = 1,000,000 − 3,600 = 996,400. With cellular allowed, both
        // cutoffs become now − 600.
        long notBefore48 = now - (settings.isCellularAllowed() ? 600 : 60 * 60 * 48);
        long notBefore1 = now - (settings.isCellularAllowed() ? 600 : 60 * 60 );
        String[] args = new String[] {Long.toString(notBefore48), Long.toString(notBefore1)};
        // A row passes if it has errorType 10 and a completeTime at or before notBefore48, or any
        // errorType other than 1 and a modifyTime at or before notBefore1. The order of args must
        // match the two placeholders.
        String selection = "fileType=7 AND ((errorType = 10 AND completeTime <=? ) OR (errorType <> 1 AND modifyTime <=? ))";
        HashSet<String> assetUuids = new HashSet<>();
        try {
            cursor = resolver.query(FragmentContract.fragmentUri(clientId), proj, selection, args, null);
            if (cursor != null) {
                for (boolean b = cursor.moveToFirst(); b; b = cursor.moveToNext()) {
                    int errorType = cursor.getInt(1);
                    long modifyTime = cursor.getLong(2);
                    boolean eligible;
                    // Error types 5 and 14 also need a modifyTime at least 2 hours and 4
                    // hours old respectively (600 s when cellular is allowed). All other rows that
                    // passed the query are eligible.
                    switch (errorType) {
                        // Time based triggers
                        case 5:
                            // Continuing the example, an errorType 5 row with modifyTime 995,000
                            // passes the query because 995,000 ≤ 996,400. However, 1,000,000 −
                            // 7,200 = 992,800 is below 995,000, so the row is not yet eligible.
                            eligible = now - (settings.isCellularAllowed() ? 600 : 60 * 60 * 2) >= modifyTime;
                            break;
                        case 14:
                            eligible = now - (settings.isCellularAllowed() ? 600 : 60 * 60 * 4) >= modifyTime;
                            break;
                        default:
                            eligible = true;
                            break;
                    }
                    if (eligible) {
                        // Pick the asset provided for the fragment
                        String auuid = cursor.getString(0);
                        // The set stops an asset from being added once per fragment. A uuid is
                        // recorded only when its asset is found, so a parent with no asset row is
                        // looked up again for each of its fragments.
                        if (!assetUuids.contains(auuid)) {
                            IEngVSegmentedFile asset = findAssetByUuid(auuid);
                            if (asset != null) {
                                results.add(asset);
                                assetUuids.add(auuid);
                            }
                        }
                    }
                }
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }
        return results;
    }

    /**
     * Returns the earliest modifyTime plus per-errorType offset over all fileType 7 fragment rows.
     * Returns Long.MAX_VALUE when there are no rows or the query gives no cursor. Settings and
     * client id come from the SDK config because this method is static and has no worker instance.
     */
    private static long nextRefreshTime() {
        Context c = CommonUtil.getAppContext();
        ContentResolver resolver = c.getContentResolver();
        Cursor cursor = null;
        long nextTime = Long.MAX_VALUE;
        EngSettings engSettings = CommonUtil.getSdkConfig().getSettings();
        String clientID = CommonUtil.getSdkConfig().getAppInfo();
        String[] proj = new String[] {"errorType", "modifyTime"};
        try {
            cursor = resolver.query(FragmentContract.fragmentUri(clientID), proj, "fileType=7", null, null);
            if (cursor != null) {
                for (boolean b = cursor.moveToFirst(); b; b = cursor.moveToNext()) {
                    int errorType = cursor.getInt(0);
                    long modifyTime = cursor.getLong(1);
                    long lastModified = modifyTime;
                    long offsetTime = 0;

                    // Here errorType 10 is measured from modifyTime, and every errorType,
                    // including 1, yields a candidate time.
                    switch (errorType) {
                        // Time based triggers
                        case 5:
                            offsetTime = (engSettings.isCellularAllowed()) ? 600 : 60 * 60 * 2;
                            break;
                        case 10:
                            offsetTime = (engSettings.isCellularAllowed()) ? 600 : 60 * 60 * 48;
                            break;
                        case 14:
                            offsetTime = (engSettings.isCellularAllowed()) ? 600 : 60 * 60 * 4;
                            break;
                        default:
                            offsetTime = (engSettings.isCellularAllowed()) ? 600 : 60 * 60;
                            break;
                    }
                    // Example with cellular not allowed: an errorType 10 row modified at 1,000
                    // gives 1,000 + 172,800 = 173,800, and an errorType 5 row modified at 2,000
                    // gives 2,000 + 7,200 = 9,200, so 9,200 is kept as the minimum.
                    long refreshTime = lastModified + offsetTime;
                    if (refreshTime < nextTime) {
                        nextTime = refreshTime;
                    }
                }
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }
        return nextTime;

    }
    /**
     * Triggers a DRM license refresh for the given asset.
     */
    public static void triggerRefresh(Context c, String asset) {
        // The remote and main processes enqueue the work directly. Any other process asks the
        // content provider behind drmUri to handle the refresh, passing the asset uuid as the only
        // value.
        NetworkConfig.ProcessInfo.ProcessType processType = NetworkConfig.ProcessInfo.getProcessType(c);
        switch (processType) {
            case REMOTE_PROCESS:
                enqueueManualRefresh(asset,true);
                break;
            case MAIN_PROCESS:
                enqueueManualRefresh(asset,false);
                break;
            default:
                // Update via the ContentProvider
                ContentResolver resolver = c.getContentResolver();
                ContentValues values = new ContentValues();
                values.put("uuid", asset);
                try {
                    resolver.update(WorkManagerUris.drmUri(c), values,null,null);
                } catch (Exception e) {
                    if (Logger.isLoggable(3)) Logger.debug("Exception is gracefully handled.  Logging for tracking purposes.", e);
                }
                break;
        }

    }

    /**
     * Enqueues one-off DRM refresh request
     */
    public static void enqueueManualRefresh(String assetId, boolean remote) {
        // Returns without enqueuing when no app context is available.
        Context c = CommonUtil.getAppContext();
        if (c == null) return;

        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        Data data = (new Data.Builder())
                .putString("manual refresh asset uuid", assetId)
                .build();
        // The tag is what doWork checks to take the single-asset path, and the input key must
        // match the one doWork reads. Earlier manual requests are not cancelled, so repeated calls
        // queue separate runs.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(DrmRefreshWorker.class)
                .setConstraints(constraints)
                .setInputData(data)
                .addTag("manual refresh asset")
                .build();
        if (remote) {
            RemoteWorkManager.getInstance(c).enqueue(request);
        } else {
            WorkManager.getInstance(c).enqueue(request);
        }
    }

    /**
     * Reschedules the DRM refresh task for the current process
     */
    public static void rescheduleRefresh(Context c) {
        // Routes the same way as triggerRefresh, but the provider update carries no uuid value.
        // Only IllegalArgumentException from the update is caught; any other exception reaches the
        // caller.
        NetworkConfig.ProcessInfo.ProcessType processType = NetworkConfig.ProcessInfo.getProcessType(c);
        switch (processType) {
            case REMOTE_PROCESS:
                scheduleRefresh(true);
                break;
            case MAIN_PROCESS:
                scheduleRefresh(false);
                break;
            default:
                ContentResolver resolver = c.getContentResolver();
                ContentValues values = new ContentValues();
                try {
                    resolver.update(WorkManagerUris.drmUri(c), values,null,null);
                } catch (IllegalArgumentException e) {
                    Logger.error("Drm Refresh reschedule failed to locate content provider",e);
                }
                break;
        }
    }

    /**
     * Reschedule our task in WorkManager
     */
    public static void scheduleRefresh(boolean remote) {
        Context c = CommonUtil.getAppContext();
        if (c == null) return;
        // With auto-renew disabled nothing is scheduled, and any pending drmrefresh request is
        // left as it is.
        if (!CommonUtil.getSdkConfig().getSettings().isAutoRenewEnabled()) {
            if (Logger.isLoggable(3))
                Logger.debug("Automatic license renewal disabled.");
            return;
        }
        long nextRefreshTime = nextRefreshTime();
        if (nextRefreshTime != Long.MAX_VALUE) {
            // Update the delay to match the scheduled renewal
            long delay = nextRefreshTime - (new SdkHolder().getCore().getOffset());
            if (delay <= 0) // Already due
                delay = 60;
            if (Logger.isLoggable(3))
                Logger.debug("Rescheduling drm refresh task with delay " + delay);

            // Scheduled renewals also require the battery not to be low, a condition that manual
            // requests do not set.
            Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .setRequiresBatteryNotLow(true)
                    .build();
            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(DrmRefreshWorker.class)
                    .setInitialDelay(delay, TimeUnit.SECONDS)
                    .setConstraints(constraints)
                    .addTag("drmrefresh")
                    .build();
            if (remote) {
                RemoteWorkManager multiProcessWm = RemoteWorkManager.getInstance(c);
                // Cancelling by tag before enqueueing replaces any pending drmrefresh request with
                // the new one. The cancel and the enqueue both go to the manager chosen by the
                // remote flag.
                multiProcessWm.cancelAllWorkByTag("drmrefresh");
                multiProcessWm.enqueue(request);
            } else {
                WorkManager workManager = WorkManager.getInstance(c);
                workManager.cancelAllWorkByTag("drmrefresh");
                workManager.enqueue(request);
            }
        } else {
            if (Logger.isLoggable(3))
                Logger.debug("Not rescheduling drm refresh because there are no assets with drm to refresh");
        }
    }

    @Override
    public ListenableWorker.Result doWork() {
        Context c = getApplicationContext();
        ListenableWorker.Result result;

        // Below API 18 the run reports success without touching the clock or any license.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (Logger.isLoggable(3))
                Logger.debug("Drm worker skipping work as API is less than 18");
            return ListenableWorker.Result.success();
        }

        try {
            // The trusted clock is acquired before findExpiredAssets reads it and is released in
            // finally on every exit path after this point.
            trustedClock.acquire();
            // Trigger individual asset renewal
            if (getTags().contains("manual refresh asset")) {
                String assetId = getInputData().getString("manual refresh asset uuid");
                IEngVSegmentedFile asset = findAssetByUuid(assetId);
                if (asset != null) {
                    asset.refreshLicense(c);
                }
                result = ListenableWorker.Result.success();
            } else if (settings.isAutoRenewEnabled()) {
                // Network settings are updated from the current engine settings before any license
                // refresh runs. A factory is installed only when none is set yet.
                NetworkConfig.updateNetworkSettings(new SettingsConfig(settings));
                if (NetworkConfig.getFactory() == null)
                    NetworkConfig.updateFactory(new LicenseManagerProvider());
                // Launch renewal requests for any eligible DRM licenses
                ArrayList<IEngVSegmentedFile> renewables = findExpiredAssets();
                for (IEngVSegmentedFile asset: renewables) {
                    if (Logger.isLoggable(3))
                        Logger.debug("Refreshing DRM license for assetid " + asset.getAssetId());
                    asset.refreshLicense(c);
                }
                result = ListenableWorker.Result.success();
            } else {
                if (Logger.isLoggable(3))
                    Logger.debug("Automatic license renewal disabled.");
                result = ListenableWorker.Result.success();
            }
        } catch (Exception e) {
            // Any exception, including one from a single asset's refresh, ends the loop and
            // reports failure, so the remaining assets in the list are not refreshed on this run.
            Logger.warn("Error in worker for drm refresh: " + e.getMessage());
            result = ListenableWorker.Result.failure();
        } finally {
            if (trustedClock != null) trustedClock.release();
        }
        return result;
    }
}
