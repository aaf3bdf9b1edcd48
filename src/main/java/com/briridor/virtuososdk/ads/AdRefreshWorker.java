/*
 * Runs background ad work for downloaded assets. It refreshes VAST ads whose refresh time has
 * passed, merges refreshed server-side ad segments into a stored asset, and deletes inactive ad
 * rows once they are more than 12 hours old. doWork picks one job from the work tag or input data,
 * runs it against the ad, asset and segment tables through the content resolver, and then
 * schedules the next refresh and cleanup from what remains in the ad table. Server-side refresh
 * re-parses the asset's manifest through ManifestParserCallbacks, which hands the parsed ad breaks
 * back through a shared HlsParseState. When an ad record already holds ads, an adupdate job is
 * queued instead so that processUpdatedAsset merges them into the segment table.
 */
package com.briridor.virtuososdk.ads;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;
import androidx.work.multiprocess.RemoteWorkManager;

import app.clock.Logger;
import app.download.model.DownloadableAsset;
import app.download.model.SegmentRecord;

import com.briridor.virtuososdk.ads.refresh.AdRefreshRecord;
import com.briridor.virtuososdk.ads.refresh.AdSegmentReplacer;
import com.briridor.virtuososdk.ads.vast.VastAdLoader;
import com.briridor.virtuososdk.client.IBackgroundProcessingManager;
import com.briridor.virtuososdk.client.IHLSManifestRenditionSelector;
import com.briridor.virtuososdk.client.ISegment;
import com.briridor.virtuososdk.client.builders.HLSAssetBuilder;
import com.briridor.virtuososdk.database.impl.provider.AssetContract;
import com.briridor.virtuososdk.database.impl.provider.FragmentContract;
import com.briridor.virtuososdk.database.impl.provider.VastAdColumns;
import com.briridor.virtuososdk.database.impl.provider.VastAdColumns.VastAdUris;
import com.briridor.virtuososdk.database.impl.provider.WorkManagerUris;
import com.briridor.virtuososdk.di.SdkHolder;
import com.briridor.virtuososdk.interfaces.toolkit.IdentifierFactory;
import com.briridor.virtuososdk.internal.impl.manifeststream.ManifestStream;
import com.briridor.virtuososdk.internal.impl.workmanager.VirtuosoBaseWorker;
import com.briridor.virtuososdk.internal.interfaces.AdFileManager;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.manifestparsing.AdRefreshManifestParser;
import com.briridor.virtuososdk.manifestparsing.AssetAwareRenditionSelector;
import com.briridor.virtuososdk.manifestparsing.DashPlaylistHandler;
import com.briridor.virtuososdk.manifestparsing.HLSParseException;
import com.briridor.virtuososdk.manifestparsing.HlsParseState;
import com.briridor.virtuososdk.manifestparsing.HlsPlaylistHandler;
import com.briridor.virtuososdk.manifestparsing.RenditionSelectingManifestParser;
import com.briridor.virtuososdk.utility.CommonUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Worker to manage server side ad insertion, refresh, cleanup etc.
 */
public class AdRefreshWorker extends VirtuosoBaseWorker
{
    /**
     * WorkManager builds this from the enqueued request. The field initializers below read the SDK
     * config and settings at that point, so each worker instance keeps the values it saw when it
     * was created.
     */
    public AdRefreshWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Projection shared by getNextRefreshTime and getNextCleanupTime. Index 0 is read as the
     * refresh time and index 1 as the modify time, so the order of the two names matters.
     */
    private static final String[] refreshColumns = new String[]{"refreshTime", "modifyTime"};

    /**
     * Asset ids whose client-side ads were already loaded by this worker instance. refreshAds
     * skips further cursor rows for the same asset, so each asset's ads load once per run.
     */
    private ArrayList<Integer> refreshedAssetIds = new ArrayList<>();
    protected AdFileManager adFileManager = CommonUtil.getSdkConfig().getAdFileManager();
    /**
     * When ad support is off in the SDK settings, doWork returns success at once without running a
     * job or scheduling follow-up work.
     */
    private boolean adRefreshEnabled = CommonUtil.getSdkSettings().adSupportEnabled;

    /**
     * Drops the superseded ad segments (containsAd=2) of an asset and rolls back its progress
     * counters; processUpdatedAsset calls it for statuses that do not allow merging. Nothing
     * happens when the ad record holds no ads. The counts must be taken before the delete, because
     * they come from the rows that the delete removes.
     */
    private void clearAdSegments(IEngVSegmentedFile asset) {
        Context context = getApplicationContext();
        AdRefreshRecord record = (AdRefreshRecord) adFileManager.getAdRecord(asset);
        if (!record.getAds().isEmpty()) {
            // delete old segments and reset the index
            List<ISegment> oldAdSegments = asset.getSegmentsWhere(context, "containsAd=2", new String[0]);
            // Only old segments with status 10 are counted, and those of type 2 are counted again
            // as raw. With 100 downloaded, 20 pending and four status-10 old ads, one of type 2,
            // the index becomes 96 and the retry count 19.
            int adCount = 0;
            int adRawCount = 0;
            for (int i = 0; i < oldAdSegments.size(); ++i)
            {
                SegmentRecord oldSegment = (SegmentRecord) oldAdSegments.get(i);
                if (oldSegment.getStatus() == 10)
                {
                    ++adCount;
                    if (oldSegment.getType() == 2)
                    {
                        ++adRawCount;
                    }
                }
            }
            asset.setSegmentIndex(asset.getDownloadedCount() - adCount);
            asset.setRetryCount2(asset.getPendingCount() - adRawCount);
            asset.deleteSegmentsWhere(context, "containsAd=2", new String[0]);
            record.clearAds();
        }
    }

    /**
     * Finds the earliest nonzero refreshTime among active ads by reading column 0 of
     * refreshColumns. For refresh times 0, 0, 5000 and 9000 it returns 5000. The finally block
     * closes the cursor even if the query throws.
     */
    private static long getNextRefreshTime(Context context)
    {
        long retVal = 0;
        Cursor cursor = null;
        ContentResolver cr = context.getContentResolver();
        String clientPackage = CommonUtil.getClientPackage(context);
        try
        {
            cursor = cr.query(
                    VastAdUris.getContentUri(clientPackage),
                    refreshColumns,
                    "inactive=0",
                    null,
                    "refreshTime ASC");
            // With no active ads due for refresh this returns 0, which scheduleRefresh treats as
            // nothing to schedule. Ads not due (refreshTime 0) sort first and are passed over.
            if (cursor != null && cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                retVal = cursor.getLong(0);
                while (retVal == 0 && cursor.moveToNext())
                {
                    retVal = cursor.getLong(0);
                }
            }
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }
        return retVal;
    }

    /**
     * General refresh, run when the work has no recognized tag and no input data. It first purges
     * inactive ads older than 12 hours (43200000 ms), then hands every due single-ad row to
     * refreshAds. limitTime is read before the purge, so the due check uses the time at entry.
     */
    private void refreshDueAds()
    {
        Context context = getApplicationContext();

        ContentResolver cr = context.getContentResolver();
        String clientPackage = CommonUtil.getClientPackage(context);
        long limitTime = trustedClock.getTime();

        Cursor cursor = null;
        try
        {
            // clear any inactive ads which are over 12 hours old
            long deletionTime = trustedClock.getTime() - 43200000;
            int removed = cr.delete(
                    VastAdUris.getContentUri(clientPackage),
                    "inactive=1 AND modifyTime<?",
                    new String[]{Long.toString(deletionTime)});

            if (Logger.isLoggable(Log.DEBUG))
            {
                Logger.debug("Removing " + removed + " old inactive ads");
            }

            if (Logger.isLoggable(Log.DEBUG))
            {
                Logger.debug("Running ad refresh");
            }

            // Get any ads which are due for refresh, excluding those which allow multiple changing ads
            cursor = cr.query(
                    VastAdUris.getContentUri(clientPackage),
                    VastAdColumns.columns,
                    "refreshTime<? AND allowMulti=0",
                    new String[]{Long.toString(limitTime)},
                    null);

            // A null cursor or zero rows only logs; doWork still schedules the next run
            // afterwards.
            if (cursor != null && cursor.getCount() > 0)
            {
                if (Logger.isLoggable(Log.DEBUG))
                {
                    Logger.debug("Refresh required on " + cursor.getCount() + " ads");
                }
                refreshAds(cursor, cr, clientPackage);
            }
            else
            {
                if (Logger.isLoggable(Log.DEBUG))
                {
                    Logger.debug("No ads to refresh at limit time " + limitTime);
                }
            }
        }
        finally
        {
            if (cursor != null)
            {
                if (!cursor.isClosed())
                {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Handles input data that holds only an assetid. It loads the asset and passes the first
     * active ad row for it to refreshAd. Unlike refreshAds, it does not check the asset's error
     * code, so the VAST loader is used whatever the asset's ad mode. A missing asset returns
     * quietly, because loadAsset has already logged a warning.
     */
    private void refreshSingleAsset(int assetId)
    {
        if (assetId == -1)
        {
            Logger.error("refreshSingleAsset called with no asset id");
            return;
        }

        Context context = getApplicationContext();
        ContentResolver cr = context.getContentResolver();
        String clientPackage = CommonUtil.getClientPackage(context);
        VastAdLoader loader = new VastAdLoader(false);
        Cursor cursor = null;
        DownloadableAsset asset = loadAsset(assetId, cr, clientPackage);
        if (asset == null)
        {
            return;
        }

        try
        {
            // Get any ads which are active for this asset id
            cursor = cr.query(
                    VastAdUris.getContentUri(clientPackage),
                    VastAdColumns.columns,
                    "assetid=? AND inactive=0",
                    new String[]{Integer.toString(assetId)},
                    null);

            if (cursor != null && cursor.getCount() > 0)
            {
                // refreshAd reads only the row at the cursor's first position; any further rows
                // for this asset are not visited here.
                cursor.moveToFirst();

                // loads all ads for asset
                refreshAd(cursor, loader, asset, cr, clientPackage);
            }
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }
    }

    /**
     * Handles the refreshallads input. Every active ad goes to refreshAds regardless of its
     * refreshTime or allowMulti flag, unlike the due-only query in refreshDueAds.
     */
    private void refreshAllAds()
    {
        Context context = getApplicationContext();
        ContentResolver cr = context.getContentResolver();
        String clientPackage = CommonUtil.getClientPackage(context);

        Cursor cursor = null;
        try
        {
            // Get any ads which are active
            cursor = cr.query(
                    VastAdUris.getContentUri(clientPackage),
                    VastAdColumns.columns,
                    "inactive=0",
                    null,
                    null);

            if (cursor != null && cursor.getCount() > 0)
            {
                refreshAds(cursor, cr, clientPackage);
            }
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }
    }

    /**
     * Will queue processing of the server side ads associated with
     * the provided asset id from the downloaded content.
     */

    public static void notifyAssetUpdated(Context c, int assetId)
    {
        // Asks the content provider behind adProcessUri to queue processing for the asset rather
        // than enqueueing work here. Any exception from the update is caught and logged only at
        // debug level, so the caller gets no sign of a failed request.
        ContentResolver cr = c.getContentResolver();
        ContentValues cv = new ContentValues();
        cv.put("asset_id", assetId);
        try {
            cr.update(WorkManagerUris.adProcessUri(c), cv, null, null);
        }catch(Exception e) {
            if(Logger.isLoggable(Log.DEBUG))
            {
                Logger.debug("Exception is gracefully handled.  Logging for tracking purposes.", e);
            }
        }
    }

    /**
     * Enqueues a one-time job tagged adupdate that carries the asset id under assetid; doWork
     * routes it to processUpdatedAsset. The job has no constraints and uses plain enqueue, so two
     * calls for one asset queue two jobs.
     */
    public static void scheduleAssetUpdate(Context c, int assetId)
    {
        final WorkManager workManager = WorkManager.getInstance(c);
        Data.Builder builder = new Data.Builder();
        builder.putInt("assetid", assetId);
        Data data = builder.build();

        OneTimeWorkRequest refreshTask = new OneTimeWorkRequest.Builder(AdRefreshWorker.class)
                .addTag("adupdate")
                .setInputData(data)
                .build();

        workManager.enqueue(refreshTask);
    }

    /**
     * Requests a reschedule through the content provider behind adReschedUri, passing empty
     * values. Only IllegalArgumentException, which the resolver raises for a URI it cannot
     * resolve, is caught and logged; other exceptions reach the caller.
     */
    public static void rescheduleAdRefresh(final Context c)
    {
        if (Logger.isLoggable(Log.DEBUG))
        {
            Logger.debug("Rescheduling ads refresh");
        }
        ContentResolver cr = c.getContentResolver();
        try {
            cr.update(WorkManagerUris.adReschedUri(c), new ContentValues(), null, null);
        }catch(IllegalArgumentException iae)
        {
            Logger.warn("AdRefresh reschedule failed to locate content provider", iae);
        }
    }

    /**
     * Schedules the next general refresh from the earliest nonzero refresh time among active ads.
     * The delay is that time minus the SDK core clock. For a refresh time of 10000 and a clock of
     * 12000, the delay of -2000 is raised to 1000 ms, so overdue ads run about a second later.
     */
    public static void scheduleRefresh(Context c)
    {
        long refreshTime = getNextRefreshTime(c);
        if (refreshTime > 0) {
            long t = new SdkHolder().getCore().getTime();
            long delay = (refreshTime - t);
            if (delay <= 0)
            {
                // trigger immediately
                delay = 1000;
            }
            if (Logger.isLoggable(Log.DEBUG))
            {
                Logger.debug("Rescheduling refresh task with delay " + delay);
            }

            final WorkManager workManager = WorkManager.getInstance(c);
            Constraints.Builder constraintBuilder = new Constraints.Builder();
            // The refresh waits for an unmetered network and a battery that is not low, and stays
            // queued past its delay until both hold.
            constraintBuilder.setRequiredNetworkType(NetworkType.UNMETERED);
            constraintBuilder.setRequiresBatteryNotLow(true);
            Constraints constraint = constraintBuilder.build();

            // The request carries no input data, and doWork does not check its adrefresh tag, so
            // the job takes the general refreshDueAds path.
            OneTimeWorkRequest refreshTask = new OneTimeWorkRequest.Builder(AdRefreshWorker.class)
                    .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                    .setConstraints(constraint)
                    .addTag("adrefresh")
                    .build();

            // Unique work with REPLACE keeps a single pending refresh. Each call replaces any
            // earlier one, so the most recently computed delay wins.
            workManager.enqueueUniqueWork("adrefresh", ExistingWorkPolicy.REPLACE, refreshTask);
        }
        else
        {
            if (Logger.isLoggable(Log.DEBUG))
            {
                Logger.debug("Not rescheduling ad refresh because there are no ads to refresh");
            }
        }
    }

    /**
     * Public entry for scheduling cleanup, always through RemoteWorkManager; doWork reschedules
     * cleanup with the local WorkManager instead.
     */
    public static void scheduleCleanup(Context c)
    {
        scheduleCleanupTask(c, true);

    }

    /**
     * Returns the time at which the oldest inactive ad becomes eligible for deletion: its
     * modifyTime (column 1 of refreshColumns, oldest first) plus 12 hours. A modifyTime of 1000000
     * gives 44200000. No inactive ads, or a modifyTime of 0, gives 0, which scheduleCleanupTask
     * treats as nothing to clean.
     */
    private static long getNextCleanupTime(Context context)
    {
        long retVal = 0;
        Cursor cursor = null;
        ContentResolver cr = context.getContentResolver();
        String clientPackage = CommonUtil.getClientPackage(context);
        try
        {
            cursor = cr.query(
                    VastAdUris.getContentUri(clientPackage),
                    refreshColumns,
                    "inactive=1",
                    null,
                    "modifyTime ASC");
            if (cursor != null && cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                retVal = cursor.getLong(1);
            }
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }
        if ( retVal > 0 )
        {
            retVal += 43200000;
        }
        return retVal;
    }

    /**
     * Reads one asset row by appending the id to the asset content URI and builds the asset with
     * IdentifierFactory. Returns null with a warning when no row matches. Callers handle null
     * differently: refreshAds pushes the ad's refresh out, refreshSingleAsset returns, and
     * processUpdatedAsset throws.
     */
    private DownloadableAsset loadAsset(int assetId, ContentResolver cr, String clientPackage)
    {
        Cursor cursor = null;
        DownloadableAsset res = null;

        try {
            Uri assetUri = ContentUris.withAppendedId(AssetContract.AssetContentContract.contentUri(clientPackage), assetId);
            cursor = cr.query(assetUri, AssetContract.columnNames, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // The object is cast to DownloadableAsset here; processUpdatedAsset and
                // refreshServerAds also cast the same object to IEngVSegmentedFile.
                res = (DownloadableAsset) IdentifierFactory.fromSegmentedCursor(cursor);
            } else {
                Logger.warn("Could not find asset for refreshing related ads, skipping. Asset id: " + assetId);
            }
        } finally {
            if (cursor != null) {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        }

        return res;
    }

    /**
     * Body of the cleanup job. It deletes inactive ads whose modifyTime is more than 12 hours
     * (43200000 ms) before the clock's current time, which is the same purge refreshDueAds runs
     * first. With a time of 50000000 the cutoff is 6800000.
     */
    private void deleteOldInactiveAds()
    {
        Context context = getApplicationContext();
        ContentResolver cr = context.getContentResolver();
        String clientPackage = CommonUtil.getClientPackage(context);
        long deletionTime = trustedClock.getTime() - 43200000;
        int removed = cr.delete(
                VastAdUris.getContentUri(clientPackage),
                "inactive=1 AND modifyTime<?",
                new String[]{Long.toString(deletionTime)});

        if (Logger.isLoggable(Log.DEBUG))
        {
            Logger.debug("Removing " + removed + " old inactive ads");
        }
    }

    /**
     * Merges refreshed server-side ad segments into a stored asset after an adupdate job. Segments
     * marked containsAd=1 are read as the new ads, and those marked containsAd=2 as the old ads
     * they replace. A missing asset throws, and doWork turns that into a failure result.
     */
    private synchronized void processUpdatedAsset(int assetId)
    {
        if(Logger.isLoggable(Log.DEBUG))
        {
            Logger.debug("+processUpdatedAsset");
        }

        Context context = getApplicationContext();
        ContentResolver cr = context.getContentResolver();
        String clientPackage = CommonUtil.getClientPackage(context);
        //we now know an asset has updated.
        IEngVSegmentedFile asset = (IEngVSegmentedFile)loadAsset(assetId, cr, clientPackage);

        if (asset == null)
        {
            throw new IllegalArgumentException("Invalid asset for processing server side ads");
        }

        // The switch has no default branch. A status not listed here, such as 0 or 3, falls out of
        // the switch and is processed like the complete status 10.
        switch(asset.getStatus())
        {
            case 10:
            {
                // download is complete. Continue
            }
            break;

            case -1:
            case 1:
            case 2:
            case 15:
            {
                // received asset update with incomplete file
                if(Logger.isLoggable(Log.DEBUG))
                {
                    Logger.debug("-processUpdatedAsset: skipping: asset not download complete");
                }
                return;
            }

            case 4:
            case 5:
            case 6:
            case 11:
            case 12:
            case 13:
            case 14:
            case 16:
            case 17:
            {
                //we should clear related segments and update the transient state of the asset.
                clearAdSegments(asset);
                return;
            }
        }

        // With an empty ad record, nothing is merged, the record is not marked processed, and the
        // asset is left as it is.
        AdRefreshRecord record = (AdRefreshRecord) adFileManager.getAdRecord(asset);

        if (!record.getAds().isEmpty())
        {
            if(Logger.isLoggable(Log.DEBUG))
            {
                Logger.debug("+processUpdatedAsset: updating ads exist");
            }
            // check for any segments containing ads and those that were replaced
            List<ISegment> update = asset.getSegmentsWhere(context, "containsAd=1", new String[0]);
            int oldSegmentCount = asset.countSegments(context, "containsAd=2", new String[0]);

            // if we still have the same number of old segments, swap the update in place
            if ( update.size() == oldSegmentCount )
            {
                if(Logger.isLoggable(Log.DEBUG))
                {
                    Logger.debug("+processUpdatedAsset: swapping individual ads");
                }
                // Both lists are paired by position, so the i-th old segment feeds the i-th
                // updated one. This needs getSegmentsWhere to return the two sets in matching
                // order.
                List<ISegment> oldSegments = asset.getSegmentsWhere(context, "containsAd=2", new String[0]);

                // zero these out and reset the progress to reflect the change
                int adCount = 0;
                int adRawCount = 0;
                for (int i = 0; i < oldSegmentCount; ++i)
                {
                    SegmentRecord oldSegment = (SegmentRecord)oldSegments.get(i);
                    SegmentRecord updatedSegment = (SegmentRecord) update.get(i);

                    if ( oldSegment.getStatus() == 10)
                    {
                        ++adCount;
                        if ( oldSegment.getType() == 2 )
                        {
                            ++adRawCount;
                        }
                    }
                    updatedSegment.updateFrom(context, oldSegment);
                }
                // Example: 3 old ads, 2 of them with status 10 and 1 of those of type 2, with 50
                // downloaded and 20 pending, give a segment index of 48 and a retry count of 19.
                asset.setSegmentIndex(asset.getDownloadedCount() - adCount);
                asset.setRetryCount2(asset.getPendingCount() - adRawCount);
                // remove the old ad segments
                asset.deleteSegmentsWhere(context, "containsAd=2", new String[0]);
            }
            else
            {
                if (Logger.isLoggable(Log.DEBUG)) {
                    Logger.debug("+processUpdatedAsset: swapping complete manifest");
                }

                // count the old ad segments and reset progress
                int deletedAdCount = asset.countSegments(context, "containsAd=2 AND isRaw=0", null);
                int deletedAdRawCount = asset.countSegments(context, "containsAd=2 AND fileType=2 AND isRaw=0", new String[0]);

                asset.setSegmentIndex(deletedAdCount);
                asset.setRetryCount2(deletedAdRawCount);

                asset.deleteSegmentsWhere(context, "containsAd!=2", new String[0]); // delete all segments other than the old ad segments
                ContentValues cv = new ContentValues();
                // unmark any old segments and ad records as current
                cv.put("containsAd", 0);
                // The URI is the fragment parent URI with the asset key appended. Setting
                // containsAd to 0 on the old ad segments means later containsAd=2 queries no
                // longer select them.
                cr.update(Uri.parse(FragmentContract.parentUri(clientPackage) + asset.getKey()), cv, "containsAd=2" , null);

                // now we can reload the entire manifest if required
                AdSegmentReplacer replacer = new AdSegmentReplacer();
                replacer.replaceAds(record, asset, context);
            }
            // notify the ad that this processing is complete
            record.markProcessed();
        }
        if(Logger.isLoggable(Log.DEBUG))
        {
            Logger.debug("-processUpdatedAsset");
        }
    }

    /**
     * Schedules one adclean job at the time returned by getNextCleanupTime, using the same 1000 ms
     * floor as scheduleRefresh for overdue times. Existing adclean work in the chosen manager is
     * cancelled by tag before the new request is enqueued, so repeated calls leave one pending
     * cleanup there. The only constraint is a battery that is not low.
     */
    static void scheduleCleanupTask(Context c, boolean multiProcessHost) {
        long cleanupTime = getNextCleanupTime(c);
        if ( cleanupTime > 0 ) {
            long t = new SdkHolder().getCore().getTime();
            long delay = (cleanupTime - t);
            if (delay <= 0) {
                // trigger immediately
                delay = 1000;
            }
            if (Logger.isLoggable(Log.DEBUG)) {
                Logger.debug("Rescheduling cleanup task with delay "+delay);
            }

            Constraints.Builder constraintBuilder = new Constraints.Builder();
            constraintBuilder.setRequiresBatteryNotLow(true);
            Constraints constraint = constraintBuilder.build();

            OneTimeWorkRequest refreshTask = new OneTimeWorkRequest.Builder(AdRefreshWorker.class)
                    .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                    .setConstraints(constraint)
                    .addTag("adclean")
                    .build();

            // a multi-process host schedules through the remote work manager
            if ( multiProcessHost  ) {
                RemoteWorkManager mpm = RemoteWorkManager.getInstance(c);
                mpm.cancelAllWorkByTag("adclean");
                mpm.enqueue(refreshTask);
            }
            else {
                WorkManager workManager =  WorkManager.getInstance(c);
                workManager.cancelAllWorkByTag("adclean");
                workManager.enqueue(refreshTask);
            }
        }
        else
        {
            if (Logger.isLoggable(Log.DEBUG))
            {
                Logger.debug("Not rescheduling ad clean because there are no ads to clean");
            }
        }
    }

    /**
     * Walks the ad rows in the cursor and picks a path for each asset from its error code. Code 2
     * loads client-side VAST ads, code 1 re-parses the server-side manifest, and any other value
     * is skipped with a warning. The loader is created on the first client-side asset and reused
     * for the rest of the walk.
     */
    private void refreshAds(Cursor cursor, ContentResolver cr, String clientPackage)
    {
        VastAdLoader loader = null;
        DownloadableAsset asset;

        boolean iterate = cursor.moveToFirst();
        while(iterate)
        {
            int assetId = cursor.getInt(cursor.getColumnIndex("assetid"));
            if (refreshedAssetIds.contains(assetId))
            {
                // Later rows for an asset already handled in this run are skipped.
                iterate = cursor.moveToNext();
                continue;
            }

            // determine if we should load this ad
            asset = loadAsset(assetId, cr, clientPackage);
            if (asset == null) {
                // if we cannot find this then assume the download was deleted.
                if(Logger.isLoggable(Log.INFO))
                {
                    Logger.info("Skipping ad refresh - missing asset");
                }
                // leave this for now and handle it in a later cycle
                AbstractAd ad = new AbstractAd(cursor);
                ad.setRefreshTime(ad.getRefreshTime() + 21600000);
                ad.save();
                iterate = cursor.moveToNext();
            }

            else if ( asset.getErrorCode() == 2 ) {
                // client side ads
                if (loader == null) {
                    loader = new VastAdLoader(false);
                }

                // loads all ads for asset
                refreshAd(cursor, loader, asset, cr, clientPackage);
                refreshedAssetIds.add(assetId);
                iterate = cursor.moveToNext();
            }
            else if ( asset.getErrorCode() == 1 )
            {
                // server side ads
                refreshServerAds(asset);
                // The first server-side asset ends the walk, so later rows in the cursor wait for
                // another run. Its asset id is not added to refreshedAssetIds.
                iterate = false;
            }
            else {
                Logger.warn("Skipping ad refresh - associated with asset which is not marked for ads");
                iterate = cursor.moveToNext();
            }
        }
    }

    /**
     * Loads the ad at the cursor's current row: it reads the row's _id and url columns and calls
     * the VAST loader synchronously for that URL and asset. The listener only logs success or
     * error, so no result reaches the caller. A malformed url skips the row without logging.
     */
    private void refreshAd(Cursor cursor, VastAdLoader loader, DownloadableAsset asset, ContentResolver cr, String clientPackage)
    {
        int adId;
        String url;
        URL u;

        try
        {
            // first load the ad from this cursor
            adId = cursor.getInt(cursor.getColumnIndex("_id"));
            url = cursor.getString(cursor.getColumnIndex("url"));
            u = new URL(url);
            // request refresh of this ad
            if (Logger.isLoggable(Log.DEBUG))
            {
                Logger.debug("Refreshing ad for asset id: " + asset.getId() + " on url " + url + " with ad id: " + adId);
            }
            loader.loadSync(u, asset, new VastAdLoader.AdLoadListener() {
                @Override
                public void onSuccess(URL url, DownloadableAsset downloadableAsset, List<Object> segments) {
                    if (Logger.isLoggable(Log.DEBUG))
                    {
                        Logger.debug("Refreshing ad complete: " + adId);
                    }
                }
                @Override
                public void onError(int errorCode, String errorMessage, DownloadableAsset downloadableAsset) {
                    if (Logger.isLoggable(Log.DEBUG))
                    {
                        Logger.debug("Refreshing ad error: " + adId + " : " + errorMessage);
                    }
                }
            });
        }
        catch (MalformedURLException e)
        {
            // an invalid url is ignored
        }

    }

    /**
     * Re-fetches the server-side manifest for an asset and records changed ad breaks. If the ad
     * record already holds ads, no fetch happens and an adupdate job is queued instead, so
     * processUpdatedAsset merges those ads first. An empty or malformed record URL resets the
     * asset and throws IllegalArgumentException, which propagates through refreshAds to the catch
     * in doWork.
     */
    private void refreshServerAds(DownloadableAsset asset)
    {
        // first load the ad from this record
        AdRefreshRecord ar = (AdRefreshRecord)adFileManager.getAdRecord(asset);
        if (!ar.getAds().isEmpty())
        {
            if (Logger.isLoggable(Log.DEBUG))
            {
                Logger.debug("Not refreshing server ads as existing updated ads exist for asset " + asset.getFilePath());
            }
            // ensure that the asset gets processed
            AdRefreshWorker.scheduleAssetUpdate(getApplicationContext(), asset.getId());
            return;
        }

        URL url = null;
        try
        {
            if ( !TextUtils.isEmpty(ar.getUrl()) ) {
                url = new URL(ar.getUrl());
            }
        }
        catch (MalformedURLException e)
        {
            // treated as a missing url
        }

        if ( url != null )
        {
            IEngVSegmentedFile segFile = (IEngVSegmentedFile)asset;
            // The parse parameters mirror the stored file: its path is the asset id, its tag the
            // title, its completion state sets keepSegments, and its start offset, truncated to
            // int, sets the priority.
            HLSAssetBuilder builder  = new HLSAssetBuilder();
            builder.setAssetId(asset.getFilePath());
            builder.setTitle( asset.getTag() );
            builder.setKeepSegments( segFile.isDownloadComplete() );
            builder.setPriority( (int)segFile.getStartOffset() );
            builder.setAutoDownload( false );

            HLSAssetBuilder.HLSAssetParams params = builder.build();
            HlsParseState parseState = new HlsParseState(params);
            // parseState is shared. ManifestParserCallbacks reads its urls and params during
            // parsing and writes the parsed ad breaks into it through setAdBreaks; adBreaks is
            // read back below.
            parseState.urls = component.getUrls();
            parseState.file = segFile;

            // use the rendition selector of the background processing manager, if there is one
            IBackgroundProcessingManager backgroundProcessingManager = CommonUtil.getBackgroundProcessingManager(getApplicationContext());
            IHLSManifestRenditionSelector selector = null;
            if (backgroundProcessingManager != null)
            {
                selector = backgroundProcessingManager.getHlsRenditionSelector();
                if (selector != null)
                {
                    // A selector from the background processing manager is wrapped in
                    // AssetAwareRenditionSelector. Without a manager or a selector, the parser
                    // gets null.
                    selector = new AssetAwareRenditionSelector(selector);
                }
            }

            ManifestParserCallbacks callbacks = new ManifestParserCallbacks(parseState, manifestParser);
            boolean variantFilter = parseState.params.getResolutionFilter() != null && parseState.params.getResolutionFilter().size() > 0;
            boolean chunkFilter = parseState.urls != null && parseState.urls.length > 0;
            RenditionSelectingManifestParser parser = new RenditionSelectingManifestParser(segFile, callbacks,
                    variantFilter, chunkFilter, parseState.params.getDrmMode(),
                    selector);

            AdRefreshManifestParser adParser = new AdRefreshManifestParser(url, asset.getKey(), parser, ar, segFile, parseState.params.getDrmMode());
            // The fetch result is read straight after construction, with no other call in between,
            // and error code 0 counts as success. Any other code pushes the record's refresh 6
            // hours out in the else branch.
            if (adParser.getFetchResult().getErrorCode() == 0)
            {
                Context context = getApplicationContext();
                AdRefreshRecord changes = parseState.adBreaks;
                // Work happens only if the new parse or the stored record has pending ads.
                // Otherwise nothing is saved, not even the new refresh time.
                if (changes.getPendingAds().size() > 0 || ar.getPendingAds().size() > 0) {
                    // we have updates to process
                    boolean assetModified = false;
                    if (adParser.isCuePointsChanged()) {
                        List<ISegment> old = segFile.getSegmentsWhere(context, "containsAd=1", new String[0]);
                        List<SegmentRecord> parsedSegments = adParser.getResults();
                        // Durations are compared by position only when both lists have the same
                        // size. If the counts differ, no comparison runs and assetModified stays
                        // false.
                        if (old.size() == parsedSegments.size()) {
                            for (int i = 0; i < old.size(); ++i) {
                                SegmentRecord oldSegment = (SegmentRecord) old.get(i);
                                SegmentRecord newSegment = parsedSegments.get(i);
                                if (oldSegment.getDuration2() != newSegment.getDuration2()) {
                                    assetModified = true;
                                    break;
                                }
                            }
                        }
                    }

                    // The stored record takes the parsed refresh time. The parsed record is then
                    // saved as updated and tied to this file's id.
                    ar.setRefreshTime(changes.getRefreshTime());
                    ar.save();
                    changes.setUpdated(true); // marked as updated and
                    changes.setAssetId(segFile.getId()); // now associated with the asset
                    changes.save();
                    if (assetModified) {
                        if (Logger.isLoggable(Log.DEBUG)) {
                            Logger.debug("Recreating full asset on update as new ad segments do not match old ad segments");
                        }
                        // register the segments of all parsed streams again
                        List<ManifestStream> items = adParser.getStreamItems();
                        for (ManifestStream item : items) {
                            segFile.registerSegments(context, item);
                        }
                    } else {
                        // no segment durations differ, so just update the ad segments
                        if (Logger.isLoggable(Log.DEBUG)) {
                            Logger.debug("Replacing ad segments in update");
                        }
                        List<SegmentRecord> parsedSegments = adParser.getResults();
                        if (parsedSegments.size() > 0) {
                            for (SegmentRecord update : parsedSegments) {
                                update.setPlayable(true);
                                segFile.isSegmentValid(update, context);
                            }
                        }
                    }


                    // reset the download state of the file and save it
                    segFile.setCreatedTime(0);
                    segFile.setPaused(true);
                    segFile.setDownloadAttempts(0);
                    try {
                        // The file row is written through the content resolver and then again
                        // through saveFile. An update count other than 1 is only logged at info
                        // level and an exception only at debug level, so saveFile runs in every
                        // case.
                        int updated = context.getContentResolver().update(
                                ContentUris.withAppendedId(dataStore.getDatabase().getUri(), segFile.getId()),
                                segFile.toContentValues(), null, null);
                        if (updated != 1) {
                            if(Logger.isLoggable(Log.INFO))
                            {
                                Logger.info("Could not update file on ad refresh");
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        if(Logger.isLoggable(Log.DEBUG))
                        {
                            Logger.debug("Failed to update file on ad refresh, "+e.getMessage());
                        }
                    }
                    dataStore.getDatabase().saveFile(segFile);
                }
            }
            else
            {
                Logger.warn("Could not complete server ad refresh, retry later");
                // push the next refresh out for later
                ar.setRefreshTime(ar.getRefreshTime() + 21600000);
                ar.save();
            }
        }
        else
        {
            // Before throwing, the asset's priority is set to 0 and the data store resets the
            // asset.
            asset.setPriority(0);
            dataStore.resetAsset(asset);
            throw new IllegalArgumentException("Asset missing url, cannot be refreshed");
        }

    }

    /**
     * Dispatches by tag first: adupdate runs processUpdatedAsset for the assetid input, and
     * adclean runs the inactive-ad purge. Any other work reads its input data for refreshallads or
     * assetid, or runs the general due refresh when the data is empty. Exceptions become a failure
     * result. Both follow-up schedules run after the finally block, so the early returns for
     * disabled ads and for a missing adupdate asset id skip them.
     */
    @NonNull
    @Override
    public ListenableWorker.Result doWork() {

        if(!adRefreshEnabled) {
            return ListenableWorker.Result.success();
        }
        ListenableWorker.Result retVal = ListenableWorker.Result.failure();
        try {
            // The clock is reset before any job reads it and stopped in the finally block; the
            // deletion and due cutoffs in this run come from it.
            trustedClock.reset();

            Data inputData = getInputData();
            if (getTags().contains("adupdate")) {
                // we are doing a single asset update
                int assetId = inputData.getInt("assetid", -1);
                // A missing assetid reads as -1 and returns failure at once.
                if ( assetId < 0 ) {
                    Logger.warn("Missing assetId for server side ad post-download processing");
                    return ListenableWorker.Result.failure();
                }
                else
                {
                    processUpdatedAsset(assetId);
                    retVal = ListenableWorker.Result.success();
                }
            }
            else if (getTags().contains("adclean"))
            {
                // we are doing a cleanup task
                deleteOldInactiveAds();
                retVal = ListenableWorker.Result.success();
            }
            else {
                Map<String, Object> inputs = inputData.getKeyValueMap();
                if (inputs.size() > 0) {
                    // we are told to process a specific ad breaks
                    if (inputs.containsKey("refreshallads")) {
                        refreshAllAds();
                    } else if (inputs.containsKey("assetid")) {
                        // If the stored value is not an int, getInt returns -1, and
                        // refreshSingleAsset logs an error and returns.
                        int assetId = inputData.getInt("assetid", -1);
                        refreshSingleAsset(assetId);
                    } else {
                        Logger.warn("Unrecognized input data in ad refresh");
                    }
                } else {
                    // do a general refresh
                    refreshDueAds();
                }
                retVal = ListenableWorker.Result.success();
            }
        }
        catch (Exception e)
        {
            Logger.error("Error in worker for ad refresh: " + e.getMessage(), e);
            retVal = ListenableWorker.Result.failure();
        } finally
        {
            if (trustedClock != null)
            {
                trustedClock.stop();
            }
        }

        // reschedule any refresh jobs associated with the next ad to refresh
        scheduleRefresh(getApplicationContext());
        // reschedule the cleanup whenever we run
        scheduleCleanupTask(getApplicationContext(), false);
        // The cleanup rescheduled above uses the local WorkManager, unlike scheduleCleanup, which
        // goes through RemoteWorkManager.
        return retVal;
    }

    /**
     * Adapts the HLS parser callbacks for an ad refresh. Tag queries go to the wrapped
     * DashPlaylistHandler, the chunk list and resolution filter come from the shared
     * HlsParseState, and the output callbacks for variants, tags, streams and lines do nothing.
     * Only setAdBreaks writes state, storing the parsed record where refreshServerAds reads it
     * after parsing.
     */
    static class ManifestParserCallbacks implements HlsPlaylistHandler {

        private final HlsParseState parseState;
        private final DashPlaylistHandler playlistHandler;

        public ManifestParserCallbacks(HlsParseState state, DashPlaylistHandler handler) {

            parseState = state;
            playlistHandler = handler;
        }

        @Override
        public boolean hasTag(String key) {
            return playlistHandler.hasTag(key);
        }

        @Override
        public boolean hasTagValue(String key, boolean allowPartialMatch) {
            return playlistHandler.hasTagValue(key, allowPartialMatch);
        }

        /**
         * Returns the urls array of parseState as a fixed-size list view backed by that array.
         */
        @Override
        public List<String> getChunkSize() {
            return Arrays.asList(parseState.urls);
        }

        /**
         * With no resolution filter, or an empty one, every attribute is accepted. Otherwise an
         * attribute is accepted only if the handler finds any of the filter values for the key.
         */
        @Override
        public boolean hasAttribute(String key) {
            // check for a resolution filter being active and only return streamItems that
            // match those specified
            Set<String> filter = parseState.params.getResolutionFilter();
            if (filter != null && filter.size() != 0) {
                return playlistHandler.hasAnyTag(key, parseState.params.getResolutionFilter());
            }
            return true;
        }

        @Override
        public void addVariant(ManifestStream item, List<String> lines) throws IOException, HLSParseException {
            // do nothing
        }

        @Override
        public void setTags(List<String> tags) {
            //do nothing
        }

        @Override
        public void addTag(String tag) {
            //do nothing
        }

        @Override
        public void setStreams(@NonNull List<? extends ManifestStream> streams) {
            // do nothing
        }

        @Override
        public void writeLines(List<String> lines) throws IOException {
            // do nothing
        }

        /**
         * The last call wins: a second ad-break record replaces the first in parseState.
         */
        @Override
        public void setAdBreaks(AdRefreshRecord adRecord) {
            parseState.adBreaks = adRecord;
        }
    }
}
