/*
 * Marks fast play assets ready for playback by feeding them through the download controller on a
 * private handler thread. reset and onResult both post the same message, carrying an optional
 * future. The handler thread then queries the asset provider for rows flagged fast play but not
 * ready. It hands each to the controller's restoreState with this object as listener, and calls
 * prepare when the file shows up in the queue. For reason 3, onStateChanged marks the file ready
 * in the provider and records a session with its latency.
 */
package com.briridor.virtuososdk.download;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;

import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.database.impl.provider.AssetContract;
import com.briridor.virtuososdk.di.SdkHolder;
import com.briridor.virtuososdk.di.SdkState;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoFastPlayFile;
import com.briridor.virtuososdk.internal.interfaces.EngineAssetManager;
import com.briridor.virtuososdk.internal.interfaces.download.AsyncCallback;
import com.briridor.virtuososdk.internal.interfaces.download.DownloadController;
import com.briridor.virtuososdk.internal.interfaces.download.StateListener;
import com.briridor.virtuososdk.utility.CommonUtil;

import com.google.common.util.concurrent.SettableFuture;
import app.storage.EventStore;
import app.clock.Logger;

import java.util.List;

public class FastPlayDownloadManager implements AsyncCallback,StateListener {


    /**
     * Carries the target manager and the optional future through Message.obj, because the static
     * handler holds no reference to any manager.
     */
    class NewItemRequest{
        public FastPlayDownloadManager manager;
        public SettableFuture<Boolean> future;
    }

    /**
     * Runs on the looper of the manager's own HandlerThread. Scans therefore run one at a time, in
     * the order they were posted, off the caller's thread.
     */
    private static class MessageHandler extends Handler{
        public MessageHandler(Looper looper){
           super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    Object obj = msg.obj;
                    if (obj == null) {
                        Logger.warn("FastPlayDownloadManager message missing obj");
                        return;
                    }
                    NewItemRequest req = (NewItemRequest) obj;
                    FastPlayDownloadManager dm = req.manager;
                    SettableFuture<Boolean> fut = req.future;
                    // Exceptions from the scan are logged and swallowed so the handler thread
                    // keeps serving later messages. By this point the scan's finally block has
                    // already completed the future.
                    try {
                        dm.processPendingItems(fut);
                    } catch (Exception e){
                        if (Logger.isLoggable(3)) Logger.debug("Caught exception ", e);
                    }
                    break;
                default:
                    Logger.warn("Unrecognised message");
            }
        }
    }

    private final Context context;
    private final String authority;
    private final ContentResolver resolver;
    private final EngineAssetManager downloadQueue;
    private EventStore statsTracker;
    private DownloadController engine;

    private final HandlerThread messageThread;
    private final MessageHandler handler;


    public FastPlayDownloadManager( DownloadController engine ){
        this.engine = engine;
        SdkState sdk = CommonUtil.getSdkConfig();
        context = sdk.getContext();
        authority = sdk.getAppInfo();
        resolver = context.getContentResolver();
        downloadQueue = sdk.getRegistry();
        statsTracker = sdk.getStore();
        // The thread has to be started before getLooper is called below; a failed start is only
        // logged.
        messageThread = new HandlerThread("FastPlayManagerMessages");
        try{
            messageThread.start();
        } catch (IllegalStateException e){
            Logger.error("Failed to start message handler thread on downloader. Nothing will download");
        }
        handler = new MessageHandler(messageThread.getLooper());
    }

    /**
     * Walks every fast play row that is not yet ready and hands it to the controller. res is null
     * when the scan was started from reset.
     */
    private void processPendingItems(SettableFuture<Boolean> res){
        Cursor cursor = null;
        if (Logger.isLoggable(3)) Logger.debug("Handle new item");
        try {
            // open cursor on all fast play files that are not ready
            cursor = resolver.query(AssetContract.AssetContentContract.contentUri(authority),
                    null,
                    "fastplay =1 AND fastPlayReady=0",
                    null, null);
            // A null cursor ends the scan early, but the finally block still completes the future
            // with true.
            if (cursor == null) {
                return;
            }
            if (cursor.moveToFirst()){
                do {
                    // check for cancellation
                    if ( (res != null) && (res.isCancelled()) ){
                        return;
                    }

                    // download files
                    VirtuosoFastPlayFile file = new VirtuosoFastPlayFile(context, cursor);
                    if(Logger.isLoggable(3)) Logger.debug("Pending fast play cursor " + file.getKey());

                    // download
                    boolean added = downloadFile(file);

                    // prepare if the file was successfully added
                    if (added) {
                        // prepare is called once for each added file whose id matches a queued
                        // identifier; the search stops at the first match.
                        int id = file.getId();
                        List<IIdentifier> items = downloadQueue.getQueue2().getIdentifiers();
                        for (IIdentifier item : items) {
                            // if file in queue then prepare
                            if (item.getId() == id) {
                                engine.prepare();
                                break;
                            }
                        }
                    }
                } while (cursor.moveToNext());
            }

        } finally {
            // Runs on every exit path, including exceptions from the query or the controller. It
            // closes the cursor and sets any non-cancelled future to true.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            // notify complete
            if (res != null && !res.isCancelled()){
                res.set(Boolean.TRUE);
            }
        }
    }

    /**
     * Wraps the file under the same key that getItemBundle uses. This manager is passed as
     * listener so the controller's updates reach onStateChanged. Any exception is logged and
     * reported as false.
     */
    private boolean downloadFile( VirtuosoFastPlayFile item ){
        boolean success = false;
        try {
            Bundle b = new Bundle();
            b.putParcelable("download_file_data", item);
            success = engine.restoreState( b, this );
        } catch (Exception ex) {
            Logger.info("Issue with fastplay download for asset " + ex.getMessage());
        }
        return success;
    }

    @Override
    public void onStateChanged(DownloadController controller, int reason, Parcelable obj) {
        // The download_update_data key holds a VirtuosoEngineStatus for reason 0, but a
        // VirtuosoFastPlayFile for reasons 2, 3 and 37. Reasons 1, 4 and 6 through 16 are ignored;
        // any other reason is logged as unhandled.
        switch (reason) {
            case 0:
                Bundle b = (Bundle) obj;
                VirtuosoEngineStatus status  =  (VirtuosoEngineStatus)b.getParcelable("download_update_data");
                if(status.getState() == 5){
                    VirtuosoFastPlayFile item = (VirtuosoFastPlayFile) status.getBundle().getParcelable("virtuoso_file");
                    if (item != null) {
                        long count = item.getMaxSize();
                        count++;
                        item.setDownloadState((int) count);
                        if (count >= DownloadEngine.MAX_REPETITIVE_NETWORK_ERRORS) {
                            item.setAllowCellular(false);
                        }
                    }
                }
                break;
            case 1:
                break;
            case 3:
                b = (Bundle) obj;
                VirtuosoFastPlayFile file = (VirtuosoFastPlayFile) b.getParcelable("download_update_data");
                updateFastPlayFile(file);
                break;
            case 2:
            case 37:
                b = (Bundle) obj;
                file = (VirtuosoFastPlayFile) b.getParcelable("download_update_data");
                if (file != null) {

                }
                break;
            case 4:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
                // ignore (or implement a callback)
                break;
            default:
                Logger.warn("unhandled download callback type " + reason);
        }
    }

    @Override
    public void reset() {
        if(Logger.isLoggable(3)) Logger.debug("FastPlayDownload newItem");
        Message msg = handler.obtainMessage(1);
        NewItemRequest req = new NewItemRequest();
        req.manager = this;
        req.future = null;
        msg.obj = req;
        handler.sendMessage(msg);
    }

    @Override
    public void onResult(SettableFuture<Boolean> res) {
        if(Logger.isLoggable(3)) Logger.debug("FastPlayDownload newItem");
        Message msg = handler.obtainMessage(1);
        NewItemRequest req = new NewItemRequest();
        req.manager = this;
        req.future = res;
        msg.obj = req;
        handler.sendMessage(msg);
    }

    /**
     * Returns true only when the provider update changed at least one row. A failed or throwing
     * update leaves updated at 0, returns false and records no stats.
     */
    public boolean updateFastPlayFile(VirtuosoFastPlayFile file) {
        boolean result = true;
        // mark as ready for playback
        file.setFastPlayReady(true);

        // db update item
        long currentTime = new SdkHolder().getCore().currentTime();
        // The expiry time is set to the same clock reading that is later used to compute the
        // latency.
        file.setExpiryTime(currentTime);
        ContentValues values = file.toContentValues();

        int updated = 0;
        try {
            // callers should ensure that file.getId() returns a valid id
            updated = resolver.update(ContentUris.withAppendedId(AssetContract.AssetContentContract.contentUri(authority), file.getId()), values, null, null);
        } catch(Exception e){
            if (Logger.isLoggable(3))Logger.debug("Exception is gracefully handled.  Logging for tracking purposes.", e);
        }

        // update stats if successfully updated
        if (updated > 0){
            Cursor cursor = null;
            try {
                cursor = resolver.query(ContentUris.withAppendedId(AssetContract.AssetContentContract.contentUri(authority), file.getId()),
                        new String[]{"_id",
                                "creationTime"},
                        null, null, null);
                // The row is re-read by id, and its first column is compared with the file id
                // before any stats are written. An empty or mismatched result records nothing.
                if (cursor != null) {

                    // make sure it's the right row
                    if (cursor.moveToFirst() && cursor.getInt(0) == file.getId()) {
                        // Example: a row created at 1000 and updated at 4500 gives a latency of
                        // 3500. This is recorded with the file's path, key and size.
                        long latency = currentTime - cursor.getLong(1);
                        statsTracker.recordSession(file.getFilePath(),
                                file.getKey(),
                                file.getSize(),
                                latency);
                    }
                }
            } finally {
                if (cursor != null && !cursor.isClosed()){
                    cursor.close();
                }
            }
        } else {
            result = false;
        }

        return result;
    }
}
