/*
 * Decides whether and when the device syncs with the backplane server, runs the sync, stores the
 * outcome times in the settings registry and schedules retries with backoff plus random jitter.
 * One sync lock serialises syncs. onStateChanged takes the lock itself unless the caller says an
 * external holder already has it. onStatus and onError take and release the lock for such a
 * holder, by hash, on a dedicated handler thread. onFinish and onStart block on and release it for
 * a caller on that caller's own thread. The stored "lsync" (last success) and "lattempt" (last
 * attempt) times drive the six-hour reminder rule and the fifteen-minute throttle.
 */
package com.briridor.virtuososdk.internal.impl;

import android.content.Context;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.HandlerThread;

import com.briridor.common.comms.ServerComms;
import com.briridor.common.comms.internal.ServerResponse;
import com.briridor.virtuososdk.backplane.ScheduledRequestWorker;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox;
import com.briridor.virtuososdk.internal.interfaces.EngNotifier;
import com.briridor.virtuososdk.internal.interfaces.EngServerSettings;
import com.briridor.virtuososdk.internal.interfaces.EngineAssetManager;
import com.briridor.virtuososdk.internal.interfaces.SettingsRegistry;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCReentrantLock;
import com.briridor.virtuososdk.manager.ExpiryWorker;
import com.briridor.virtuososdk.service.VirtuosoService;
import com.briridor.virtuososdk.utility.CommonUtil;
import app.clock.Logger;
import app.download.model.PushSessionState;
import app.storage.EventStore;

import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class BackplaneSyncManager implements EngNotifier {

    /** The context. */
    private Context context;
    
    /** The owner id. */
    private String ownerId;

    /** The registration. */
    private EngServerSettings registration;

    /** The key value store. */
    private SettingsRegistry keyValueStore;
    
    /** The data store. */
    private EventStore dataStore;
    
    /** The expiry config. */
    private EngineAssetManager expiryConfig;

    /**
     * Supplies the current time used for the throttle and reminder checks and for the stored
     * success time.
     */
    private PushSessionState timeSource;

    /* Lock used to guard syncing */
    CnCReentrantLock syncLock;
    /**
     * Source of the 0–179 jitter that scheduleRetry adds to every delay.
     */
    private Random random;
    /**
     * Hash of the external caller that last took the lock through onStatus. When it is null, the
     * 30-second timeout can still release the lock but onError cannot.
     */
    String lockHolder;
    /**
     * External acquisition, the timeout release and the onError release all run on this one
     * thread, so an external hold belongs to this thread rather than to the caller.
     */
    HandlerThread syncThread;
    Handler syncHandler;

    public BackplaneSyncManager(Context context,
                                String ownerId,
                                EngServerSettings registration,
                                SettingsRegistry keyValueStore,
                                EventStore dataStore,
                                EngineAssetManager expiryConfig,
                                PushSessionState timeSource)
    {
        this.context = context;
        this.ownerId = ownerId;
        this.registration = registration;
        this.keyValueStore = keyValueStore;
        this.dataStore = dataStore;
        this.expiryConfig = expiryConfig;
        this.timeSource = timeSource;
        this.syncLock = new CnCReentrantLock();
        this.random = new Random();
        this.lockHolder = null;
        // Started here so its looper exists for the Handler built below; a failed start is only
        // logged.
        syncThread = new HandlerThread("SyncLockThread");
        try {
            syncThread.start();
        } catch (IllegalStateException e) {
            Logger.error("Failed to start message handler thread on sync manager. Sync lock will not operate.");
        }
        syncHandler = new Handler(syncThread.getLooper());
    }

    @Override
    public void finalize() {
        try {
            syncThread.quit();
        } catch (Exception e) {
            // do nothing
        }
    }

    /**
     * Returns after the latch opens, after the timeout, or on interruption, so callers cannot tell
     * whether the posted task actually ran.
     */
    void awaitLatch(CountDownLatch latch, long maxWaitForLatchMillis)  {
        try {
            latch.await(maxWaitForLatchMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Logger.error("Issue with waiting on lock handler" + e.getMessage());
        }
    }
    
    /**
     * The delay is in seconds, as the ms/1000 conversion in onStateChanged shows. For example, 120
     * becomes 120–299 seconds before it is handed to ScheduledRequestWorker with the urgency flag.
     * A failed reschedule is only logged.
     */
    private void scheduleRetry(long delay, boolean urgency)
    {
        if (Logger.isLoggable(3))
            Logger.debug("in backplaneSyncAtDelayApprox " + delay);
        // add up to three minutes of random jitter to the delay
        long total_delay = delay + random.nextInt(180);
        boolean rescheduleSuccess = ScheduledRequestWorker.requestSyncNow(context, urgency, total_delay);
        if (!rescheduleSuccess && Logger.isLoggable(3))
            Logger.debug("Failed to reschedule sync with delay after failure.");
    }

    @Override
    public void onStatus(final String lockHash)
    {
        // The task counts the latch down after its first attempt whether or not it got the lock.
        // This call therefore returns once that attempt has run, or after 30 seconds, while any
        // 2-second retry keeps going in the background.
        CountDownLatch done = new CountDownLatch(1);
        syncHandler.post(new LockAcquireTask(lockHash, done));
        awaitLatch(done, 30000);
    }

    /**
     * Takes syncLock on the handler thread for the given hash; when a different hash already holds
     * it, the task re-posts itself every 2 seconds.
     */
    private class LockAcquireTask implements Runnable {

        private final CountDownLatch latch;
        private String lockHash;

        public LockAcquireTask (String hash, CountDownLatch latch) {
            lockHash = hash;
            this.latch = latch;
        }

        @Override
        public void run() {
            synchronized (syncHandler) {
                try {
                    // Locks when the lock is free, when another thread holds it (lock() then waits
                    // for that holder), when the hash is null, or when the same hash asks again (a
                    // second reentrant hold). Only a different non-null hash, while this thread
                    // already holds the lock, goes to the retry branch.
                    if (!syncLock.isLocked() || !syncLock.isHeldByCurrentThread() || lockHash == null || lockHash.equals(lockHolder)) {
                        syncLock.lock();
                        lockHolder = lockHash;
                        final String timedHash = lockHash;
                        // lock timeout of 30 seconds
                        syncHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (syncHandler) {
                                    // Does nothing if the lock was already freed or a different
                                    // hash has taken over since; a null holder still counts as
                                    // belonging to this acquisition.
                                    if (syncLock.isHeldByCurrentThread() && (lockHolder == null || lockHolder.equals(timedHash))) {
                                        lockHolder = null;
                                        syncLock.unlock();
                                    }
                                }
                            }
                        }, 30000);
                    } else {
                        // Reuses the latch, which this run's finally block has already counted
                        // down, so the retry does not hold onStatus up further.
                        syncHandler.postDelayed(new LockAcquireTask(lockHash, latch), 2000);
                    }
                } catch (Exception e) {
                    Logger.error("Issue with acquiring sync lock" + e.getMessage());
                } finally {
                    try {
                        // Reached on every path, including the retry branch and exceptions.
                        latch.countDown();
                    } catch (IllegalMonitorStateException ex) {
                        // do nothing
                    }
                }
            }
        }
    }

    @Override
    public void onStateChanged(final boolean urgency, boolean fromReminder, boolean externalLock) {

        // A missing or unparsable stored time stays 0, so neither the six-hour reminder check nor
        // the fifteen-minute throttle holds the sync back.
        String last_sync = keyValueStore.getValue("lsync");
        long last_sync_l = 0;
        String last_sync_attempt = keyValueStore.getValue("lattempt");
        long last_sync_attempt_l = 0;

        if (!externalLock) {
            if (Logger.isLoggable(3))
                Logger.debug("Locking for sync " + System.currentTimeMillis());
            // Waits while anyone else, including an external holder on the handler thread, has the
            // lock.
            syncLock.lock();
            if (Logger.isLoggable(3))
                Logger.debug("Lock held for sync " + System.currentTimeMillis());
        }else if (externalLock) {
            // With externalLock set, the lock is expected to be held already through onStatus, so
            // no lock is taken here; the registration is only refreshed before it is checked.
            registration.refresh();
        }
        try
        {
            // Check the device has been registered
            if (registration.getRegistrationStatus() <= 0)
            {
                if (Logger.isLoggable(3))
                    Logger.debug("Not syncing as not registered");
                ScheduledRequestWorker.cancelSyncSchedule(context);
                return;
            }
            
            // check if we need to sync on setting, or timeout based update
            boolean sync = false;
            long current = timeSource.currentTime();
            if (last_sync != null) {
                try {
                    last_sync_l = Long.parseLong(last_sync);
                } catch (NumberFormatException e) {
                    if (Logger.isLoggable(3))
                        Logger.debug("Issue reading last sync time for reminder");
                }
            }
            if (last_sync_attempt != null) {
                try {
                    last_sync_attempt_l = Long.parseLong(last_sync_attempt);
                } catch (NumberFormatException e) {
                    if (Logger.isLoggable(3))
                        Logger.debug("Issue reading last sync attempt time for reminder");
                }
            }
            
            // A non-urgent reminder within six hours (21,600,000 ms) of the last success loses its
            // reminder flag and so does not sync. For example, a success two hours ago means this
            // reminder is skipped.
            if (fromReminder && !urgency && (current - last_sync_l) < 21600000)
            {
                Logger.debug("Reminder sync cancelled below max sync interval");
                fromReminder = false;
            }

            if (Logger.isLoggable(3) && fromReminder)
                Logger.debug("Running backplane sync on max interval rule");
            
            // minLimit is the throttle to prevent rapid attempts

            boolean minLimit = (current - last_sync_attempt_l) < 15 * 60 * 1000;

            // Urgent requests ignore the minLimit check, reminders respect it
            sync = urgency && !fromReminder || fromReminder && !minLimit;

            if (!sync && fromReminder && minLimit) {
                // Limit hit on sync but sync requested - so reschedule this
                long time = (15 * 60 * 1000 - (current - last_sync_attempt_l)) / 1000 + 30;
                scheduleRetry(time, false);
            }

            // now do or don't sync
            if (sync)
            {
                if (CommonUtil.NetworkUtil.isNetworkConnected(context)) {
                    TrafficStats.setThreadStatsTag(-301989884);
                    ServerResponse result = ServerComms.syncWithServer(context,
                            VirtuosoContentBox.ClientMessageReceiver.class,
                            VirtuosoService.ServiceMessageReceiver.class);
                    // Defaults for a result with no server error data. Code -1 is non-zero and
                    // status 404 is neither 200 nor 598, so such a result takes the final else
                    // branch with the 12-hour backoff.
                    int status = 404;
                    int code = -1;
                    if (result.getServerError() != null && result.getServerError().getResponseData() != null) {
                        Integer httpStatus = result.getServerError().getResponseData().getStatusCode();
                        status = httpStatus != null ? httpStatus : status;
                        code = result.getServerError().getResponseData().getResponseCode();
                    } else {
                        Logger.warn("Sync request failed with no server error response");
                    }
                    if (code != 0) {
                        Logger.warn("Backplane sync failed: " + result.getResponseBody());
                        // Use error status to decide the delay.
                        long delay = -1;
                        // A 200 status with a non-zero code is a failure reported by the server.
                        // Only code -10001 schedules a retry: 120 seconds if urgent, 900
                        // otherwise. Every other code leaves delay at -1, so nothing is
                        // rescheduled.
                        if (status == 200) {
                            // Error status is different depending on error code
                            switch (code) {
                                case -10001:
                                    delay = urgency ? 120 : (15 * 60);
                                    break;
                                case -10000:
                                    Logger.warn("Sync failed on an unknown cause. Error code: " + code);
                                    break;
                                case -3:
                                    Logger.info("Sync failed with invalid credentials");
                                    break;
                                case -2:
                                    Logger.warn("Sync failed with invalid request reponse");
                                    break;
                                case -1:
                                    Logger.warn("Sync failed on a server internal error.");
                                    break;
                                case -5:
                                    Logger.info("Sync failed with unregistered device");
                                    break;
                            }
                        } else if (status == 598) {
                            if (Logger.isLoggable(3))
                                Logger.debug("Sync could not connect");
                            // A 598 status sets the failure flag and schedules nothing.
                            keyValueStore.setValue("lsyncfail", "Fail");
                        } else {
                            if (status > 500) {
                                Logger.warn("Sync failed on server error - backing off for future attempt");
                            } else {
                                Logger.warn("Sync failed on an error other than network connectivity or server 500. Error code: " + status);
                            }
                            // server error backoff - 12 hours
                            delay = 60 * 60 * 12;
                        }

                        if (delay >= 0) {
                            scheduleRetry(delay, urgency);
                        }
                    }
                    else
                    {
                        Logger.debug("Sync completed successfully");
                        // The success time is read fresh after the call, while "lattempt" below
                        // stores the time taken before it.
                        keyValueStore.setValue("lsync", Long.toString(timeSource.currentTime()));
                        keyValueStore.setValue("lsyncfail", null);
                    }
                } else {
                    // Without a network only the failure flag is set, and only urgent requests
                    // retry, after 60 seconds plus jitter.
                    keyValueStore.setValue("lsyncfail", "Fail");
                    if (urgency) {
                        scheduleRetry(60, true);
                    }
                }
                // Written after every attempted sync, including failures and no-network attempts,
                // so each attempt opens a new 15-minute throttle window.
                keyValueStore.setValue("lattempt", Long.toString(current));
                // When we sync, run asset expiry.
                ExpiryWorker.scheduleExpiryForMainProcess(context, ownerId, expiryConfig);
            }
            else
            {
                if (Logger.isLoggable(3))
                    Logger.debug("No sync: force: " + urgency + " reminder: " + fromReminder + " minLimit: " + minLimit);
            }

        } finally {
            // Only unlock what this method locked. An external holder releases through
            // onError.
            if (!externalLock) {
                if (Logger.isLoggable(3))
                    Logger.debug("Lock released for sync " + System.currentTimeMillis());
                syncLock.unlock();
            }
        }
    }

    @Override
    public void onStart()
    {
        try {
            // Drops one hold, and only if this thread owns the lock, so a call without a matching
            // onFinish does nothing.
            if (syncLock.isHeldByCurrentThread())
                syncLock.unlock();
        }
        catch (Exception e)
        {
            Logger.error("Issue with releasing sync lock" + e.getMessage());
        }
    }

    /**
     * Blocks until the lock is free. It must be paired with onStart on the same thread.
     */
    @Override
    public void onFinish() {
        // Shares syncLock with onStateChanged, so non-external syncs wait for as long as this hold
        // lasts.
        syncLock.lock();
    }

    @Override
    public void onError(final String lockHash)
    {
        // Posted to the handler thread because that thread owns the external hold; the caller
        // waits at most 5 seconds for the release to run.
        CountDownLatch done = new CountDownLatch(1);
        syncHandler.post(new Runnable() {
            @Override
            public void run() {

                synchronized (syncHandler) {
                    try {
                        // Does nothing if the hold has already gone, for example after the
                        // 30-second timeout. A null or mismatched hash is logged and the lock
                        // stays held.
                        if (syncLock.isHeldByCurrentThread()) {
                            if (lockHash != null && lockHash.equals(lockHolder)) {
                                lockHolder = null;
                                syncLock.unlock();
                            } else {
                                Logger.error("External Sync Lock Released on different hash to lock!");
                            }
                        }
                    } catch (Exception e) {
                        Logger.error("Issue with releasing sync lock" + e.getMessage());
                    } finally {
                        try {
                            done.countDown();
                        } catch (IllegalMonitorStateException ex) {
                            // do nothing
                        }
                    }
                }
            }
        });
        awaitLatch(done, 5000);
    }
}
