/*
 * Removes downloaded assets from disk and from the content provider, then reports each outcome.
 * remove() gathers candidate rows from the provider and runs them as a bulk pass guarded by an
 * atomic flag, while matchesAsset() runs one asset without touching that flag. Both go through
 * startRemoval() into deleteFiles(), which checks each path, deletes the file or directory and
 * hands a result code to completeDeletion(). That method deletes or flags rows, removes license
 * keys, records events, broadcasts, or reschedules the asset on failure, and deleteComplete2()
 * ends each pass by scheduling follow-up work and releasing the flag for bulk passes.
 */
package com.briridor.virtuososdk.manager;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.briridor.virtuososdk.backplane.ScheduledRequestWorker;
import com.briridor.virtuososdk.client.drm.LicenseManager;
import com.briridor.virtuososdk.database.impl.provider.AssetContract;
import com.briridor.virtuososdk.database.impl.provider.FragmentContract;
import com.briridor.virtuososdk.database.impl.provider.ManifestColumns;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox;
import com.briridor.virtuososdk.internal.impl.workmanager.WorkScheduler;
import com.briridor.virtuososdk.internal.interfaces.AssetRemover;
import com.briridor.virtuososdk.service.VirtuosoService;

import app.clock.NetworkConfig.BroadcastSender;
import app.clock.Logger;
import app.storage.EventStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Handles deletion of downloaded assets. An atomic flag makes sure that only one
 * bulk removal runs at any given time.
 */
public class ContentDeleter implements AssetRemover
{
    
    private final Context context;
    private final String packageName;
    private final EventStore eventSink;
	/**
	 * Set only by a bulk pass that wins the compareAndSet in startRemoval(), and cleared in
	 * deleteComplete2() only for unlocked passes, so single-asset removals never hold or release
	 * it.
	 */
	private AtomicBoolean deletionInProgress;
	
	public ContentDeleter(Context context, String packageName, EventStore eventSink)
	{
		this.context = context;
        this.packageName = packageName;
        this.eventSink = eventSink;
		this.deletionInProgress = new AtomicBoolean(false);
	}
	
	
	
	/**
	 * Builds one DeletionObject per row pending removal: a row not yet flagged removed with
	 * errorType 11 or a non-zero contentState, or a flagged row whose contentState is 1, 2, 4 or
	 * 5. A state-3 row that markRemoved2() has flagged no longer matches, so an expired asset is
	 * handled once. A null cursor or no rows gives an empty list.
	 */
	private List<DeletionObject> getDeletionCandidates() {
	    List<DeletionObject> deletionObjects = new ArrayList<>();
        Cursor cur = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            cur = resolver.query(Uri.parse("content://" + packageName +"/content"), new String[]{
                            BaseColumns._ID,
                            "uuid",
                            "filePath",
                            "contentState",
                            "assetId"
                    },
                    "( removed=0 AND ( errorType=11 OR contentState!=0 )) OR (removed=1 AND ( contentState=2 OR contentState=1 OR contentState=4 OR contentState=5))",
                    null,
                    null);
            
            if (cur != null) {
                cur.moveToFirst();
                while (!cur.isAfterLast()) {
                    // The projection indexes are 0 _id, 1 uuid, 2 filePath, 3 contentState and 4
                    // assetId, reordered here to fit the constructor's (id, uuid, assetId,
                    // filePath, contentState).
                    DeletionObject obj = new DeletionObject(cur.getInt(0), cur.getString(1), cur.getString(4), cur.getString(2), cur.getInt(3));
                    deletionObjects.add(obj);
                    if (Logger.isLoggable(4)) Logger.info("Found and created deletion object for file at " + obj.filePath);
                    cur.moveToNext();
                }
            }

        }
        finally
	    	{
	        // The cursor is closed even when a read throws; there is no catch, so the exception
	        // still reaches remove().
	        if ( null != cur && ! cur.isClosed() )
	        	{
	            cur.close();
	        	}
	    	}
	    return deletionObjects;
	}
	/**
     * Sets the removed flag on the given asset row.
     * @param id the asset row id
     */
    private void markRemoved2(int id)
    {
        try
        {
            ContentResolver resolver = context.getContentResolver();
            if(Logger.isLoggable(3)) Logger.debug("attempting set removed flag on " + id);
            ContentValues setRem = new ContentValues();
            setRem.put("removed", 1);
            // The row id is appended to the silentupdate path, so no selection is needed; any
            // exception is logged and swallowed, leaving the flag unset.
            int rowsUpdated = resolver.update(ContentUris.withAppendedId(Uri.parse("content://" + packageName + "/internal/silentupdate"), id), setRem, null, null);
            if(Logger.isLoggable(3)) Logger.debug("set removed on " + rowsUpdated);
        }
        catch(Exception e)
        {
            Logger.error("markRemoved(): issue ", e);
        }
    }

	/**
	 * Deletes everything below file depth-first, so each subdirectory is emptied before its own
	 * delete() call. The directory passed in is left for the caller to remove. A null listing ends
	 * the call, and failed deletes are only logged.
	 */
	private void deleteRecursively(File file) {
        File[] allFiles = file.listFiles();
        if (allFiles == null) return;
        for (int i = 0; i < allFiles.length; i++) {
            String fileName = allFiles[i].getPath();
            if (allFiles[i].isDirectory() == true) {
                deleteRecursively(allFiles[i]);
            }
            boolean deleted = allFiles[i].delete();
            if (!deleted) {
                Logger.warn("File deletion failed for: " + fileName);
            } else {
                if (Logger.isLoggable(4)) Logger.info("File deletion succeeded for: " + fileName);
            }
        }
    }

    /**
     * Bulk delete from db
     * @return {@code true} if no error occurred and at least one segment or asset row was deleted
     */
    private boolean deleteFromDb2(int id, String uuid)
    {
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
            // Rows go children first: fragments by parentUuid, manifest entries by uuid, then the
            // asset row by its _id.
            deletedAssets = resolver.delete(AssetContract.AssetContentContract.contentUri(packageName),
                    "_id=" + id, null);
            if(Logger.isLoggable(3))  Logger.debug("deleted " + deletedAssets + " from db.");
            isOk = true;
        }
        catch(Exception e)
        {
            Logger.error("deleteFromDb(): delete issue ", e);
        }
        // The manifest count plays no part: 0 fragments and 1 asset row gives true, 0 and 0 gives
        // false, and any exception gives false whatever the counts.
        return isOk && (deletedAssets + deletedSegments > 0);
    }


    /**
     * Returns true when the list was processed, synchronously on this thread, and false when an
     * unlocked caller finds a bulk pass already running. A locked call skips the flag entirely.
     * The early get() only saves work; compareAndSet is what lets only one of two racing unlocked
     * callers through.
     */
    private boolean startRemoval(List<DeletionObject> deletionObjects, boolean locked) {
        if(Logger.isLoggable(3)) Logger.debug("Passed mDeletionLock in remove()");
        if (deletionInProgress.get() && !locked) {
            if (Logger.isLoggable(3)) Logger.debug("Skipping remove(), execution in progress");
            return false;
        }
        if (Logger.isLoggable(4)) Logger.info("Removing files objects from disk: ");
        if (locked || deletionInProgress.compareAndSet(false, true)) {
            deleteFiles(deletionObjects, locked);
            return true;
        } else {
            return false;
        }
    }
    @Override
    public boolean matchesAsset(int id, String uuid, String assetId, String filePath, int contentState) {
	    if (Logger.isLoggable(4)) Logger.info("Starting remove(DeletionObject).");
        return startRemoval(Collections.singletonList(new DeletionObject(id, uuid, assetId, filePath, contentState)), true);
    }

    /**
     * Returns CAN_NOT_WRITE for an unwritable file and BAD_PATH for "/". Otherwise it empties a
     * directory first, then deletes the file or directory itself, giving OKAY on success and ERROR
     * when that final delete() fails. Writability is tested first, so an unwritable "/" reports
     * CAN_NOT_WRITE.
     */
    int deleteFile(final File file, final String filePath) {
        int result = DELETION_RESULT_ERROR;
        boolean success = true;
        if (!file.canWrite()) {
            success = false;
            result = DELETION_RESULT_CAN_NOT_WRITE;
            Logger.warn("File deletion failed for: " + filePath + " not writable");
        } else if ("/".equalsIgnoreCase(filePath)) {
            success = false;
            result = DELETION_RESULT_BAD_PATH;
            Logger.warn("File deletion failed for: " + filePath + " cannot delete root");
        } else if (file.isDirectory()) {
            deleteRecursively(file);
        }
        if (success) {
            if (!file.delete()) {
                Logger.warn("File deletion failed for: " + filePath);
                result = DELETION_RESULT_ERROR;
            } else {
                if (Logger.isLoggable(4)) {
                    Logger.info("File deletion succeeded for: " + filePath);
                }
                result = DELETION_RESULT_OKAY;
            }
        }
        return result;
    }

    /**
     * Each object is checked in order: an empty path gives NO_PATH, a missing file NOT_EXISTS, a
     * path without "virtuoso/media" BAD_PATH, and only then is deleteFile() called. Every non-null
     * object, whatever its code, goes to completeDeletion(); null entries are skipped.
     * deleteComplete2() runs once at the end, for a null or empty list too, so the bulk flag is
     * released on that path as well.
     */
    void deleteFiles(List<DeletionObject> deletionObjects, boolean locked) {
        if (deletionObjects == null || deletionObjects.isEmpty()) {
            if (Logger.isLoggable(3)) {
                Logger.debug("File to delete not set or empty.  Returning");
            }
            deleteComplete2(locked);
            return;
        }

        for (DeletionObject i : deletionObjects) {
            if (i == null) continue;
            int deletionResult = DELETION_RESULT_ERROR;
            if (TextUtils.isEmpty(i.filePath)) {
                deletionResult = DELETION_RESULT_NO_PATH;
            } else {
                deletionResult = DELETION_RESULT_OKAY;
            }
            //make sure we delete the actual file from disk before
            //do any database clean up
            if (deletionResult == DELETION_RESULT_OKAY) {
                if (Logger.isLoggable(4)) Logger.info("FileDeletionThread: attempting deleted on " + i.uuid);
                File toDelete = new File(i.filePath);

                if(!toDelete.exists())
                {
                    if (Logger.isLoggable(4)) Logger.info("File deletion failed because it doesn't exist: " + i);
                    deletionResult = DELETION_RESULT_NOT_EXISTS;
                }

                if (deletionResult == DELETION_RESULT_OKAY) {
                    // For example "/sdcard/Movies/a.mp4" gets BAD_PATH, which leaves both the file
                    // and its rows in place.
                    if (!i.filePath.contains("virtuoso/media")) {
                        if (Logger.isLoggable(4)) Logger.info("Not an SDK file. File deletion failed for " + i);
                        deletionResult = DELETION_RESULT_BAD_PATH;
                    }
                }
                if (deletionResult == DELETION_RESULT_OKAY) {
                    deletionResult = deleteFile(toDelete, i.filePath);
                }
            }
            completeDeletion(deletionResult, i);
        }
        deleteComplete2(locked);
    }

	
	/**
	 * Complete the deletion process
	 */
	public void deleteComplete2(boolean locked)
	{
		if(Logger.isLoggable(3)) Logger.debug("Starting deleteComplete().");

		ScheduledRequestWorker.scheduleDownloadRemoved(context);

		// Locked passes never set the flag, so clearing it for them would release a bulk pass that
		// is still running.
		if(!locked)
		{
			deletionInProgress.set(false);
		}
		if(Logger.isLoggable(3)) Logger.debug("finished deleteComplete().");
	}
	
	
	/**
	 * BAD_PATH only logs. NO_PATH, CAN_NOT_WRITE, NOT_EXISTS and OKAY all reach the contentState
	 * switch, so rows can be deleted or flagged even when the file stayed on disk. ERROR schedules
	 * a new delete job for the same asset and returns without touching rows or broadcasting.
	 */
	public void completeDeletion(int deletionResult, DeletionObject object) {
        if(Logger.isLoggable(3)) Logger.debug("Deletion completed with " + deletionResult);
        if (object == null) {
            Logger.error("Cannot complete deletion for a null object");
            return;
        }
        LicenseManager licenseManager = new LicenseManager();
        Bundle deletedBundle = null;
        boolean queueForIntegrity = false;
        switch(deletionResult)
        {
            case DELETION_RESULT_BAD_PATH:
                Logger.warn("Invalid deletion request for " + object.id + " at " + object.filePath);
                break;
            case DELETION_RESULT_NO_PATH:
                Logger.warn("No path provided for " + object.id);
                // fall through to the content state handling
            case DELETION_RESULT_CAN_NOT_WRITE:
            case DELETION_RESULT_NOT_EXISTS:
            case DELETION_RESULT_OKAY:
                switch(object.contentState)
                {
                    // State 3 keeps the row but flags it removed, drops its keys and broadcasts
                    // ASSET_EXPIRED; queueForIntegrity stays false, so no ASSET_DELETED follows.
                    case 3:
                        // This is a case of expiration
                        markRemoved2(object.id);
                        // Remove the keys and tell the license manager that this is the assetId to do it to
                        licenseManager.setAssetId(object.assetId);
                        licenseManager.removeAssetKeys(context);
                        // send a message saying this thing was expired
                        Bundle extras = new Bundle();
                        extras.putString("com.briridor.virtuososdk.client.pckg", packageName);
                        extras.putInt("_id", object.id);
                        // send the message to the client receiver and the service
                        BroadcastSender.sendBroadcastTo(packageName + ".virtuoso.intent.action.ASSET_EXPIRED", extras, context, VirtuosoContentBox.ClientMessageReceiver.class, VirtuosoService.ServiceMessageReceiver.class);
                        break;
                    // States 1, 2, 4 and 5 delete the rows; keys are removed and an event recorded
                    // only when deleteFromDb2() reports success, so a row already gone yields no
                    // event and no broadcast.
                    case 1:
                    case 2:
                    case 4:
                    case 5:
                        // This is a case of a delete that is being processed.
                        if(deleteFromDb2(object.id, object.uuid))
                        {
                            if(Logger.isLoggable(3)) Logger.debug("deletion okay registering event");
                            queueForIntegrity = true;
                            // Remove the keys and tell the license manager that this is the assetId to do it to
                            licenseManager.setAssetId(object.assetId);
                            licenseManager.removeAssetKeys(context);
                            // State 2 gives REMOTE_DELETE, 4 INTERNAL_DELETE, 5 DOWNLOAD_FAILED,
                            // and state 1 stays USER_DELETE, through deletionType.
                            EventStore.DeleteReason reason = EventStore.DeleteReason.USER_DELETE;
                            if (object.deletionType == 1) {
                                reason = EventStore.DeleteReason.REMOTE_DELETE;
                            } else if (object.deletionType == 2) {
                                reason = EventStore.DeleteReason.INTERNAL_DELETE;
                            } else if (object.deletionType == 5) {
                                reason = EventStore.DeleteReason.DOWNLOAD_FAILED;
                            }
                            eventSink.recordDelete(object.assetId, object.uuid, reason);
                        }
                        break;
                    // State 0 leaves rows alone but still broadcasts ASSET_DELETED; an unknown
                    // state is logged and broadcast the same way.
                    case 0:
                        queueForIntegrity = true;
                        break;
                    default:
                        Logger.error("Invalid contentstate of " + object.contentState + " for " + object.id);
                        queueForIntegrity = true;
                }

                // deletedBundle is still null here, so the broadcast depends only on
                // queueForIntegrity.
                if(deletedBundle == null && queueForIntegrity)
                {
                    deletedBundle = new Bundle();
                    deletedBundle.putString("com.briridor.virtuososdk.client.pckg", packageName);
                    deletedBundle.putInt("_id", object.id);
                    deletedBundle.putString("assetId", object.assetId);
                    deletedBundle.putString("uuid", object.uuid);
                }

                if(null != deletedBundle)
                {
                    BroadcastSender.sendBroadcastTo(packageName + ".virtuoso.intent.action.ASSET_DELETED", deletedBundle, context, VirtuosoService.ServiceMessageReceiver.class, VirtuosoContentBox.ClientMessageReceiver.class);
                }
                break;
            case DELETION_RESULT_ERROR:
                Logger.warn("deletion failed for " + object.id + " requesting new delete");
                WorkScheduler scheduler = new WorkScheduler();
                scheduler.scheduleAssetDeleteWithData(object.id, object.uuid, object.assetId, object.filePath, object.contentState, true);
                return;
            default:
                Logger.warn("Unhandled deletion response code " + deletionResult);
        }

    }
	
	
	/**
	 * Holds one asset row. deletionType is derived from contentState once in the constructor (2 to
	 * 1, 4 to 2, 5 to 5, anything else to 0) and later picks the event reason.
	 */
	class DeletionObject {
	    public DeletionObject(int id, String uuid, String assetId, String filePath, int contentState) {
	        this.id = id;
            this.uuid = uuid;
            this.assetId = assetId;
            this.filePath = filePath;
            this.contentState = contentState;
            if (contentState == 2) {
                deletionType = 1;
            } else if (contentState == 4) {
                deletionType = 2;
            } else if(contentState == 5) {
                deletionType = 5;
            } else {
                deletionType = 0;
            }
        }
        public int id;
        public String uuid;
        public String assetId;
        public String filePath;
        public int contentState;
        public int deletionType = 0;
    }
	
	
	/**
	 * Bulk entry point: the candidate query runs first, then startRemoval() returns false without
	 * deleting anything if another bulk pass holds the flag.
	 */
	@Override
	public boolean remove()
	{
		if (Logger.isLoggable(4)) Logger.info("Starting remove().");
        return startRemoval(getDeletionCandidates(), false);
	}
	
	/**Return codes for file deletion calls */
	// bad path provided: root, not an SDK file
	static final int DELETION_RESULT_BAD_PATH = 0;
	// file is not writable
	static final int DELETION_RESULT_CAN_NOT_WRITE = 1;
	// The file path provided points to a file that doesn't exist
    static final int DELETION_RESULT_NOT_EXISTS = 2;
	// No path provided for file
	static final int DELETION_RESULT_NO_PATH = 3;
	// delete operation failed, keep the records!
	static final int DELETION_RESULT_ERROR = 4;
	// File does exist and was deleted. Give me records!
	static final int DELETION_RESULT_OKAY = 5;
}
