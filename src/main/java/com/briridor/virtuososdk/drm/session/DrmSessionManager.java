package com.briridor.virtuososdk.drm.session;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaCrypto;
import android.media.MediaDrm;
import android.os.Handler;
import android.os.Looper;

import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.drm.UnsupportedDrmException;
import com.briridor.virtuososdk.client.drm.VirtuosoDrmInitData;

import e.e.a.b.b2.a0;
import e.e.a.b.b2.c0;
import e.e.a.b.b2.j0;
import e.e.a.b.b2.t;
import e.e.a.b.b2.u;
import e.e.a.b.b2.v;
import e.e.a.b.b2.w;
import e.e.a.b.i0;
import e.e.a.b.k2.n0;
import e.e.a.b.u0;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * Hands out DrmSession wrappers that share one DrmSessionManager2. A session whose stored scheme
 * data matches a request is reused instead of opening a new one.
 */
@TargetApi(18)
public class DrmSessionManager implements w {

    private UUID schemeUuid;

    private int referenceCount;

    private final boolean multiSession;

    private final int[] cdmTypes;

    private SessionRemover sessionRemover;

    private final List<DrmSession> sessions;

    private final DrmSessionManager2 provider;

    private final MediaDrm.OnEventListener eventListener;

    private Handler handler = null;
    
    public DrmSessionManager(Context context, UUID schemeUuid, IAsset asset, HashMap<String, String> optionParams, DrmSessionManager2.Callback2 callback,
                             MediaDrm.OnEventListener eventListener, int[] cdmTypes, boolean multiSession) throws UnsupportedDrmException {
        // new Handler() binds to the calling thread's Looper and throws on a thread without one.
        // Construct on a Looper thread when a callback is given.
        if (callback != null) {
            handler = new Handler();
        }
        this.provider = new DrmSessionManager2(context, schemeUuid, asset, optionParams, null, handler, callback);
        provider.setKeepSessions(false);

        this.eventListener = eventListener;
        this.schemeUuid = schemeUuid;
        this.cdmTypes = cdmTypes;
        this.multiSession = multiSession;
        sessions = new ArrayList<>();
        sessionRemover = new SessionRemover();
    }

    private boolean canHandle(t drmInitData) {
        ArrayList<VirtuosoDrmInitData.SchemeInitData> schemes = new ArrayList<>();
        // Every scheme entry goes to the provider, not only those that match schemeUuid.
        for (int i = 0; i < drmInitData.j; i++) {
            t.b_2 scheme = drmInitData.K1(i);
            schemes.add(new VirtuosoDrmInitData.SchemeInitData(scheme.h, scheme.j, scheme.k));
        }
        return provider.isCryptoSupported(new VirtuosoDrmInitData(schemes));
    }

    /**
     * Keeps entries matching uuid, and also i0.b entries when uuid is i0.c. When z is true,
     * entries whose k is null are kept as well.
     */
    private static List<t.b_2> filterSchemeData(t drmInitData, UUID uuid, boolean z) {
        List<t.b_2> arrayList = new ArrayList<>(drmInitData.j);
        for (int i = 0; i < drmInitData.j; i++) {
            t.b_2 schemeData = drmInitData.K1(i);
            boolean uuidMatch = schemeData.G(uuid) || (i0.c.equals(uuid) && schemeData.G(i0.b));
            if (uuidMatch && (schemeData.k != null || z)) {
                arrayList.add(schemeData);
            }
        }
        return arrayList;
    }

    @Override // e.e.a.b.b2.w
    public u a(Looper looper, v.a aVar, u0 u0Var) {
		t drmInitData = u0Var.u;
        DrmSession session = null;

        if (drmInitData == null) {
            // A format without init data gets no session.
            return null;
        }

        // This list is both the key for reuse and what a new session stores for later matching.
        List<t.b_2> filterSchemeData =  filterSchemeData(u0Var.u, this.schemeUuid, true);

        Iterator<DrmSession> it = this.sessions.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            DrmSession session1 = it.next();
            if (filterSchemeData != null && n0.b(session1.getSchemeDatas(), filterSchemeData)) {
                session = session1;
                break;
            }
        }
        DrmSession session2;
        if (session == null) {

            ArrayList<VirtuosoDrmInitData.SchemeInitData> schemes = new ArrayList<>();
            for (int i = 0; i < u0Var.u.j; i++) {
                t.b_2 scheme = u0Var.u.K1(i);
                schemes.add(new VirtuosoDrmInitData.SchemeInitData(scheme.h, scheme.j, scheme.k));
            }

            // The crypto session opens with all scheme entries, while the wrapper stores only the
            // filtered list.
            DrmSessionDelegate<MediaCrypto> delegate = provider.openCryptoSession(new VirtuosoDrmInitData(schemes));

            delegate.attachLooper(looper);
            delegate.setEventListener(eventListener);
            // multiSession becomes the value returned by g(). sessionRemover drops the wrapper
            // from sessions once its count reaches zero.
            session2 = new DrmSession(provider.getUuid(), delegate, provider, filterSchemeData, multiSession, sessionRemover);
            // Acquire before adding to the list, so a new session starts with a count of one.
            session2.c(aVar);
            this.sessions.add(session2);
        } else {
            // A reused session gains one more acquisition, which a later d call must release.
            session.c(aVar);
            session2 = session;
        }
        return session2;
    }

    // from e.e.a.b.b2.w
    @Override
    public Class<? extends a0> b(u0 u0Var) {
        Class<c0> cls;
        t drmInitData = u0Var.u;
        
        if (drmInitData != null){
            // With init data the answer depends on provider support. Without it, the answer
            // depends on whether the track type derived from u0Var.r is in cdmTypes, and is null
            // if not.
            if (!canHandle(drmInitData)) {
                return j0.class;
            }
            cls = c0.class;
        }
        else {
            int trackType = e.e.a.b.k2.w.l(u0Var.r);
            if (n0.t0(this.cdmTypes, trackType) == -1) {
                cls = null;
            } else {
                cls = c0.class;
            }
        }
        return cls;
    }

    // from e.e.a.b.b2.w 
    @Override
    public final void i() {
        // Each i call must be matched by a release. Sessions are torn down only when the count
        // returns to zero.
        this.referenceCount++;
    }

    // from e.e.a.b.b2.w 
    @Override
    public final void release() {
        int i = this.referenceCount - 1;
        this.referenceCount = i;
        if (i == 0) {
            // Iterate over a copy, because a session's final d call removes it from sessions
            // through SessionRemover while the loop runs.
            List<DrmSession> arrayList = new ArrayList<>(this.sessions);

            for (int i2 = 0; i2 < arrayList.size(); i2++) {
                // Releases one acquisition per session, so a session acquired more than once stays
                // in sessions.
                arrayList.get(i2).d(null);
            }
            provider.closeAll();
        }
    }

    private class SessionRemover implements DrmSession.SessionCallback {

        private SessionRemover() {
        }

        @Override 
        public void onReleased(DrmSession drmSession, int i) {
            // Only the final release removes the session, so a partly released session can still
            // be reused by a.
            if (i == 0) {
                DrmSessionManager.this.sessions.remove(drmSession);
            }
        }

        @Override
        public void onAcquired(DrmSession drmSession, int i) {
        }
    }    
}
