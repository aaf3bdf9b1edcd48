/*
 * Adapts a DrmSessionDelegate to ExoPlayer's DrmSession interface with reference counting. Each
 * acquire raises openCount and each release lowers it. When the count drops to zero, the delegate
 * goes back to the DrmSessionManager2 provider and all listeners get drmSessionReleased. After
 * every change, the SessionCallback receives the new count. The FrameworkCryptoConfig is built
 * once in the constructor from the scheme UUID and the delegate's session id.
 */
package com.briridor.virtuososdk.drm.session;

import android.annotation.TargetApi;
import android.media.MediaCrypto;
import android.media.MediaCryptoException;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.decoder.CryptoConfig;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.drm.DrmSessionEventListener;
import com.google.android.exoplayer2.drm.FrameworkCryptoConfig;
import com.google.android.exoplayer2.util.Consumer;
import com.google.android.exoplayer2.util.CopyOnWriteMultiset;
import com.google.android.exoplayer2.util.Util;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A {@link com.google.android.exoplayer2.drm.DrmSession} that wraps a {@link DrmSessionDelegate}.
 */
@TargetApi(18)
@SuppressWarnings("ALL")
class DrmSession implements com.google.android.exoplayer2.drm.DrmSession {

    /**
     * Callbacks for session acquire and release.
     */
    @SuppressWarnings("WeakerAccess")
    /* package */ interface SessionCallback {

        /**
         * Called when the session is released.
         *
         * @param drmSession The released drm session.
         */
        void onReleased(DrmSession drmSession, int releaseCount);

        /**
         * Called when the session is acquired.
         *
         * @param drmSession The acquired drm session.
         */
        void onAcquired(DrmSession drmSession, int acquireCount);
    }

    /**
     * Number of acquire calls not yet matched by release; passed to the callback after each
     * change.
     */
    private int openCount;
    /**
     * Taken from the constructor's z argument and returned unchanged by
     * playClearSamplesWithoutKeys.
     */
    private final boolean offlineAllowed;
    /**
     * A multiset, so one dispatcher added twice must be removed twice; forEachListener visits each
     * distinct dispatcher once.
     */
    private final CopyOnWriteMultiset<DrmSessionEventListener.EventDispatcher> listeners;
    private final DrmSessionDelegate session;
    private final SessionCallback callback;
    private final List<DrmInitData.SchemeData> schemeDatas;

    /**
     * Set to null on the last release, after which getSchemeUuid can no longer reach a provider.
     */
    private DrmSessionManager2 provider;
    private FrameworkCryptoConfig drmSession;

    public DrmSession(UUID uuid, DrmSessionDelegate session, DrmSessionManager2 manager, List<DrmInitData.SchemeData> schemeDatas, boolean z, SessionCallback sessionCallback) {
        this.openCount = 0;
        this.callback = sessionCallback;
        this.session = session;
        this.provider = manager;
        this.schemeDatas = schemeDatas;
        this.offlineAllowed = z;
        // True only below SDK 21 for the Widevine UUID when the provider's securityLevel is "L3".
        // For example, SDK 19 with Widevine at L3 gives true, while SDK 21 gives false whatever
        // the level.
        boolean isClearKey = Util.SDK_INT < 21 && C.WIDEVINE_UUID.equals(uuid) && "L3".equals(manager.getProperty("securityLevel"));
        this.drmSession = new FrameworkCryptoConfig(normalizeUuid(uuid), session.getSessionId(), isClearKey);
        this.listeners = new CopyOnWriteMultiset<>();
    }

    private static UUID normalizeUuid(UUID uuid) {
        // Below SDK 27 the ClearKey UUID is replaced by the common PSSH UUID, so SDK 26 with
        // ClearKey yields COMMON_PSSH_UUID. Every other UUID, and ClearKey on SDK 27 and above,
        // passes through unchanged.
        return Util.SDK_INT < 27 && C.CLEARKEY_UUID.equals(uuid) ? C.COMMON_PSSH_UUID : uuid;
    }

    private void forEachListener(Consumer<DrmSessionEventListener.EventDispatcher> action) {
        for (DrmSessionEventListener.EventDispatcher listener : this.listeners.elementSet()) {
            action.accept(listener);
        }
    }

    @Override
    public Map<String, String> queryKeyStatus() {
        return session.getKeyStatus();
    }

    @Override
    public final DrmSessionException getError() {
        // Any delegate error is wrapped with ERROR_CODE_DRM_UNSPECIFIED, and a null from the
        // delegate means no error.
        Exception error = session.getError();
        if (error != null) {
            return new DrmSessionException(error, PlaybackException.ERROR_CODE_DRM_UNSPECIFIED);
        }
        return null;
    }

    @Override
    public void acquire(DrmSessionEventListener.EventDispatcher listener) {
        // The count rises even for a null listener, so every acquire call needs a matching release call.
        openCount++;
        if (listener != null) {
            listeners.add(listener);
            // Only the acquiring listener receives drmSessionAcquired and then drmKeysRestored.
            listener.drmSessionAcquired(getState());
            listener.drmKeysRestored();
        }
        // The callback always sees the count after the increment, so the first acquire reports 1.
        callback.onAcquired(this, openCount);
    }

    @Override
    public void release(DrmSessionEventListener.EventDispatcher listener) {
        // On the last release the session returns to the provider and the reference is cleared, so
        // calling getSchemeUuid afterwards throws NullPointerException.
        if (--openCount == 0) {
            provider.onSessionReleased(session);

            provider = null;

            // Every listener still in the set is notified, including ones added by earlier acquire
            // calls that were never released one by one.
            forEachListener(DrmSessionEventListener.EventDispatcher::drmSessionReleased);
        } else if (listener != null) {
            // Otherwise only the releasing listener receives drmSessionReleased and is removed from the set.
            listener.drmSessionReleased();
            listeners.remove(listener);
        }
        // Runs in both branches with the new count; DrmSessionManager's SessionRemover removes
        // this session from its list when the count is 0.
        callback.onReleased(this, openCount);
    }

    @Override
    public UUID getSchemeUuid() {
        return provider.getUuid();
    }

    @Override
    public boolean playClearSamplesWithoutKeys() {
        return offlineAllowed;
    }

    @Override
    public final int getState() {
        return this.session.getState();
    }

    @Override
    public final CryptoConfig getCryptoConfig() {
        return drmSession;
    }

    @Override
    public byte[] getOfflineLicenseKeySetId() {
        // Always null, so no offline key set id is exposed through this session.
        return null;
    }

    @Override
    public boolean requiresSecureDecoder(String mimeType) {
        try {
            // Each call opens a temporary MediaCrypto for the same UUID and session id and
            // releases it before returning.
            MediaCrypto crypto = new MediaCrypto(drmSession.uuid, drmSession.sessionId);
            boolean secure = crypto.requiresSecureDecoderComponent(mimeType);
            crypto.release();
            return secure;
        } catch (MediaCryptoException e) {
            // If MediaCrypto cannot be created, a secure decoder is assumed to be required.
            return true;
        }
    }

    @SuppressWarnings("WeakerAccess")
    public List<DrmInitData.SchemeData> getSchemeDatas() {
        // The same list given to the constructor; DrmSessionManager compares it with freshly
        // filtered scheme data to decide whether to reuse this session.
        return schemeDatas;
    }
}
