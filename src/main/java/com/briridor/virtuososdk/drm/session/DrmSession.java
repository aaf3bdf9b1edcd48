package com.briridor.virtuososdk.drm.session;

import android.annotation.TargetApi;

import e.e.a.b.b2.a0;
import e.e.a.b.b2.c0;
import e.e.a.b.b2.t;
import e.e.a.b.b2.u;
import e.e.a.b.b2.v;
import e.e.a.b.i0;
import e.e.a.b.k2.k;
import e.e.a.b.k2.l;
import e.e.a.b.k2.n0;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A {@link u} that wraps a {@link DrmSessionDelegate}.
 */
@TargetApi(18)
@SuppressWarnings("ALL")
class DrmSession implements u {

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
     * Acquisitions not yet released. The session goes back to the provider when this drops to
     * zero.
     */
    private int openCount;
    private final boolean offlineAllowed;
    private final l<v.a> listeners;
    private final DrmSessionDelegate session;
    private final SessionCallback callback;
    private final List<t.b_2> schemeDatas;

    private DrmSessionManager2 provider;
    private c0 drmSession;

    public DrmSession(UUID uuid, DrmSessionDelegate session, DrmSessionManager2 manager, List<t.b_2> schemeDatas, boolean z, SessionCallback sessionCallback) {
        this.openCount = 0;
        this.callback = sessionCallback;
        this.session = session;
        this.provider = manager;
        this.schemeDatas = schemeDatas;
        this.offlineAllowed = z;
        // Evaluated once at construction. It reads the provider's securityLevel property, so the
        // provider must already be usable here.
        boolean isClearKey = n0.a < 21 && i0.d.equals(uuid) && "L3".equals(manager.getProperty("securityLevel"));
        this.drmSession = new c0(normalizeUuid(uuid), session.getSessionId(), isClearKey);
        this.listeners = new l<>();
    }

    private static UUID normalizeUuid(UUID uuid) {
        return n0.a < 27 && i0.c.equals(uuid) ? i0.b : uuid;
    }

    private void forEachListener(k<v.a> action) {
        for (v.a listener : this.listeners.b()) {
            action.a(listener);
        }
    }

    @Override
    public Map<String, String> a() {
        return session.getKeyStatus();
    }

    @Override
    public final u.a b() {
        Exception error = session.getError();
        if (error != null) {
            return new u.a(error);
        }
        return null;
    }

    @Override
    public void c(v.a listener) {
        // The count rises even for a null listener, so every c call needs a matching d call.
        openCount++;
        if (listener != null) {
            listeners.e(listener);
            // Every registered listener, not only the new one, receives e and then d on each
            // acquire.
            forEachListener(v.a::e);
            forEachListener(v.a::d);
        }
        callback.onAcquired(this, openCount);
    }

    @Override
    public void d(v.a listener) {
        // On the last release the session returns to the provider and the reference is cleared, so
        // calling f afterwards throws NullPointerException.
        if (--openCount == 0) {
            provider.onSessionReleased(session);

            provider = null;

            forEachListener(v.a::g);
        } else if (listener != null) {
            // Otherwise only the releasing listener receives g and is removed from the set.
            listener.g();
            listeners.g(listener);
        }
        // Runs after the count changes, so the callback sees the new value. Zero tells the manager
        // to drop this session.
        callback.onReleased(this, openCount);
    }

    @Override
    public UUID f() {
        return provider.getUuid();
    }

    @Override
    public boolean g() {
        return offlineAllowed;
    }

    @Override
    public final int getState() {
        return this.session.getState();
    }

    @Override
    public final a0 h() {
        return drmSession;
    }

    @SuppressWarnings("WeakerAccess")
    public List<t.b_2> getSchemeDatas() {
        return schemeDatas;
    }
}
