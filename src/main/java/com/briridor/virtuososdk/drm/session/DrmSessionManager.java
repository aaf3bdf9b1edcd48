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

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.analytics.PlayerId;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.drm.DrmSessionEventListener;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;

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
public class DrmSessionManager implements com.google.android.exoplayer2.drm.DrmSessionManager {

    private UUID schemeUuid;

    private int referenceCount;

    private final boolean multiSession;

    private final int[] cdmTypes;

    private SessionRemover sessionRemover;

    private final List<DrmSession> sessions;

    private final DrmSessionManager2 provider;

    private final MediaDrm.OnEventListener eventListener;

    private Handler handler = null;

    private Looper looper;
    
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

    private boolean canHandle(DrmInitData drmInitData) {
        ArrayList<VirtuosoDrmInitData.SchemeInitData> schemes = new ArrayList<>();
        // Every scheme entry goes to the provider, not only those that match schemeUuid.
        for (int i = 0; i < drmInitData.schemeDataCount; i++) {
            DrmInitData.SchemeData scheme = drmInitData.get(i);
            schemes.add(new VirtuosoDrmInitData.SchemeInitData(scheme.uuid, scheme.mimeType, scheme.data));
        }
        return provider.isCryptoSupported(new VirtuosoDrmInitData(schemes));
    }

    /**
     * Keeps entries matching uuid, and also C.COMMON_PSSH_UUID entries when uuid is C.CLEARKEY_UUID.
     * When z is true, entries whose data is null are kept as well.
     */
    private static List<DrmInitData.SchemeData> filterSchemeData(DrmInitData drmInitData, UUID uuid, boolean z) {
        List<DrmInitData.SchemeData> arrayList = new ArrayList<>(drmInitData.schemeDataCount);
        for (int i = 0; i < drmInitData.schemeDataCount; i++) {
            DrmInitData.SchemeData schemeData = drmInitData.get(i);
            boolean uuidMatch = schemeData.matches(uuid) || (C.CLEARKEY_UUID.equals(uuid) && schemeData.matches(C.COMMON_PSSH_UUID));
            if (uuidMatch && (schemeData.data != null || z)) {
                arrayList.add(schemeData);
            }
        }
        return arrayList;
    }

    @Override
    public void setPlayer(Looper looper, PlayerId playerId) {
        this.looper = looper;
    }

    @Override // com.google.android.exoplayer2.drm.DrmSessionManager
    public com.google.android.exoplayer2.drm.DrmSession acquireSession(DrmSessionEventListener.EventDispatcher aVar, Format u0Var) {
		DrmInitData drmInitData = u0Var.drmInitData;
        DrmSession session = null;

        if (drmInitData == null) {
            // A format without init data gets no session.
            return null;
        }

        // This list is both the key for reuse and what a new session stores for later matching.
        List<DrmInitData.SchemeData> filterSchemeData =  filterSchemeData(u0Var.drmInitData, this.schemeUuid, true);

        Iterator<DrmSession> it = this.sessions.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            DrmSession session1 = it.next();
            if (filterSchemeData != null && Util.areEqual(session1.getSchemeDatas(), filterSchemeData)) {
                session = session1;
                break;
            }
        }
        DrmSession session2;
        if (session == null) {

            ArrayList<VirtuosoDrmInitData.SchemeInitData> schemes = new ArrayList<>();
            for (int i = 0; i < u0Var.drmInitData.schemeDataCount; i++) {
                DrmInitData.SchemeData scheme = u0Var.drmInitData.get(i);
                schemes.add(new VirtuosoDrmInitData.SchemeInitData(scheme.uuid, scheme.mimeType, scheme.data));
            }

            // The crypto session opens with all scheme entries, while the wrapper stores only the
            // filtered list.
            DrmSessionDelegate<MediaCrypto> delegate = provider.openCryptoSession(new VirtuosoDrmInitData(schemes));

            delegate.attachLooper(looper);
            delegate.setEventListener(eventListener);
            // multiSession becomes the value returned by playClearSamplesWithoutKeys(). sessionRemover drops the wrapper
            // from sessions once its count reaches zero.
            session2 = new DrmSession(provider.getUuid(), delegate, provider, filterSchemeData, multiSession, sessionRemover);
            // Acquire before adding to the list, so a new session starts with a count of one.
            session2.acquire(aVar);
            this.sessions.add(session2);
        } else {
            // A reused session gains one more acquisition, which a later release call must release.
            session.acquire(aVar);
            session2 = session;
        }
        return session2;
    }

    // from com.google.android.exoplayer2.drm.DrmSessionManager
    @Override
    public int getCryptoType(Format u0Var) {
        int cls;
        DrmInitData drmInitData = u0Var.drmInitData;
        
        if (drmInitData != null){
            // With init data the answer depends on provider support. Without it, the answer
            // depends on whether the track type derived from u0Var.sampleMimeType is in cdmTypes, and is
            // C.CRYPTO_TYPE_NONE if not.
            if (!canHandle(drmInitData)) {
                return C.CRYPTO_TYPE_UNSUPPORTED;
            }
            cls = C.CRYPTO_TYPE_FRAMEWORK;
        }
        else {
            int trackType = MimeTypes.getTrackType(u0Var.sampleMimeType);
            if (Util.linearSearch(this.cdmTypes, trackType) == -1) {
                cls = C.CRYPTO_TYPE_NONE;
            } else {
                cls = C.CRYPTO_TYPE_FRAMEWORK;
            }
        }
        return cls;
    }

    // from com.google.android.exoplayer2.drm.DrmSessionManager 
    @Override
    public final void prepare() {
        // Each prepare call must be matched by a release. Sessions are torn down only when the count
        // returns to zero.
        this.referenceCount++;
    }

    // from com.google.android.exoplayer2.drm.DrmSessionManager 
    @Override
    public final void release() {
        int i = this.referenceCount - 1;
        this.referenceCount = i;
        if (i == 0) {
            // Iterate over a copy, because a session's final release call removes it from sessions
            // through SessionRemover while the loop runs.
            List<DrmSession> arrayList = new ArrayList<>(this.sessions);

            for (int i2 = 0; i2 < arrayList.size(); i2++) {
                // Releases one acquisition per session. A session acquired more than once is
                // dropped from sessions below, since its crypto session is closed.
                arrayList.get(i2).release(null);
            }
            provider.closeAll();
            this.sessions.clear();
        }
    }

    private class SessionRemover implements DrmSession.SessionCallback {

        private SessionRemover() {
        }

        @Override 
        public void onReleased(DrmSession drmSession, int i) {
            // Only the final release removes the session, so a partly released session can still
            // be reused by acquireSession.
            if (i == 0) {
                DrmSessionManager.this.sessions.remove(drmSession);
            }
        }

        @Override
        public void onAcquired(DrmSession drmSession, int i) {
        }
    }    
}
