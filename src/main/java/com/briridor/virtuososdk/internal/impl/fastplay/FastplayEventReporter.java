/*
 * Collects the segments downloaded for the current fastplay session and, five seconds after the
 * first segment, records one fastplay initiated event for it. setFastplaySession installs the
 * session, and onSegmentDownloaded records segments and starts a main-looper timer. The timer
 * hands the session to a background thread that writes the event. Session and timer state is
 * guarded by this object's monitor, while event writing and lastSent are serialized on sendLock.
 * Before the first event after creation, or a repeat for the asset URL already recorded, the store
 * is searched for a matching event from the last five minutes, and a hit skips the write.
 */
package com.briridor.virtuososdk.internal.impl.fastplay;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import app.clock.Logger;
import app.download.model.PushSessionState;
import app.events.Event;
import app.storage.EventStore;

import com.briridor.common.data.events.serialized.FastplayInitiatedEventData;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;

import java.util.HashSet;
import java.util.List;

public class FastplayEventReporter {
    /**
     * The time in milliseconds between the first segment reported for a session
     * and event creation.
     */
    private static long timerDelayMs = 5000;

    /**
     * The time in milliseconds used to search for previously reported fastplay
     * events.
     */
    private static long checkWindowMs = 5 * 60 * 1000; // 5 minutes in milliseconds

    private final EventStore eventStore;
    private final PushSessionState clock;
    /**
     * Asset URL of the latest session handled and whether an event was recorded for it; used only
     * inside sendFastplayEvent, under sendLock.
     */
    private Pair<String, Boolean> lastSent = null;
    private final Object sendLock = new Object();
    /**
     * Package-visible so FastplayTimeoutTask can clear them; both fields change only while this
     * reporter's monitor is held.
     */
    FastplayTimeoutTask timer = null;
    FastplaySession pending = null;

    private final Handler handler = new Handler(Looper.getMainLooper());

    public FastplayEventReporter(EventStore eventStore, PushSessionState clock) {
        this.eventStore = eventStore;
        this.clock = clock;
    }

    /**
     * One-shot delayed task. The done flag lets only its first run act, so a task already run by
     * flushTimer does nothing when the handler later fires it.
     */
    static class FastplayTimeoutTask implements Runnable {
        FastplayEventReporter owner;
        boolean done;

        public FastplayTimeoutTask(FastplayEventReporter owner) {
            this.owner = owner;
            done = false;
        }

        @Override
        public void run() {
            // Guard the reporter's pending state.
            synchronized (owner) {
                if (done) return;
                done = true;

                if (owner.pending != null) {
                    // The background thread keeps its own reference to the session, so clearing
                    // pending below does not affect the send.
                    owner.sendEventAsync(owner.pending);
                    if (Logger.isLoggable(Log.DEBUG)) Logger.debug("FP Sent - Resetting");
                    owner.pending = null;
                    owner.timer = null;
                }
            }
        }
    }

    /**
     * Snapshot of one fastplay start. The final fields are read from the asset once at
     * construction, and the segment totals grow through recordSegment.
     */
    public static class FastplaySession {
        public final String assetId, assetUrl, sessionId, filePath;
        public final int sizeBytes;
        public final long durationMs;
        public final int segmentIndex;
        public final long position;
        public final boolean needsDownload;
        public final boolean isDownloaded;
        public int reportedCount = 0;
        public long downloadedBytes = 0;
        public HashSet<String> reportedSegments;

        public FastplaySession(IEngVSegmentedFile asset, int sizeBytes, long durationMs, int segmentIndex, long position, boolean needsDownload, boolean isDownloaded) {
            this.assetId = asset.getFilePath();
            this.assetUrl = asset.getKey();
            asset.getId();
            this.sessionId = asset.getSessionId();
            this.filePath = asset.getDisplayName();
            this.sizeBytes = sizeBytes;
            this.durationMs = durationMs;
            this.segmentIndex = segmentIndex;
            this.position = position;
            this.needsDownload = needsDownload;
            this.isDownloaded = isDownloaded;
            reportedSegments = new HashSet<>();
        }

        /**
         * Counts each key once: two reports of key "a" with 100 bytes give reportedCount 1 and
         * downloadedBytes 100.
         */
        public synchronized void recordSegment(String key, long segmentSize) {
            if (!reportedSegments.contains(key)) {
                reportedSegments.add(key);
                reportedCount ++;
                downloadedBytes += segmentSize;
            }
        }
    }

    private void sendFastplayEvent(FastplaySession session) {
        boolean checkStore = true;

        // With no previous session the store is checked. For a new asset URL, or the same URL with
        // no event recorded yet, the check is skipped. The same URL with an event already recorded
        // is checked against the store.
        if (lastSent != null) {
            if (session.assetUrl.equals(lastSent.first)) {
                if (lastSent.second) {
                    if (Logger.isLoggable(Log.DEBUG)) Logger.debug("Event already sent for FP initiated for " + session.assetUrl + ", checking time");
                } else {
                    checkStore = false;
                }
            } else {
                lastSent = new Pair<>(session.assetUrl, false);
                checkStore = false;
            }
        } else {
            lastSent = new Pair<>(session.assetUrl, false);
        }

        // A clock reading of 1,000,000 ms gives a checkTime of 700,000 for the store query.
        long checkTime = clock.getDuration() - checkWindowMs;

        // Check on store for old matching events if time has elapsed
        if (checkStore) {
            // 107: fastplay initiated event type
            List<Event> contained = eventStore.queryDownloads(107, session.assetUrl, checkTime);

            // A match returns before anything is recorded, leaving lastSent as set above.
            if (contained != null && contained.size() > 0) {
                if (Logger.isLoggable(Log.DEBUG)) Logger.debug("Skipping creation of FP initiated event for " + session.assetUrl + ", check time: " + checkTime);
                return;
            }
        }

        // Null file path and session id become empty strings in the event data.
        String filePath = session.filePath == null ? "" : session.filePath;
        // an asset read back from the provider has no session id (the manifest hash is not stored with it)
        String sessionId = session.sessionId == null ? "" : session.sessionId;
        String download_status;

        // needsDownload false always gives not_needed, whatever isDownloaded holds; otherwise
        // isDownloaded picks downloaded or not_downloaded.
        if (!session.needsDownload) {
            download_status = "not_needed";
        } else {
            download_status = session.isDownloaded ? "downloaded" : "not_downloaded";
        }

        FastplayInitiatedEventData eventData = new FastplayInitiatedEventData(session.position,
                session.segmentIndex,
                download_status,
                session.durationMs,
                session.downloadedBytes,
                session.reportedCount,
                filePath,
                sessionId,
                session.sizeBytes);
        eventStore.recordFastplay(session.assetId, session.assetUrl, eventData);

        // Marks the URL as recorded, so the next session for the same URL goes through the store
        // check.
        if (!lastSent.second) {
            lastSent = new Pair<>(session.assetUrl, true);
        }
    }

    /**
     * Creates the fastplay initiated event on a background thread.
     *
     * @param session the session attributes to use for fastplay event.
     */
    void sendEventAsync(FastplaySession session) {
        if (Logger.isLoggable(Log.DEBUG)) Logger.debug("Checking creation of FP initiated event for " + session.assetUrl);
        // Each call starts a new thread; sendLock makes the threads write one at a time, so
        // lastSent is never updated by two of them at once.
        new Thread(() -> {
            synchronized (sendLock) {
                sendFastplayEvent(session);
            }
        }).start();
    }

    /**
     * At most one timer runs per pending session. With no session there is nothing to send, and
     * once a timer is posted, later segments only add to the session, so the delay counts from the
     * first segment.
     */
    public synchronized void startTimer() {
        if (pending == null || timer != null) {
            return;
        }

        if (Logger.isLoggable(Log.DEBUG)) Logger.debug("Setting up FP Initiated timer");
        timer = new FastplayTimeoutTask(this);
        handler.postDelayed(timer, timerDelayMs);
    }

    public synchronized void onSegmentDownloaded(String id, long segmentSizeBytes) {
        // Segments that arrive with no session, including those after the timer has sent and
        // cleared it, are only logged.
        if (pending == null) {
            Logger.warn("Fastplay segment reported downloaded but not initiated or arrived too late!");
        } else {
            pending.recordSegment(id, segmentSizeBytes);
            startTimer();
        }
    }

    /**
     * Runs the timer on the calling thread and sends the pending event now; the copy still posted
     * on the handler then finds done set and returns. With no timer, as when no segment was
     * reported, nothing is sent.
     */
    public void flushTimer() {
        // Flush pending event by forcing timer expiry if one is active
        if (pending != null) {
            if (timer != null) {
                timer.run();
            }
        }
    }

    public synchronized void setFastplaySession(FastplaySession session) {
        if (Logger.isLoggable(Log.DEBUG)) Logger.debug("Setting up FP Initiated event for " + session.assetUrl);
        // A new session first flushes the old one's timer so its event is sent. An old session
        // that never had a segment reported has no timer and is replaced without an event.
        if (pending != null) {
            // If a timer is running, flush it
            flushTimer();
        }

        pending = session;
    }
}
