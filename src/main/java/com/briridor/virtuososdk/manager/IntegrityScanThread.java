package com.briridor.virtuososdk.manager;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.briridor.virtuososdk.database.impl.provider.AdVideoColumns;
import com.briridor.virtuososdk.database.impl.provider.AssetContract;
import com.briridor.virtuososdk.database.impl.provider.FragmentContract;
import com.briridor.virtuososdk.database.impl.provider.ManifestColumns;
import com.briridor.virtuososdk.internal.impl.workmanager.WorkScheduler;
import com.briridor.virtuososdk.internal.interfaces.EngSettings;
import com.briridor.virtuososdk.internal.interfaces.SettingsRegistry;

import app.clock.Logger;

import java.io.File;

/**
 * Thread to handle the background integrity logic.  When the run method is called
 * the thread will determine if it has not run in the last 30 minutes.
 * If so it will run a quick pass of the database to verify data consistency and the
 * file system to verify that the items exist.  If it hasn't been 30 minutes it will exit
 */
public class IntegrityScanThread extends Thread {
    //timeout for how long we delay before running integrity
    private final static long INTEGRITY_TIMEOUT = 1800000;

    private final Context context;
    private final EngSettings settings;
    private final String packageName;
    private final SettingsRegistry registry;
    private static final String[] CONTENT_COLUMNS = new String[]{"_id", "filePath",
            "uuid", "contentState"};
    private static final String[] FILE_COLUMNS = new String[]{"_id", "filePath"};

    /**
     * Static, so the 30-minute throttle applies across every instance in the process. A value of 0
     * means a scan is due now.
     */
    private static long lastScanTime;

    /**
     * Class constructor.
     *
     * @param context
     * @param pckg
     * @param settings
     * @param registry
     */
    public IntegrityScanThread(Context context, String pckg, EngSettings settings, SettingsRegistry registry)
    {
        if(Logger.isLoggable(3)) Logger.debug("IntegrityManager: constructing");
        // Keeps the application context so the thread never holds a shorter-lived context.
        this.context = context.getApplicationContext();
        this.packageName = pckg;
        this.settings = settings;
        this.registry = registry;
    }

    /**
     * Private helper to discover any fragments that are lingering in database with no parent
     */
    private void deleteOrphanedFragments()
    {
        try {
            ContentResolver resolver = context.getContentResolver();
            // delete the orphaned segments
            int deleted = resolver.delete(FragmentContract.orphanedUri(packageName),
                    null, null);
            if (deleted != 0) {
                Logger.warn("Deleted orphaned fragments from database: " + deleted);
            }
        }
        catch (Exception e)
        {
            Logger.error("Exception caught while doing orphaned segment checks ", e);
        }
    }

    /**
     * Private helper to delete any files in the given directory that no ad record refers to.
     */
    private void deleteOrphanedContent(String contentUrl)
    {
        // Checks only direct children of contentUrl against ad records. A directory is looked up
        // with a trailing slash, for example /x/ads/clip becomes /x/ads/clip/.
        if (TextUtils.isEmpty(contentUrl))
            return; //can't do it, without a target
        File content = new File(contentUrl);
        File[] children = content.listFiles();
        if (children == null)
            return;

        String bestMatch;
        File child;
        Cursor cur;
        ContentResolver cr;

        cr = context.getContentResolver();
        for (int i = 0; i < children.length; i++) {
            child = children[i];
            bestMatch = child.getAbsolutePath();
            if (child.isDirectory())
                bestMatch += "/";
            cur = null;
            try {
                cur = cr.query(AdVideoColumns.AdVideoUris.getContentUri(packageName), FILE_COLUMNS, "filePath=?", new String[]{bestMatch}, null);
                // A null cursor means the lookup failed, so the entry is left on disk.
                if (cur == null)
                    continue;
                if (cur.getCount() == 0) {
                    //no such content is known
                    if (Logger.isLoggable(4)) Logger.info("deleting orphaned ad content: " + child.toString());
                    boolean result = false;
                    // delete recursive structure as well
                    if (child.isFile()) {
                        result = child.delete();
                    } else if (child.isDirectory()) {
                        // First delete the files
                        File[] contents = child.listFiles();
                        // Contents are deleted one level deep without checking each result. The
                        // directory delete's result is what gets logged.
                        if(contents != null && contents.length > 0) {
                            for (File f : contents) {
                                f.delete();
                            }
                        }
                        result = child.delete();


                    }
                    if (!result) {
                        Logger.warn("delete failed: " + bestMatch);
                    }
                }
            } finally {
                if (cur != null) {
                    cur.close();
                }
            }
        }
    }

    /**
     * Private helper to delete any items from disk that are not in database, and
     * database items whose downloaded file no longer exists on disk.
     *
     * @param filePath base directory to scan
     * @param contentUrl directory that is skipped in this step
     */
    private void verifyContent(String filePath, String contentUrl)
    {
        // The first pass walks direct children of filePath and skips contentUrl, which
        // deleteOrphanedContent handles.
        if (TextUtils.isEmpty(filePath))
            return; //can't do it, without a target
        File content = new File(filePath);
        File[] children = content.listFiles();
        if (children == null)
            return;

        String bestMatch;
        File child;
        Cursor cur;
        ContentResolver cr;
        String uuidFromDb;

        cr = context.getContentResolver();
        for (int i = 0; i < children.length; i++) {
            cur = null;
            child = children[i];
            bestMatch = child.getAbsolutePath();
            // don't process the content directory in this step
            if (bestMatch.equalsIgnoreCase(contentUrl))
                continue;
            if (child.isDirectory())
                bestMatch += "/";
            try {
                cur = cr.query(AssetContract.AssetContentContract.contentUri(packageName), CONTENT_COLUMNS, "filePath=?", new String[]{bestMatch}, null);
                // A null cursor means the lookup failed, so the entry is left on disk.
                if (cur == null)
                    continue;
                if (cur.getCount() == 0) {
                    //no such content is known
                    if (Logger.isLoggable(4)) Logger.info("deleting orphaned content: " + child.toString());
                    boolean result = false;
                    // delete recursive structure as well
                    if (child.isFile()) {
                        result = child.delete();
                    } else if (child.isDirectory()) {
                        // First delete the files
                        File[] contents = child.listFiles();
                        if(contents != null && contents.length > 0) {
                            for (File f : contents) {
                                f.delete();
                            }
                        }
                        result = child.delete();


                    }
                    if (!result) {
                        Logger.warn("delete failed: " + bestMatch);
                    }
                } else {
                    cur.moveToFirst();
                    // Only the first matching row is read. A positive contentState schedules
                    // delete work and notifies observers of assets/deletion. Any other value
                    // leaves the entry untouched.
                    if (cur.getInt(cur.getColumnIndexOrThrow("contentState")) > 0) {
                        //known item with a non-zero content state: trigger deletion processing
                        WorkScheduler scheduler = new WorkScheduler(true);
                        scheduler.scheduleAssetDelete();
                        scheduler.handleAppLaunch(true);
                        Uri notify = Uri.parse("content://" + packageName + "/assets/deletion");
                        context.getContentResolver().notifyChange(notify, null);
                    }
                }
            } finally {
                if (cur != null) {
                    cur.close();
                }
            }
        }

        cur = null;
        try {
            //check to see that no content items exist that have no backing on disk.  If so then delete it
            //from the db.
            cur = cr.query(AssetContract.AssetContentContract.contentUri(packageName), CONTENT_COLUMNS, "pending=0 AND errorType != 11 AND contentState=0", null, null);
            // The second pass covers finished, non-error rows in state 0 whose file is gone. They
            // lose their segments, manifest entries and asset row.
            if (cur != null && cur.getCount() > 0)
            {
                cur.moveToFirst();
                int id;
                String curUuid;
                do
                {
                    id = cur.getInt(cur.getColumnIndexOrThrow(BaseColumns._ID));
                    curUuid = cur.getString(cur.getColumnIndexOrThrow("uuid"));
                    uuidFromDb = cur.getString(cur.getColumnIndexOrThrow("filePath"));

                    if(Logger.isLoggable(4)) Logger.info("Checking to see if downloaded item at " + uuidFromDb + " still exists on disk.");
                    File downloadedFile = new File(uuidFromDb);
                    if (!downloadedFile.exists())
                    {
                        if (Logger.isLoggable(4)) Logger.info("Downloaded content was deleted, but database item still exists.  Deleting database item.");
                        // Observers of assets/downloaded are notified only when the delete
                        // succeeded.
                        if(!deleteFromDb3(id, curUuid))
                        {
                            Logger.warn("delete from db failed for uuid: " + curUuid);
                        }
                        else
                        {
                            Uri notify = Uri.parse("content://" + packageName + "/assets/downloaded");
                            context.getContentResolver().notifyChange(notify, null);
                        }
                    }
                }
                while(cur.moveToNext());
            }
        }
        finally
        {
            if (cur != null)
            {
                cur.close();
            }
        }
    }

    /**
     * Helper to delete db items
     */
    private boolean deleteFromDb3(int id, String uuid)
    {
        // Deletes segments, then root manifest entries, then the asset row. Returns true only
        // without an exception and with at least one segment or asset row deleted.
        boolean isOk = false;
        int deletedSegments = 0;
        int deletedAssets = 0;
        try
        {
            ContentResolver resolver = context.getContentResolver();
            if(Logger.isLoggable(3)) Logger.debug("attempting to delete segments for " + uuid);
            // delete the referencing segments
            deletedSegments = resolver.delete(FragmentContract.fragmentUri(packageName),
                    "parentUuid=?", new String[]
                            {
                                    uuid
                            });

            if(Logger.isLoggable(3))
                Logger.debug("deleted " + deletedSegments + " segments from the db.");
            if(Logger.isLoggable(3)) Logger.debug("attempting to delete from root manifest " + uuid);
            // delete the root manifest items
            int numDeletedFromRoot = resolver.delete(ManifestColumns.buildManifestUri(packageName), "uuid=?", new String[]{uuid});
            if(Logger.isLoggable(3)) Logger.debug("deleted " + numDeletedFromRoot + " records from root");
            if(Logger.isLoggable(3)) Logger.debug("attempting to delete " + uuid);
            deletedAssets = resolver.delete(AssetContract.AssetContentContract.contentUri(packageName),
                    "_id=" + id, null);
            if(Logger.isLoggable(3))  Logger.debug("deleted " + deletedAssets + " from db.");
            isOk = true;
        }
        catch(Exception e)
        {
            Logger.error("deleteFromDb(): delete issue ", e);
        }
        return isOk && (deletedAssets + deletedSegments > 0);
    }
    /**
     * This performs the thread logic.
     */
    @Override
    public void run() {
        // Waits until the registry has loaded, checking once a second. An interrupt is logged and
        // the wait continues.
        while (!registry.isLoaded()) {
            try {
                if (Logger.isLoggable(3)) Logger.debug("Integrity manager waiting on registry");
                sleep(1000);
            } catch (InterruptedException e) {
                Logger.warn("Integrity manager wait failed");
            }
        }
        // A non-empty reset_integrity value forces one scan. It is cleared here so it triggers
        // only once.
        if (!TextUtils.isEmpty(registry.getValue("reset_integrity"))) {
            registry.setValue("reset_integrity", "");
            //a reset was requested, so force a scan
            lastScanTime = 0l;
        }
        long time = System.currentTimeMillis();
        // Skips when the last scan is under 30 minutes old. For example, a scan 1,200,000 ms ago
        // is below 1,800,000, so nothing runs.
        if ((time - lastScanTime) < (INTEGRITY_TIMEOUT) && lastScanTime != 0l) {
            return;
        }


        // The start time is recorded before scanning, so a scan that throws still counts toward
        // the 30-minute window.
        lastScanTime = time;
        if (Logger.isLoggable(4)) Logger.info("Integrity scan: Start");

        try {
            String contentDest = registry.getPath(context, settings);
            String contentUrl = registry.getUrl(context, settings);
            if(Logger.isLoggable(3)) Logger.debug("Retrieved Base Destination Path : " + contentDest);
            //execute a single cleanup pass when we start up
            deleteOrphanedFragments();
            verifyContent(contentDest, contentUrl);
            deleteOrphanedContent(contentUrl);
        } catch (Exception e) {
            Logger.warn("Integrity Manager encountered an error during run: " + e.getMessage());
        }

        if (Logger.isLoggable(4)) Logger.info("Integrity scan: Stop");
    }
}
