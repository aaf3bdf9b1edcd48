/*
 * A ContentProvider used as a command channel for background work. onCreate captures SDK state,
 * initializes WorkManager, reads the ad and playlist flags, and registers path codes under the
 * authority "<package>.VirtuosoWorkManager". update matches the URI path to a code and either
 * schedules work or runs it inline, taking its parameters from the ContentValues. Insert, delete,
 * query and getType do nothing. WorkManagerUris builds the URIs that callers pass in.
 */
package com.briridor.virtuososdk.database.impl.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.briridor.common.comms.internal.ServerResponse;
import com.briridor.virtuososdk.ads.AdRefreshWorker;
import com.briridor.virtuososdk.autodownload.PlaylistWorker;
import com.briridor.virtuososdk.backplane.BackplaneAssetSync;
import com.briridor.virtuososdk.backplane.ScheduledRequestWorker;
import com.briridor.virtuososdk.di.SdkHolder;
import com.briridor.virtuososdk.di.SdkState;
import com.briridor.virtuososdk.drm.DrmRefreshWorker;
import com.briridor.virtuososdk.internal.interfaces.EngNotifier;
import com.briridor.virtuososdk.internal.interfaces.EngineAssetManager;
import com.briridor.virtuososdk.manager.ExpiryWorker;
import com.briridor.virtuososdk.utility.CommonUtil;

import app.clock.Logger;
import app.download.model.PushSessionState;

/**
 * This class is a content provider used to provide a static context for operations in work manager
 */

public class VirtuosoWorkManagerInitializer extends ContentProvider
{
    /**
     * Runs on every provider creation, after the SDK state lookup, whether or not that lookup
     * succeeded.
     */
    void initWorkManager()
    {
        Logger.debug("Initializing workmanager");
        CommonUtil.initializeWorkManager(getContext());
    }

    /**
     * Unmatched URIs give NO_MATCH (-1), which falls to the default branch of update.
     */
    private final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Each path gets the code that update switches on. Codes and path strings must stay in step
     * with that switch and with WorkManagerUris; the order of registration does not matter.
     */
    void registerUris(String debugAuthority)
    {
        this.uriMatcher.addURI(debugAuthority, "expiry", 1);
        this.uriMatcher.addURI(debugAuthority, "drm", 2);
        this.uriMatcher.addURI(debugAuthority, "ad_resched", 4);
        this.uriMatcher.addURI(debugAuthority, "ad_process", 6);
        this.uriMatcher.addURI(debugAuthority, "download_end_request", 8);
        this.uriMatcher.addURI(debugAuthority, "download_removed_request", 9);
        this.uriMatcher.addURI(debugAuthority, "assets_viewed_request", 10);
        this.uriMatcher.addURI(debugAuthority, "backplane_sync", 12);
        this.uriMatcher.addURI(debugAuthority, "sync_lock", 13);
        this.uriMatcher.addURI(debugAuthority, "playlist_process", 14);
        this.uriMatcher.addURI(debugAuthority, "background_request", 11);

    }

    /**
     * The first three fields are set once in onCreate. If the SDK state lookup throws, they stay
     * null, and cases that use them fail inside the catch of update.
     */
    private EngNotifier syncLockManager = null;
    private EngineAssetManager expiryDelegate;
    private String clientId;
    private boolean adsEnabled;
    private boolean playlistEnabled;

    @Override
    public boolean onCreate()
    {
        // A failure is caught so the provider still finishes creating and WorkManager is still
        // initialized.
        try{
            CommonUtil.setAppContext(getContext().getApplicationContext());
            SdkState state = CommonUtil.getSdkConfig();
            clientId = state.getAppInfo();
            expiryDelegate = state.getRegistry();
            syncLockManager = state.getHandler();
        }catch (Exception e)
        {
            Logger.warn("Initialize failed on work manager" + e.getMessage());
        }

        initWorkManager();

        // For package com.example.app this gives com.example.app.VirtuosoWorkManager, the same
        // authority WorkManagerUris builds.
        String debugAuthority = getContext().getApplicationContext().getPackageName() + ".VirtuosoWorkManager";

        registerUris(debugAuthority);

        // Get the supported settings and configure ad settings
        CommonUtil.SdkSettings core = CommonUtil.getSdkSettings();
        adsEnabled = core.adSupportEnabled;
        playlistEnabled = core.autoDownloadEnabled;

        // Returns true even when initialization failed, so the provider always counts as loaded.
        return true;
    }

    @Override
    public String getType(Uri uri) {

        return null;
    }

    /**
     * Implement the CRUD interface as required by ContentProvider.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        return null;
    }

    /**
     * Implement the CRUD interface as required by ContentProvider.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        return 0;
    }

    /**
     * Implement the CRUD interface as required by ContentProvider.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        return null;
    }


    /**
     * Implement the CRUD interface as required by ContentProvider. Each matched uri schedules
     * or runs the corresponding work.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        int uriType = 0;
        boolean success = true;
        try
        {
            uriType = this.uriMatcher.match(uri);


            switch(uriType)
            {
                case 1:
                {
                    // Only the presence of "run_now" counts; its value is ignored.
                    if( values.containsKey("run_now") )
                    {
                        ExpiryWorker.enqueueInWorkManager(getContext().getApplicationContext());
                    }
                    else
                    {
                        ExpiryWorker.scheduleExpiryForMainProcess(getContext().getApplicationContext(), clientId, expiryDelegate);
                    }
                    break;
                }
                case 2:
                {
                    // MediaDrm exists from API 18, so on older devices the request is dropped, but
                    // update still returns 1.
                    if (Build.VERSION.SDK_INT >= 18)
                    {
                        // With a "uuid" key, a manual refresh for that id is queued, or skipped if
                        // the id is empty; without the key, scheduleRefresh is used.
                        if (values.containsKey("uuid"))
                        {
                            String uidString = values.getAsString("uuid");

                            if (!TextUtils.isEmpty(uidString))
                            {
                                DrmRefreshWorker.enqueueManualRefresh(uidString, false);
                            }
                        } else
                        {
                            DrmRefreshWorker.scheduleRefresh(false);
                        }
                    }

                    break;
                }
                case 4:
                {
                    //schedule an ad update
                    if(adsEnabled) {
                        AdRefreshWorker.scheduleRefresh(getContext().getApplicationContext());
                    }
                    break;
                }
                case 6:
                {
                    if(adsEnabled)
                    {
                        // getAsInteger gives null for a missing "asset_id". Unboxing that null
                        // throws, and the outer catch logs it.
                        int id = values.getAsInteger("asset_id");
                        AdRefreshWorker.scheduleAssetUpdate(getContext().getApplicationContext(), id);
                    }
                    break;
                }
                case 8:
                {
                    boolean res = false;
                    if( values.containsKey("run_now") )
                    {
                        try
                        {
                            // Calling onFinish before the send and onStart in finally brackets the
                            // request, so onStart runs even if the send throws.
                            syncLockManager.onFinish();
                            ServerResponse response = BackplaneAssetSync.sendDownloadComplete(getContext());
                            // A cancelled or recoverable response counts as done. Otherwise res
                            // becomes true and the work is handed to a one-time "END_PERMISSION"
                            // request. For example, a cancelled response gives ok true and res
                            // false, so nothing is scheduled.
                            boolean ok = response.isCancelled() || CommonUtil.isRecoverableResult(response);
                            res = !ok;
                        }
                        catch(Exception e)
                        {
                            Logger.error("Error in run now request worker: " + e.getMessage(), e);
                            res = true;
                        }
                        finally
                        {
                            syncLockManager.onStart();
                        }
                    }
                    else
                    {
                        // Without "run_now", the work is always deferred to the one-time request.
                        res = true;
                    }

                    if(res) {
                        ScheduledRequestWorker.scheduleOneTimeRequest(CommonUtil.getAppContext(), "END_PERMISSION");
                    }
                    break;

                }
                case 9:
                {
                    boolean res = false;
                    if( values.containsKey("run_now") )
                    {
                        try
                        {
                            syncLockManager.onFinish();
                            ServerResponse response = BackplaneAssetSync.sendDownloadRemoved(getContext());
                            // Stricter than the download-end case: the work counts as done only if
                            // the response was cancelled, or if the transport succeeded and the
                            // server result code is 0. Anything else falls back to "REMOVED".
                            boolean ok = response.isCancelled();
                            if (!ok)
                            {
                                ok = response.isRequestOk();
                                if (ok)
                                    ok = ( (response.getServerError() != null) && (response.getServerError().getResult() != null) && (response.getServerError().getResult().getCode() == 0) );
                            }
                            res = !ok;
                        }
                        catch(Exception e)
                        {
                            Logger.error("Error in run now request worker: " + e.getMessage(), e);
                            res = true;
                        }
                        finally
                        {
                            syncLockManager.onStart();
                        }
                    }
                    else
                    {
                        res = true;
                    }

                    if(res) {
                        ScheduledRequestWorker.scheduleOneTimeRequest(CommonUtil.getAppContext(), "REMOVED");
                    }
                    break;

                }
                case 10:
                {
                    boolean res = false;
                    if( values.containsKey("run_now") )
                    {
                        try
                        {
                            syncLockManager.onFinish();
                            // Same rule as the removal case, with "VIEWED" as the fallback
                            // request.
                            ServerResponse response = BackplaneAssetSync.sendAssetsViewed(getContext());
                            boolean ok = response.isCancelled();
                            if (!ok)
                            {
                                ok = response.isRequestOk();
                                if (ok)
                                    ok = ( (response.getServerError() != null) && (response.getServerError().getResult() != null) && (response.getServerError().getResult().getCode() == 0) );
                            }
                            res = !ok;
                        }
                        catch(Exception e)
                        {
                            Logger.error("Error in run now request worker: " + e.getMessage(), e);
                            res = true;
                        }
                        finally
                        {
                            syncLockManager.onStart();
                        }
                    }
                    else
                    {
                        res = true;
                    }

                    if(res) {
                        ScheduledRequestWorker.scheduleOneTimeRequest(CommonUtil.getAppContext(), "VIEWED");
                    }
                    break;

                }
                case 11:
                {
                    // Queues all three deferred reports at once, without trying any of them
                    // inline.
                    ScheduledRequestWorker.scheduleOneTimeRequest(CommonUtil.getAppContext(), "END_PERMISSION");
                    ScheduledRequestWorker.scheduleOneTimeRequest(CommonUtil.getAppContext(), "REMOVED");
                    ScheduledRequestWorker.scheduleOneTimeRequest(CommonUtil.getAppContext(), "VIEWED");
                    break;
                }
                case 12:
                {
                    // Default interval when "sync_interval" is absent. A negative value selects
                    // the inline sync path below instead of scheduling.
                    long timeout = 3600L;

                    if (values.containsKey("sync_interval"))
                        timeout = values.getAsLong("sync_interval");
                    if (timeout < 0) {
                        SdkHolder holder = new SdkHolder();
                        PushSessionState coreSync = null;
                        try {
                            // "lockheld", "force" and "remind" are all required on this path,
                            // because getAsBoolean gives null for a missing key and unboxing that
                            // null throws. "lockheld" is read before getCore, so if it is absent,
                            // coreSync stays null and stop is skipped.
                            boolean lock = values.getAsBoolean("lockheld");
                            coreSync = holder.getCore();
                            coreSync.reset();
                            // Waits 500 ms when the core is not active and no lock is held; an
                            // interrupt only ends the wait early.
                            if (!coreSync.isActive() && !lock)
                            {
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                }
                            }
                            boolean force = values.getAsBoolean("force");
                            boolean remind = values.getAsBoolean("remind");
                            syncLockManager.onStateChanged(force, remind, lock);
                        }finally
                        {
                            // stop pairs with the reset above and runs even if onStateChanged
                            // throws.
                            if (coreSync != null)
                                coreSync.stop();
                        }
                    }
                    else
                    {
                        boolean forced = false;
                        // On the scheduling path "force" is optional and defaults to false; a
                        // forced sync uses the delayed scheduler.
                        if( values.containsKey("force") )
                        {
                            forced = values.getAsBoolean("force");
                        }
                        if( forced )
                        {
                            ScheduledRequestWorker.scheduleSyncWorkerDelayed(getContext().getApplicationContext(), timeout);
                        }
                        else
                        {
                            ScheduledRequestWorker.scheduleSyncWorker(getContext().getApplicationContext(), timeout);
                        }

                    }
                    break;
                }
                case 13:
                {
                    // Both "lock" and "hash" are expected. true sends the hash to onStatus, and
                    // false sends it to onError.
                    boolean lock = values.getAsBoolean("lock");
                    String hash  = values.getAsString("hash");
                    if (lock)
                        syncLockManager.onStatus(hash);
                    else
                        syncLockManager.onError(hash);
                    break;
                }
                case 14:
                {
                    if (playlistEnabled)
                    {
                        // "startup" is required only when playlists are enabled; otherwise the
                        // request is ignored.
                        boolean startup = values.getAsBoolean("startup");
                        PlaylistWorker.enqueueProcessing(CommonUtil.getAppContext(), startup, false);
                    }
                    break;
                }
                default:
                {
                    success = false;
                    Logger.warn("Unrecognized update in work manager cp");
                    break;
                }
            }
        }
        catch(Exception e)
        {
            Logger.warn("Virtuoso Work was not scheduled succesfully, exception caught: " + e.getMessage());
        }
        // Any matched path returns 1, even when its action threw; only an unmatched path returns
        // 0.
        return success ? 1 : 0;
    }

}
