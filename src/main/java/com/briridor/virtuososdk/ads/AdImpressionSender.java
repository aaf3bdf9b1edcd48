package com.briridor.virtuososdk.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import androidx.work.WorkRequest;
import androidx.work.multiprocess.RemoteWorkManager;

import app.clock.Logger;
import app.clock.NetworkConfig;

import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCThreadPoolExecutor;
import com.briridor.virtuososdk.internal.interfaces.concurrent.NamedThreadFactory;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Class responsible for sending ad impressions and marking them as delivered or failed.
 * Impressions that could not be sent are left for a worker to retry.
 * @see AdImpression
 */
public class AdImpressionSender {

    private Context context;
    private final OkHttpClient httpClient; // Thread safe, so just need one per Sender
    private ExecutorService executor;
    private ConnectivityManager connectivityManager;
    private boolean networkAvailable;

    public AdImpressionSender(Context ctx) {
        context = ctx;
        connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Cache network availability; it is refreshed on enqueue and on delivery failures.
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        networkAvailable = (activeNetwork != null && activeNetwork.isAvailable());

        // OkHttp does not retry connection failures itself. A failed delivery comes back as false
        // and the impression is marked failed. The pool keeps up to 3 idle connections for 20
        // seconds.
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder().retryOnConnectionFailure(false).connectionPool(new ConnectionPool(3, 20, TimeUnit.SECONDS));
        NetworkConfig.applyProxy(clientBuilder);

        httpClient = clientBuilder.build();
        // Rejected tasks are only logged, so their impression is marked neither delivered nor
        // failed.
        executor = new CnCThreadPoolExecutor(1, 1, new NamedThreadFactory("adsender", 4));
        ((ThreadPoolExecutor)executor).setRejectedExecutionHandler(new RejectedExecutionHandler() {
            @Override
            public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                Logger.error("Rejected a ad impression task: " + r);
            }
        });
    }

    /**
     * Returns availability of network based on a cached value. This is updated by
     * calls to enqueue and when a delivery fails with an IO error.
     * @return true is available false if not.
     */
    private boolean isNetworkAvailable() {
        return networkAvailable;
    }

    /**
     * Submits an impression for delivery on the sender's executor.
     * @param pingItem the individual impression holding the details of the ping to send.
     */
    public void enqueue(AdImpression pingItem) {

        // The cached flag is refreshed here only when it is false. Once true, it stays true until
        // a delivery hits an IOException.
        if (!networkAvailable) {

            // Now check the active network as before
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            networkAvailable = ((activeNetwork != null && activeNetwork.isAvailable()));

        }

        // Submit an immediate delivery of the impression
        ImpressionTask task = new ImpressionTask(this, pingItem);
        executor.submit(task);

    }

    /**
     * Attempts to deliver the impression.
     * @param impression the individual impression holding the details of the ping to send.
     * @return true if the impression was delivered or should not be retried, false otherwise.
     */
    boolean deliver(AdImpression impression) {

        // Returns true on success and for results that must not be retried: an empty URL or a 4xx
        // code. Other non-success codes, IOException and IllegalStateException return false. For
        // example, 404 gives true and the impression is dropped, while 503 gives false and it is
        // marked failed.
        boolean delivered = false;

        String remoteUrl = impression.getUrl();

        if (TextUtils.isEmpty(remoteUrl)) {
            Logger.warn("Failed to deliver ad impression, missing details, type: " + impression.getType() + ", id: " + impression.getId());

            return true;
        }

        Request clientReq = new Request.Builder()
                .url(remoteUrl)
                .build();

        try {

            Response clientResult = httpClient.newCall(clientReq).execute();

            delivered = clientResult.isSuccessful();
            if (delivered) {
                clientResult.close();
            }
            if (!delivered)
            {
                int statusCode = clientResult.code();

                // A failed response is closed only when it has a body.
                if (clientResult.body() != null) {
                    // Close the response.
                    clientResult.close();
                }

                if (statusCode >= 400 && statusCode < 500)
                {
                    // Client errors are not retried, so delivered = true is passed back.
                    if (Logger.isLoggable(4)) {
                        Logger.info("Ad impression failed with code: " + statusCode + " - not retrying");
                    }
                    return true;
                }

                if (Logger.isLoggable(3)) {
                    Logger.debug("Ad impression failed with code : " + statusCode + " , " + remoteUrl);
                }
            }
        } catch (IOException e) {
            // Re-reading connectivity here means a lost network makes later tasks and flushes skip
            // delivery until enqueue sees the network again.
            try {
                NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                boolean avail = (activeNetwork != null && activeNetwork.isAvailable());
                networkAvailable = avail;
                if (avail && Logger.isLoggable(3)) {
                    Logger.debug("Ad impression failed with IO Exception " + e.getMessage());
                }
            } catch (Exception ee) {
                Logger.error("Error checking connectivity");
            }
        } catch (IllegalStateException e) {
            if (Logger.isLoggable(3)) {
                Logger.debug("Ad impression failed with illegal state " + e.getMessage());
            }
        }

        return delivered;
    }

    /**
     * Checks for all available impressions and attempts to send them. Using an internal connectivity check
     * the logic here will abort the flush if the network isn't up.<br/>
     * This is executed directly by a worker.
     * @return true if delivered, false otherwise.
     */
    protected boolean flushImpressions() {

        // check queue
        List<AdImpression> queuedItems = AdImpression.loadAll();
        // An empty queue or a cached offline state returns true, so the worker succeeds and no
        // impression is marked.
        int pending = queuedItems.size();

        boolean allDelivered = true;

        if (pending>0 && isNetworkAvailable()) {
            for (AdImpression impression : queuedItems) {

                // Each impression is marked on its own. One failure does not stop the rest, but it
                // makes the whole flush return false.
                if (deliver(impression)) {
                    impression.markDelivered();
                } else {
                    impression.markFailed();
                    allDelivered = false;
                }
            }

        }

        return allDelivered;
    }

    /**
     * Queues a new on demand worker to handle a queue flush, unless an unfinished one exists.
     * @param context the local context
     * @param multiProcess whether to use the multi-process work manager
     */
    public static void queueImpressionsWorker(Context context, boolean multiProcess) {
        try {
            // Nothing is queued when no impressions are stored. Any unfinished work tagged
            // "ad_impression_worker" blocks a new one, so repeated calls leave at most one pending
            // worker. get() waits for the query on the calling thread.
            if (!AdImpression.loadAll().isEmpty()) {
                WorkQuery query = WorkQuery.Builder.fromTags(Collections.singletonList("ad_impression_worker")).build();
                boolean found = false;
                List<WorkInfo> workInfoList = (multiProcess ? RemoteWorkManager.getInstance(context).getWorkInfos(query) : WorkManager.getInstance(context).getWorkInfos(query)).get();
                if (workInfoList != null && workInfoList.size() > 0) {
                    for (WorkInfo workInfo : workInfoList) {
                        if (workInfo != null && !workInfo.getState().isFinished()) {
                            found = true;
                            break;
                        }
                    }
                }
                if (!found) {
                    Constraints.Builder builder = new Constraints.Builder();
                    // The worker runs only with a connected network.
                    builder.setRequiredNetworkType(NetworkType.CONNECTED);
                    builder.setRequiresBatteryNotLow(true);
                    Constraints constraints = builder.build();

                    WorkRequest sendImpressions = new OneTimeWorkRequest.Builder(AdImpressionWorker.class).setConstraints(constraints).addTag("ad_impression_worker").build();
                    if (Logger.isLoggable(3)) {
                        Logger.debug("Creating new impressions worker: " + sendImpressions.getId().toString());
                    }
                    if (multiProcess) {
                        RemoteWorkManager.getInstance(context).enqueue(sendImpressions);
                    } else {
                        WorkManager.getInstance(context).enqueue(sendImpressions);
                    }
                }
            }
        } catch (Exception e) {
            // Failures, including those from the blocking query, are only logged.
            Logger.error("Caught exception while queueing impressions worker", e);
        }
    }

    /**
     * Runnable that attempts to deliver a given impression, or queues a worker when the network is unavailable.
     */
    static class ImpressionTask implements Runnable {

        private AdImpressionSender owner;
        private final AdImpression impression;

        public ImpressionTask(AdImpressionSender owner, AdImpression impression) {
            this.owner = owner;
            this.impression = impression;
        }

        @Override
        public void run() {
            // When offline, the impression is marked failed and a flush worker is queued with the
            // single-process WorkManager.
            if (owner.isNetworkAvailable()) {

                boolean success = owner.deliver(impression);

                if (success) {
                    impression.markDelivered();
                } else {
                    impression.markFailed();
                }
            } else {
                // Queue up one worker for processing, no matter how many times called
                impression.getUrl();
                impression.markFailed();
                queueImpressionsWorker(owner.context, false);
            }
            // The task is single-use because owner is cleared after the first run.
            owner = null;
        }
    }
}
