/*
 * Downloads pending ad media by reading rows from the ad video content provider and handing each
 * one to the download controller, with this object as the state listener. requestRefresh or
 * requestRefreshWithCallback sets the running flag and posts message 1 to a dedicated handler
 * thread. FetchHandler then runs refreshAdMedia and clears the flag. Engine callbacks in
 * onStateChanged write progress, error counts and completion back to the same provider row through
 * saveMediaFile. After each refresh loop, expired ads are purged and the optional future is
 * completed.
 */
package com.briridor.virtuososdk.ads.vast;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;

import com.briridor.virtuososdk.ads.AdExpiryCleaner;
import com.briridor.virtuososdk.database.impl.provider.AdVideoColumns;
import com.briridor.virtuososdk.download.VirtuosoEngineStatus;
import com.briridor.virtuososdk.download.DownloadEngine;
import com.briridor.virtuososdk.di.SdkHolder;
import com.briridor.virtuososdk.internal.interfaces.download.DownloadController;
import com.briridor.virtuososdk.internal.interfaces.download.StateListener;
import com.briridor.virtuososdk.utility.CommonUtil;

import com.google.common.util.concurrent.SettableFuture;
import app.clock.Logger;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The class provides an async interface to query the database looking for ad media files to download.
 * It listens as the download service fulfils these requests and persists download progress changes.
 */
public class AdMediaFetcher implements StateListener {

    /**
     * Set while a refresh message is queued or running. Both request methods set it with
     * compareAndSet, and the handler thread clears it after refreshAdMedia returns, so at most one
     * refresh message is outstanding.
     */
    private AtomicBoolean running;
    /**
     * Bound to the looper of thread, so refresh and cleanup work runs one message at a time, off
     * the caller's thread.
     */
    private final FetchHandler handler;
    /**
     * Receives each queued download. release() sets it to null.
     */
    private DownloadController controller;
    private Context context;
    private ContentResolver resolver;
    private String authority;
    final HandlerThread thread;

    /**
     * The type of t depends on status. For 0 it is a Bundle wrapping a VirtuosoEngineStatus; for
     * 2, 37 and 3 it is a Bundle holding the media file itself. In both cases the key is
     * "download_update_data". Statuses not listed are logged as warnings.
     */
    @Override
    public void onStateChanged(DownloadController task, int status, Parcelable t) {
        switch (status) {
            case 0:
                VirtuosoEngineStatus evt = (VirtuosoEngineStatus) ((Bundle) t).getParcelable("download_update_data");
                // Only engine state 5 is counted here. Each report adds one to the stored error
                // count, and because the check is >=, the file stops being pending on the report
                // that makes the count equal the limit.
                if (evt.getState() == 5) {
                    VirtuosoAdMediaFile df = (VirtuosoAdMediaFile) evt.getBundle().getParcelable("virtuoso_file");
                    if (df != null) {
                        long errorCount = df.getErrorCount() + 1L;
                        df.setErrorCount(errorCount);
                        if (errorCount >= DownloadEngine.MAX_REPETITIVE_NETWORK_ERRORS.intValue()) {
                            df.setPending(false);
                        }
                        // The file is saved even below the limit, so the incremented count
                        // persists.
                        saveMediaFile(df, false);
                    }
                }
                break;
            case 1:
                break;
            case 2:
            case 37:
            {
                VirtuosoAdMediaFile df = (VirtuosoAdMediaFile) ((Bundle) t).getParcelable("download_update_data");
                // Exceptions from a progress save are logged, so they do not propagate to the
                // caller of onStateChanged.
                try {
                    saveMediaFile(df, false);
                } catch (Exception e) {
                    Logger.log("Handled exception in saving ad progress update, " + e.getMessage());
                }
                break;
            }
            case 3:
            {
                VirtuosoAdMediaFile df = (VirtuosoAdMediaFile)((Bundle)t).getParcelable("download_update_data");
                Cursor c = null;
                try {
                    // The row is looked up by the file's id first, and the completed state is
                    // saved only when that row is still present.
                    c = resolver.query(ContentUris.withAppendedId(AdVideoColumns.AdVideoUris.getContentUri(authority), df.getId()), AdVideoColumns.columns, null, null, null);
                    if(c != null && c.moveToFirst())
                    {
                        new VirtuosoAdMediaFile(c);
                        saveMediaFile(df, true);
                    }
                }catch(Exception e)
                {
                    Logger.warn("");
                }finally
                {
                    // Closed on every path, including when the query or the save throws.
                    if(c != null && !c.isClosed()) c.close();
                }
                break;
            }
            // These statuses are accepted with no action, which keeps them out of the default
            // warning.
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
                break;
            default:
                Logger.warn("unhandled download callback type " + status);
                break;
        }
    }

    // Private helper to save ad progress to db
    private void saveMediaFile(VirtuosoAdMediaFile df, boolean complete) {
        // A completed file is marked not pending and stamped with the core's completion timestamp
        // before the write. In both cases only the toUpdateValues columns are written, to the row
        // addressed by the file's id.
        if (complete) {
            df.setPending(false);
            df.setCompleteTime(new SdkHolder().getCore().getCompletionTimestamp());
        }
        resolver.update(ContentUris.withAppendedId(AdVideoColumns.AdVideoUris.getContentUri(authority), df.getId()), df.toUpdateValues(), null, null);
    }

    /**
     * Builds a media file from the cursor's current row and passes it to the controller with this
     * fetcher as listener. The controller's boolean becomes the refresh loop's continue flag, so
     * false ends the loop.
     */
    private boolean queueDownload(Cursor c){
        VirtuosoAdMediaFile df = new VirtuosoAdMediaFile(c);
        //hook up to receive engine notifications
        Bundle b = new Bundle();
        b.putParcelable("download_file_data", df);
        boolean added = controller.restoreState(b, this);
        return added;
    }

    /**
     * Runs on the handler thread. Each pass opens a fresh cursor on the next-content URI, queues
     * only its first row, and closes the cursor in finally. The loop stops when no row comes back,
     * queueing is refused, the future is cancelled or any exception occurs.
     */
    private void refreshAdMedia(SettableFuture<Boolean> deferredCallback) {
        boolean keepRefreshing = true;
        while (keepRefreshing) {
            Cursor dbVideos = null;
            try {
                // A null future means no caller is waiting, so only cancelling a real future can
                // stop the loop here.
                if (deferredCallback == null || !deferredCallback.isCancelled()) {
                    // Get list of ad media files that need downloaded
                    Uri uri = AdVideoColumns.AdVideoUris.getNextContentUri(authority);
                    dbVideos = resolver.query(uri, AdVideoColumns.columns, null, null, null);
                    if (dbVideos != null && dbVideos.getCount() > 0 && dbVideos.moveToFirst()) {
                        keepRefreshing = queueDownload(dbVideos);
                        if (!keepRefreshing) {
                            if (Logger.isLoggable(3)) {
                                Logger.debug("Fetch video content failed on cancellation or missing data. Cancelling loop.");
                            }
                        }
                    }else{
                        if (Logger.isLoggable(3)) {
                            Logger.debug("No ad media downloads outstanding");
                        }
                        keepRefreshing = false;
                    }
                } else {
                    keepRefreshing = false;
                }
            } catch (Exception e) {
                // Any exception ends the loop rather than retrying, but the expiry purge and the
                // future below still run.
                Logger.log("Completing refreshAdMediaCache with exception: " + e.getMessage());
                keepRefreshing = false;
            } finally {
                if (dbVideos != null) {
                    dbVideos.close();
                }
            }
        }

        // clean up expired items
        new AdExpiryCleaner(resolver, authority).purgeExpired();
        // The future completes with true whether or not anything was queued, and a cancelled
        // future is left alone. If purgeExpired throws, this step is skipped and the exception
        // reaches handleMessage instead.
        if (deferredCallback != null && !deferredCallback.isCancelled()) {
            deferredCallback.set(true);
        }
    }

    /**
     * Constructor stores the download controller and starts the message thread.
     *
     * @param downloadController The download controller object to manage downloads
     */
    public AdMediaFetcher(DownloadController downloadController) {
        controller = downloadController;
        thread = new HandlerThread("AdFetchMessages");
        // If the thread fails to start, the error is only logged and construction continues.
        try {
            thread.start();
        } catch (IllegalStateException e) {
            Logger.error("Failed to start message handler thread on downloader. Nothing will download");
        }

        // Created after start because HandlerThread.getLooper only returns a looper once the
        // thread is running.
        handler = new FetchHandler(thread.getLooper());
        context = CommonUtil.getAppContext();
        resolver = context.getContentResolver();
        // The client package name serves as the provider authority for every ad video URI built
        // here.
        authority = CommonUtil.getClientPackage(context);
        running = new AtomicBoolean(false);
    }

    /**
     * Reset the downloadController object at shutdown
     */
    public void release() {
        controller = null;
    }

    /**
     * Static, so it holds no implicit fetcher reference; each message carries its fetcher in a
     * FetchRequest.
     */
    private static class FetchHandler extends Handler {
        public FetchHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // For what 1, the handler runs a refresh and then clears running even if the refresh
            // threw. For what 2, it only purges expired ads and leaves running untouched.
            switch (msg.what) {
                case 1:
                    Object o = msg.obj;
                    if (o == null) {
                        Logger.warn("Fetcher message missing obj");
                        return;
                    }
                    FetchRequest fetchRequest = (FetchRequest) o;
                    AdMediaFetcher dl = fetchRequest.fetcher;
                    try {
                        dl.refreshAdMedia(fetchRequest.callback);
                    } catch (Exception e) {
                        if (Logger.isLoggable(3)) {
                            Logger.debug("Caught exception in refresh Ad media", e);
                        }
                    }
                    // getAndSet returns the old value, so false means the flag was already cleared
                    // before this refresh finished. That case is logged, and the flag ends false
                    // either way.
                    if(!dl.running.getAndSet(false)){
                        Logger.warn("Stopping ad fetcher which is already marked not running");
                    }
                    break;

                case 2:
                    o = msg.obj;
                    if (o == null) {
                        Logger.warn("Fetcher message missing obj");
                        return;
                    }
                    fetchRequest = (FetchRequest) o;
                    dl = fetchRequest.fetcher;
                    try {
                        new AdExpiryCleaner(dl.resolver, dl.authority).purgeExpired();
                    } catch (Exception e) {
                        if (Logger.isLoggable(3)) {
                            Logger.debug("Caught exception in ad cleanup check", e);
                        }
                    }
                    break;

                default:
                    Logger.warn("Unrecognised message");
            }
        }
    }

    /**
     * Request to the FetchHandler to asynchronously refresh the fetched content.
     *
     * @return true if an update will be initiated from the request call. A return value of false indicates a refresh is
     * already running and this call will be ignored.
     */
    public synchronized boolean requestRefresh() {
        // Because of compareAndSet, only one caller can move the flag from false to true; the
        // others return false and nothing is posted.
        boolean success = running.compareAndSet(false, true);
        if (success) {
            Message msg = handler.obtainMessage(1);
            FetchRequest req = new FetchRequest();
            req.fetcher = this;
            req.callback = null;
            msg.obj = req;
            handler.sendMessage(msg);
        }
        return success;
    }

    /**
     * Like requestRefresh, but completes the callback at once when a refresh is already running.
     */
    public synchronized boolean requestRefreshWithCallback(SettableFuture<Boolean> callback) {
        boolean success = running.compareAndSet(false, true);
        if (success) {
            Message msg = handler.obtainMessage(1);
            FetchRequest req = new FetchRequest();
            req.fetcher = this;
            // The future travels inside the message and is completed by refreshAdMedia when its
            // loop ends.
            req.callback = callback;
            msg.obj = req;
            handler.sendMessage(msg);
        } else {
            // Completed with true without waiting for the refresh that is already running, which
            // carries its own future or none.
            callback.set(true);
        }
        return success;
    }

    /**
     * Message payload pairing the fetcher to refresh with the future to complete, which may be
     * null.
     */
    class FetchRequest {
        public AdMediaFetcher fetcher;
        public SettableFuture<Boolean> callback;
    }
}
