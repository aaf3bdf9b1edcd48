/*
 * Runs on its own thread and, when the session's auth status is 1 and auto delete is enabled,
 * schedules deletion for the owner's download rows that are older than the configured number of
 * days. The query also requires a start window that has passed and an errorType other than 9 or
 * 10. run checks both settings and then calls deleteNonDownloadedFiles, which queries the content
 * provider and hands each matching row to WorkScheduler.
 */
package com.briridor.virtuososdk.manager;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import app.clock.Logger;
import com.briridor.virtuososdk.database.impl.provider.DownloadContentContract;
import com.briridor.virtuososdk.di.SdkHolder;
import com.briridor.virtuososdk.internal.impl.workmanager.WorkScheduler;
import com.briridor.virtuososdk.internal.interfaces.EngServerSettings;
import com.briridor.virtuososdk.internal.interfaces.EngSettings;

/**
 * The auto delete manager deletes assets that were created more than the configured number of days ago
 * and whose start window has passed, when auto delete is enabled and the session is authorized.
 */
public class AutoDeleteManager extends Thread {

    /**
     * Columns fetched for each matching row; the loop reads _id, uuid, assetId and filePath by
     * name.
     */
    private final static String[] projection = {
            "_id",
            "filePath",
            "uuid",
            "assetId",
            "contentState",
            "creationTime",
    };
    /**
     * Read in run, on the scan thread, to get the auth status.
     */
    private EngServerSettings authManager;
    /**
     * Supplies the enabled flag and the day count, both read when the scan runs.
     */
    private EngSettings settings;
    private final String ownerId;
    private final Context appContext;

    /**
     * Constructor
     *
     * @param applicationContext The Application Context.
     * @param ownerId            The owner of the assets.
     * @param server             The {@link EngServerSettings} for this session.
     * @param settings           The {@link EngSettings} for this session.
     */
    public AutoDeleteManager(Context applicationContext, String ownerId, EngServerSettings server, EngSettings settings) {
        if (Logger.isLoggable(Log.DEBUG)) {
            Logger.debug("AutoDeleteManager: constructing");
        }

        // Keeps the process-wide application context so the thread does not hold a shorter-lived
        // context passed in by the caller.
        appContext = applicationContext.getApplicationContext();
        this.ownerId = ownerId;
        authManager = server;
        this.settings = settings;
    }

    private void deleteNonDownloadedFiles() {
        if (Logger.isLoggable(Log.INFO)) {
            Logger.info("Handle Auto Delete");
        }
        ContentResolver cr = appContext.getContentResolver();
        Cursor c = null;
        try {
            int autoDeleteDays = settings.getAutoDeleteDays();
            // The two placeholders are filled in order from selectionArgs: first the creation
            // cutoff, then the current time for the start window test.
            String selection = "creationTime < ? AND (errorType != 9 AND errorType != 10) AND startWindow < ?";
            long now = new SdkHolder().getCore().getNext().getOffset();
            // The cutoff is now minus days times 86400, in the same units as now; for example, 7
            // days at now = 1000000 gives 1000000 - 604800 = 395200. The long cast keeps that
            // product from overflowing int.
            String selectionArgs[] = new String[]{String.valueOf((now - ((long) autoDeleteDays * 3600 * 24))), String.valueOf(now)};
            c = cr.query(DownloadContentContract.Contract.contentUri(ownerId), projection, selection, selectionArgs, null);
            // A null cursor and an empty result both take the logging branch and schedule nothing.
            if (c != null && c.getCount() > 0) {
                if (Logger.isLoggable(Log.INFO)) {
                    Logger.info(c.getCount() + " non-downloaded files to delete for " + autoDeleteDays + " days");
                }
                // The do-while reads the current row before advancing, so the cursor must first be
                // positioned on row one.
                c.moveToFirst();
                int columnIndexId = c.getColumnIndexOrThrow("_id");
                // Each row becomes its own scheduled delete request; no file is removed on this
                // thread.
                do {
                    int id = c.getInt(columnIndexId);
                    String fileName = c.getString(c.getColumnIndexOrThrow("uuid"));
                    String assetId = c.getString(c.getColumnIndexOrThrow("assetId"));
                    String filePath = c.getString(c.getColumnIndexOrThrow("filePath"));
                    // 5 is the deletion reason for assets auto deleted after the configured days
                    new WorkScheduler(true).scheduleAssetDeleteWithData(id, fileName, assetId, filePath, 5, false);
                }
                while (c.moveToNext());
            } else {
                if (Logger.isLoggable(Log.INFO)) {
                    Logger.info("0 non-downloaded files to delete for " + autoDeleteDays + " days");
                }
            }
        } finally {
            // Closes the cursor even when the query or scheduling throws.
            if (c != null) {
                c.close();
            }
        }
    }

    @Override
    public void run() {
        if (Logger.isLoggable(Log.INFO)) {
            Logger.info("AutoDelete scan: Start");
        }
        try {
            int authStatus = authManager.getAuthStatus();
            boolean isAutoDeleteEnabled = settings.isAutoDeleteEnabled();
            // 1 is the authorized status
            if (authStatus == 1 && isAutoDeleteEnabled) {
                deleteNonDownloadedFiles();
            } else if (Logger.isLoggable(Log.INFO)) {
                Logger.info("AuthStatus : " + authStatus + " , AutoDeleteEnabled : " + isAutoDeleteEnabled);
            }
        } catch (Exception exception) {
            // Any failure ends the scan with only its message logged, so the thread ends normally
            // and the Stop line is still written.
            Logger.error("AutoDelete Manager encountered an error during run: " + exception.getMessage());
        }
        if (Logger.isLoggable(Log.INFO)) {
            Logger.info("AutoDelete scan: Stop");
        }
    }

}
