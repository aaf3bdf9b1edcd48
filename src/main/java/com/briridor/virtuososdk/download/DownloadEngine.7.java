package com.briridor.virtuososdk.download;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import app.download.model.DownloadableAsset;
import app.clock.Logger;
import com.briridor.virtuososdk.client.IPrepareURLObserver;
import com.briridor.virtuososdk.internal.interfaces.DownloadContracts;
import com.briridor.virtuososdk.internal.interfaces.EngServerSettings;
import com.briridor.virtuososdk.internal.interfaces.EngSettings;
import com.briridor.virtuososdk.internal.interfaces.EngineAssetManager;
import com.briridor.virtuososdk.internal.interfaces.IEngVFile;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCReentrantLock;
import com.briridor.virtuososdk.internal.interfaces.concurrent.TaskSupport;
import com.briridor.virtuososdk.utility.CommonUtil;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import javax.net.ssl.SSLProtocolException;

/**
 * Engine that runs file downloads.
 */
public final class DownloadEngine implements DownloadContracts.DownloadController, EngineCallback, RejectedExecutionHandler {

    private EngServerSettings connectivityChecker;

    private final AtomicReference<DownloadThread> activeThread = new AtomicReference<>(null);
    private boolean paused = false;
    List<DownloadKey> pendingDependencies = new ArrayList<>();
    private long lastUpdateTime = 0;
    private DownloadContext config;
    private CnCReentrantLock lock;
    CnCReentrantLock.LockHandle lockHandle;

    /**
     * Base thread for downloads.
     *
     */
    static class DownloadThread extends Thread {

        private final DownloadContext params;

        private EngSettings downloadData;

        private Bundle requestHeaders;

        private final DownloadEngine.ByteCounter bc;

        private AtomicInteger retryCount = new AtomicInteger();

        private boolean finished = false;

        private String fileExtension;

        /**
         * This is volatile so a cancel set from another thread is seen by the download thread.
         */
        volatile boolean cancelled = false;
        private boolean paused = false;

        private DownloadableAsset asset;


        /**
         * Every exit records in bc the bytes this call added (file length minus the starting
         * offset; for example 10000 minus 4000 gives 6000) and clears bc.active. Result codes: 0
         * already complete, 6 server or other HTTP error, 513 on a 416 response, 9 content type
         * mismatch, 10 reset without auto start; any other value comes from downloadStream.
         */
        private int downloadFile3(final IEngVFile file, final int priority,
                                  AtomicBoolean nearlyDoneFlag) throws Exception {
            HttpURLConnection connection = null;
            int status = -1;
            InputStream stream = null;
            File outstream = null;
            long offset = 0;

            if (Logger.isLoggable(Log.INFO)) {
                Logger.debug("c[ " + params.tag + "] DownloadItem: url -> " + file.getUrl() + " uuid -> " + file.getKey());


            }

            try {
                outstream = new File(file.getFilePath2());
                URL url = new URL(fixUrl(file.getUrl()));

                connection = openConnection(url);

                applyHeaders(connection, requestHeaders);
                applyHeaders(connection, file.getExtras());


                offset = CommonUtil.FileSizeUtil.getFileSize(outstream);


                // A partial file that does not match the expected size is resumed by asking for
                // the bytes from its current length onward, such as "bytes=4096-".
                if ((offset > 0) && (double) offset != asset.getExpectedSize()) {
                    // partial file exists, try to continue where left off
                    asset.setDurationSeconds((double) offset);
                    setRequestHeader(connection, "Range", "bytes=" + outstream.length() + "-");
                } else if (offset > 0) {
                    // already loaded
                    if (Logger.isLoggable(Log.INFO))
                        Logger.debug("c[ "+ params.tag + "] File already full downloaded: " + outstream.getName());

                    // The file is already complete, so this call counts no new bytes.
                    bc.bytes = outstream.length() - offset;
                    bc.active = false;
                    return 0;
                }

                if (Logger.isEnabledFor(Log.DEBUG)) {
                    logHeaders("Request Properties",
                            connection.getRequestProperties().entrySet());
                }

                // Exception here means bad SSL
                try {
                    connection.connect();
                    logHeaders("[file: " + file.getId() + "] Response Properties",
                            connection.getHeaderFields().entrySet());

                    status = connection.getResponseCode();
                } catch (SSLProtocolException e) {
                    // A bad SSL handshake is handled as 403, so it takes the non-2xx branch and
                    // returns 6 instead of throwing. Other connect errors still go to the catch
                    // below.
                    status = HttpURLConnection.HTTP_FORBIDDEN;
                }
                if (Logger.isLoggable(Log.DEBUG))
                {
                    Logger.info("Http response for download: " + status);
                }

                // Behaviors for various status returns
                file.setHttpStatus(status);

                if (status >= 500){
                    //Server error
                    Logger.warn("c[ "+ params.tag + "] HTTP Server error: " + Integer.toString(status));
                    bc.bytes = outstream.length() - offset;
                    bc.active = false;
                    return 6;
                }
                else if (status < 200 || status >= 300 ){
                    //If we are not 2xx or 5xx error, something is wrong. e.g. 4xx
                    Logger.warn("c[ "+ params.tag + "] HTTP other error: " + status);
                    // On 416 the partial file is deleted and the stored progress is cleared. If
                    // the delete fails, the stored values are left as they were. The result is 513
                    // in both cases.
                    if (status == 416) //Requesting a range past the length of the requested doc
                    {
                        if (outstream.exists())
                        {
                            if (outstream.delete())
                            {
                                file.setDurationSeconds(0);
                                file.setPosition(-1);
                                file.setDownloadRate(-1);
                            }
                            else
                            {
                                Logger.warn("Could not delete file on 416");
                            }
                        }
                        else
                        {
                            file.setDurationSeconds(0);
                            file.setPosition(-1);
                            file.setDownloadRate(-1);
                        }

                        bc.bytes = outstream.length() - offset;
                        bc.active = false;
                        return 513;
                    }
                    bc.bytes = outstream.length() - offset;
                    bc.active = false;
                    return 6;
                }
                else
                {
                    //request was ok and the content type should be the extenion now
                    fileExtension = connection.getContentType();
                }

                String originalExtension = file.getLocalPath2();

                // The check is skipped when no stored value exists. Otherwise the stored value
                // must equal the response content type, ignoring case.
                if (!TextUtils.isEmpty(originalExtension) && !originalExtension.equalsIgnoreCase(fileExtension)) {
                    bc.bytes = outstream.length() - offset;
                    bc.active = false;

                    // fileType does not match expected
                    return 9;
                }

                // OK - at this point we will attempt to convert a request filepath without a usable extension to include one
                // according to the canonical filepath for the file. If it is already a valid extension, leave it as it is.
                String originalPath2 = file.getFilePath2();
                int length = originalPath2.length();
                int lastDot = originalPath2.lastIndexOf(".");
                // An extension of 1 to 4 characters after the last dot is kept. "video.mp4" gives
                // 9 - 5 = 4 and is kept. A trailing dot gives 1, and no dot gives length + 1, so
                // both go to the header lookup.
                if ((length - lastDot < 2) || (length - lastDot > 5)) {
                    // If the file has an extension greater length than 5, it will be probably actually be a namespace or version
                    // not an extension - so we will try to find out what the correct one is
                    String filename = filenameFromHeader(connection);
                    if (!TextUtils.isEmpty(filename))
                    {
                        lastDot = filename.lastIndexOf(".");
                        String ext = null;
                        if (lastDot >= 0)
                        {
                            ext = filename.substring(lastDot);
                        }
                        if (!TextUtils.isEmpty(ext))
                        {
                            file.setTempPath(file.getFilePath2() + ext);
                            File renamed = new File(file.getFilePath2());
                            // A non-empty partial file is moved so its bytes still count toward
                            // resuming. An empty one is only repointed.
                            if (outstream.length() > 0) {
                                // we rename to keep the previous progress
                                outstream.renameTo(renamed);
                            } else {
                                outstream = renamed;
                            }
                        }
                    }
                }

                double newlen = contentLength(connection, false);
                // remove older save files if the length is new
                // or if we need to resume and the server does not allow this
                double expectedSize = file.getProgress();
                boolean noStoredSize = CommonUtil.DoubleUtil.lessThan(expectedSize, 0);
                // A negative stored progress means no size has been stored, so nothing is reset
                // and the reported length is stored instead. Otherwise a reported length that
                // differs from the stored one forces a reset.
                boolean doReset = noStoredSize ? false : !CommonUtil.DoubleUtil.approxEquals(file.getProgress(), newlen);
                boolean delete = doReset;
                if (doReset) {
                    if (Logger.isLoggable(Log.DEBUG))
                        Logger.info("downloadItem: Resetting download and deleting file on reported size change");
                } else if (noStoredSize) {
                    file.setDownloadRate(newlen);
                    if(file.getType() != 9)
                        params.asset.getQueue2().updateAsset(file, true);
                }

                if (!doReset) {
                    if (asset.getExpectedSize() > -1) {
                        if ((offset > 0)) {
                            // A resumed download must get 206 back, and the remaining length plus
                            // the offset must match the full length. For example, 4000 already on
                            // disk plus 6000 remaining should equal 10000.
                            if ((status == HttpURLConnection.HTTP_PARTIAL)) {

                                if (!CommonUtil.DoubleUtil.approxEquals((double) contentLength(connection, true) + offset,
                                        (double) newlen)) {
                                    if (Logger.isLoggable(Log.DEBUG))
                                        Logger.info("downloadItem: Resetting download and deleting file on remaining length not matching expected size in range headers");
                                    doReset = true;
                                }

                            } else {
                                if (Logger.isLoggable(Log.DEBUG))
                                    Logger.info("downloadItem: Resetting download and deleting file on range request not returning range response");
                                doReset = true;
                            }
                        }
                        if (!CommonUtil.DoubleUtil.approxEquals(asset.getExpectedSize(),
                                (double) newlen)) {
                            if (Logger.isLoggable(Log.DEBUG))
                                Logger.info("downloadItem: Resetting download and deleting file on stored expected size not matching reported size");
                            doReset = true;
                        }
                    } else {
                        // With no expected size stored yet, the reported length is recorded as the
                        // position.
                        asset.setPosition((double) newlen);
                    }
                }

                if (doReset) {
                    if (outstream.exists()) {
                        if (Logger.isLoggable(Log.INFO))
                            Logger.debug("deleted file: " + outstream.getName());
                        // oh well we tried to resume, but server did
                        // not let us download partial content?
                        outstream.delete();
                    }
                    file.setDurationSeconds(0);
                    // After a reset, only a size change with auto start on restarts from zero with
                    // the new length. Every other reset stops here with 10.
                    if (delete && downloadData.isAutoStart())
                    {
                        file.setPosition((double) newlen);
                        file.setDownloadRate((double) newlen);
                        params.asset.getQueue2().updateAsset(file, true);
                    } else {
                        bc.bytes = outstream.length() - offset;
                        bc.active = false;
                        return 10;
                    }
                }

                final InputStream ins = connection.getInputStream();
                stream = ins;

                int statuscode = downloadStream(stream, file, outstream, asset.getExpectedSize(), priority,
                        nearlyDoneFlag);


                if (Logger.isLoggable(Log.INFO))
                    Logger.debug("c[ "+ params.tag + "] DownloadItem: finished url -> " + asset.getUrl() + ", Expected size -> " + asset.getExpectedSize() + ", Size -> " + outstream.length() + ", Status -> " + statuscode);

                bc.bytes = outstream.length() - offset;
                bc.active = false;

                return statuscode;
            } catch (Throwable t) {
                bc.bytes = outstream.length() - offset;
                bc.active = false;
                throw t;
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e2) {
                        if (Logger.isLoggable(Log.DEBUG)) Logger.info("Ignored ioexception on close." );

                    }
                }
                if (connection!=null) connection.disconnect();
            }
        }


    }

    /**
     * State for the overall download
     *
     */
    protected static final class DownloadContext {

        Context context;
        long lastUpdate;
        DownloadSession config;
        double allowedStorage = 0;
        double allowedCell = 0;
        double currentStorage = 0;
        double storageLimit = 0;
        double currentCell = 0;
        double cellLimit = 0;
        boolean paused = false;
        int retryCount = 0;
        EngineAssetManager asset;
        String tag;
        IPrepareURLObserver urlObserver;
        int priority = 0;
        DownloadContracts.SessionListener dataSource;
        long bytesDownloaded = 0;
        AtomicBoolean cancelled = new AtomicBoolean(false);
        final ReentrantLock lock = new ReentrantLock();
        /**
         * This condition belongs to lock, so it may only be awaited or signalled while lock is
         * held.
         */
        final Condition lockCondition = lock.newCondition();
        Sampler throughputShort = new Sampler();
        Sampler throughputLong = new Sampler();
        Sampler throughputWindow = new Sampler(15000L);



    }

    /**
     * A runnable which, while holding the given lock, marks the wrapped task completed and resubmits it.
     */
    static class LockedTaskRunnable implements Runnable {
        private final Runnable task;
        private final ThreadPoolExecutor executor;
        private final CnCReentrantLock lock;

        /**
         * Construct an instance of the LockedTaskRunnable
         *
         * @param task         Task to execute whilst the lock is held
         * @param executor     the executor to which the unwrapped task is resubmitted
         * @param lock         the lock held while the task is resubmitted
         */
        LockedTaskRunnable(Runnable task, ThreadPoolExecutor executor, CnCReentrantLock lock) {
            this.task = task;
            this.executor = executor;
            this.lock = lock;
        }

        @Override
        public void run() {
            // Tasks that are not RunnableTask wrappers are dropped without being run.
            if (task instanceof TaskSupport.RunnableTask) {
                try {
                    // The lock is released in the finally block even if the cast or the submit
                    // throws.
                    lock.lock();

                    // This is the work done inside the lock
                    DownloadMessageTask task = (DownloadMessageTask) ((TaskSupport.RunnableTask) this.task).getTask();
                    // The task is marked completed before it is resubmitted, so its next run sees
                    // that state.
                    task.setCompleted(true);
                    executor.submit(task);

                } finally {
                    lock.unlock();
                }
            }
        }
    }
}
