package com.briridor.virtuososdk.autodownload;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;
import androidx.work.multiprocess.RemoteWorkManager;

import com.briridor.virtuososdk.database.impl.provider.WorkManagerUris;
import com.briridor.virtuososdk.internal.impl.workmanager.VirtuosoBaseWorker;
import com.briridor.virtuososdk.internal.interfaces.playlist.PlaylistController;
import com.briridor.virtuososdk.utility.CommonUtil;

import app.clock.NetworkConfig;

import java.util.concurrent.TimeUnit;

/**
 * Worker that is kicked off in order to keep the Playlist manager downloading.
 */
public class PlaylistWorker extends VirtuosoBaseWorker
{
    private PlaylistController playlistManager;
    // record whether or not auto download has been enabled when this worker instance starts
    private boolean autodownloadEnabled;
    
    /**
     * @param context	a reference from the containing system to the parent {@link android.content.Context}
     * @param params	a reference to the {@link androidx.work.WorkerParameters}
     */
    public PlaylistWorker(Context context, WorkerParameters params)
    {
        super(context, params);
        this.playlistManager = CommonUtil.getSdkConfig().getScheduler();
        // The setting is read once, when the worker is built, so a change made after that is not
        // seen by this run.
        autodownloadEnabled = CommonUtil.getSdkSettings().autoDownloadEnabled;
    }

    @Override
    public ListenableWorker.Result doWork() {
        // With autodownload off, the worker returns without touching the playlist manager,
        // whatever the tags or input.
        if(!autodownloadEnabled) {
            return ListenableWorker.Result.success();
        }
        else if(this.getTags().contains ("process_playlists")) {
            // A true "startup" flag stops the manager and turns its auto download off. A false or
            // absent flag (default false) calls init instead.
            if(getInputData().getBoolean("startup", false)) {
                playlistManager.stop();
                playlistManager.setAutoDownload(false);
            } else {
                playlistManager.init();
            }
            return ListenableWorker.Result.success();
		} else {
		    // This result is used only for work that lacks the "process_playlists" tag added in
		    // enqueueProcessing.
		    return ListenableWorker.Result.failure();
		}
    }
    
    public static void enqueueProcessing(Context context, boolean startup, boolean remote) {
        Constraints.Builder builder = new Constraints.Builder();
        builder.setRequiresBatteryNotLow (true);
        // The work waits for an unmetered network before it runs.
        builder.setRequiredNetworkType (NetworkType.UNMETERED);

        Constraints constraints = builder.build ();


        Data.Builder dataBuilder = new Data.Builder();
        dataBuilder.putBoolean("startup", startup);
        Data data = dataBuilder.build();


        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(PlaylistWorker.class)
                .setConstraints(constraints)
                .setInputData(data)
                .addTag("process_playlists")
                .setInitialDelay(5L, TimeUnit.SECONDS)
                .build();

        // Both branches pass the same unique name, "process_playlists", with REPLACE. Keep them in
        // step, or main and remote requests stop sharing one slot.
        if (remote)
        {
            RemoteWorkManager.getInstance(context).enqueueUniqueWork("process_playlists", ExistingWorkPolicy.REPLACE, request);
        }
        else
        {
            WorkManager.getInstance(context).enqueueUniqueWork("process_playlists", ExistingWorkPolicy.REPLACE, request);
        }
    }

    /**
     * Starts playlist autodownload processing in the background.
     * @param context A reference to the Application context
     * @param startup Flag passed to the worker indicating whether this is processing at startup.
     */
    public static void startPlaylistProcessing(Context context, boolean startup){
        //Check which process this is running in
        NetworkConfig.ProcessInfo.ProcessType result = NetworkConfig.ProcessInfo.getProcessType( context);

        // Only the main and remote processes enqueue directly. Any other process forwards the
        // startup flag through the content provider.
        switch (result) {
            case MAIN_PROCESS:
                enqueueProcessing(context, startup, false);
                break;
            case REMOTE_PROCESS:
                enqueueProcessing(context, startup, true);
                break;
            default: {
                //other processes pass the request on through the content provider
                ContentResolver cResolver = context.getContentResolver();
                ContentValues values = new ContentValues();
                // The key "startup" must match the key the provider reads for this URI.
                values.put("startup", startup);
                cResolver.update(WorkManagerUris.playlistProcessUri(context), values, null, null);
                break;
            }
        }
    }
}
