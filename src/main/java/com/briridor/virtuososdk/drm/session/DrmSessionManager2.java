/*
 * Opens MediaDrm sessions for encrypted media and gets keys for each one, either by restoring a
 * stored key set or by starting a license fetch. Sessions are grouped by a cache id, which is the
 * Base64 form of the chosen scheme init data. Within a group each session sits in a numbered slot.
 * Key data is kept per cache id, and a ref-counted fetching DrmSession is kept per name.
 * openCryptoSession registers a session and calls restoreOrFetch. A fetch reports back through
 * onError, which restores keys into every session of that cache id and then clears the fetch.
 * Results reach the client as Callback2 calls posted to the given Handler.
 */
package com.briridor.virtuososdk.drm.session;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaCrypto;
import android.media.MediaDrm;
import android.media.NotProvisionedException;
import android.media.UnsupportedSchemeException;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;

import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.drm.ILicenseManager;
import com.briridor.virtuososdk.client.drm.KeySessionData;
import com.briridor.virtuososdk.client.drm.KeySetId;
import com.briridor.virtuososdk.client.drm.KeysExpiredException;
import com.briridor.virtuososdk.client.drm.SessionId;
import com.briridor.virtuososdk.client.drm.UUIDS;
import com.briridor.virtuososdk.client.drm.UnsupportedDrmException;
import com.briridor.virtuososdk.client.drm.VirtuosoDrmInitData;

import app.clock.DrmConfig;
import app.clock.Logger;
import app.clock.NetworkConfig;
import app.download.model.LicenseManagerFactory;
import app.download.model.SegmentRecord;
import app.download.model.collections.ConcurrentHashSet;
import app.drm.event.DrmSession;
import com.google.android.exoplayer2.extractor.mp4.PsshAtomUtil;
import com.google.android.exoplayer2.util.Util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A DRM session manager that opens MediaCrypto sessions and restores or fetches their keys.
 */
@TargetApi(18)
public class DrmSessionManager2 implements DrmSession.DrmListener {

    /**
     * Client callbacks. Both are posted through the constructor's Handler, so they run on that
     * handler's thread, and neither is delivered when the handler or the callback is null.
     */
    public interface Callback2 {
        void onError(Exception error);
        void onKeysReady();
    }

    /**
     * Pairs a fetching DrmSession with a reference count. acquireSession increments the count and
     * releaseSession decrements it, both while locked on cacheEntries, and the session is released
     * when the count reaches zero.
     */
    private static class CacheEntry {
        public DrmSession session;
        public AtomicInteger refCount;
        private CacheEntry() {
            refCount = new AtomicInteger(0);
        }
    }

    /**
     * Turns MediaDrm event codes for one DefaultDrmSession into a state change or a key action on
     * the manager.
     */
    protected static class DrmEventHandler extends Handler {

        private final DrmSessionManager2 manager;
        private final DefaultDrmSession session;

        DrmEventHandler(Looper looper, DrmSessionManager2 manager, DefaultDrmSession session) {
            super(looper);
            this.manager = manager;
            this.session = session;
        }

        @Override
        public void handleMessage(Message msg) {
            // Once every opened session has been released, the count is zero and events are
            // dropped. The nested class reads the manager's private counter directly.
            if(manager.sessionCount == 0) {
                return;
            }

            try {
                Logger.logInfo("MediaDrmHandler event:" + msg.what);
                switch (msg.what) {
                    case MediaDrm.EVENT_PROVISION_REQUIRED:
                        Logger.logInfo("MediaDrmHandler EVENT_PROVISION_REQUIRED");
                        // State 3 is the value restoreKeys sets when keys still have to be
                        // obtained, and it is one of the two states onProvisioned retries after
                        // provisioning.
                        session.setState(3);
                        break;
                    case MediaDrm.EVENT_KEY_REQUIRED:
                        Logger.logInfo("MediaDrmHandler EVENT_KEY_REQUIRED");
                        // Reuses the normal open path for this session's cache id, so a fetch
                        // already pending for that id is not started twice.
                        manager.restoreOrFetch(session.getSessionName(), session);
                        break;
                    case MediaDrm.EVENT_KEY_EXPIRED:
                        Logger.logInfo("MediaDrmHandler EVENT_KEY_EXPIRED");
                        // A failure while re-requesting expired keys is reported as a
                        // KeysExpiredException rather than the exception that was caught.
                        try {
                            manager.onKeysExpired(session);
                        } catch (Exception e) {
                            Logger.logError("Caught Exception from onExpiry()", e);
                            manager.postError(new KeysExpiredException());
                        }
                        break;
                }
            } catch (Exception e) {
                // Any other failure goes to the client's onError through the handler.
                manager.postError(e);
            }
        }
    }

    // Key session data by cache id (the Base64 encoded init data)
    private final Map<String, KeySessionData> sessionData = new ConcurrentHashMap<>();

    /**
     * Maps cache id to slot index to session. The slot index is also stored as the session's
     * status code, so onSessionReleased can find and remove the right entry.
     */
    private final Map<String, Map<Integer, DefaultDrmSession>> sessionsByCacheId = new ConcurrentHashMap<>();
    /**
     * Keyed by the name passed to acquireSession, which the fetch paths take from
     * KeySessionData.getAssetId().
     */
    private final Map<String, CacheEntry> cacheEntries = new ConcurrentHashMap<>();

    /**
     * Holds the cache ids with a license fetch in progress. restoreOrFetch adds to it and onError
     * removes from it.
     */
    private final ConcurrentHashSet<String> pendingFetches = new ConcurrentHashSet<>();

    private final UUID uuid;
    private final MediaDrm mediaDrm;

    private final HashMap<String, String> optionParams;
    private final Handler handler;
    private final Callback2 callback;
    private final Context context;
    private final Looper looper;

    /**
     * Means no security level was configured, so the session is opened with the device default.
     */
    private final int SECURITY_DEFAULT = -1;

    private ILicenseManager licenseManager;
    private DrmSession.DrmSessionHandle provisioner;
    /**
     * Counts sessions opened by openCryptoSession and not yet passed to onSessionReleased.
     */
    private int sessionCount;
    /**
     * When true, releasing the last open session calls closeAll.
     */
    private boolean keepSessions = true;

    /**
     * Runs the private constructor first, which creates the MediaDrm. It then builds the license
     * manager from the registered factory, and it throws IllegalStateException when no factory is
     * registered.
     */
    public DrmSessionManager2(Context context, UUID uuid, IAsset asset, HashMap<String, String> optionParams, Looper looper, Handler handler, Callback2 callback) throws UnsupportedDrmException{
        this(context, uuid, optionParams, looper, handler, callback);
        LicenseManagerFactory licenseManagerFactory = NetworkConfig.getFactory();
        if (licenseManagerFactory != null) {
            licenseManager = licenseManagerFactory.createLicenseManager(context, asset);
        } else {
            throw new IllegalStateException("License manager factory not registered");
        }
    }

    /**
     * Open a cryptographic session from initialization data.
     * @param initData the init data, such as the Widevine PSSH, required for the session.
     * @return the session for restoring or fetching the media crypto, or null if the manager has already been released.
     */
    public DrmSessionDelegate<MediaCrypto> openCryptoSession(final VirtuosoDrmInitData initData) {

        // Stops a manager with no open sessions and no MediaDrm from opening new ones. In that
        // case null is returned and nothing is posted.
        if(sessionCount == 0 && mediaDrm == null) {
            Logger.logError("Trying to reuse session manager that has already been released.");
            return null;
        }
        // The count rises before any step that can fail, so an open that fails still counts until
        // onSessionReleased runs.
        ++sessionCount;
        // Identical init data gives the same cache id, so such sessions share one KeySessionData
        // and one slot map.
        String cachingName = encodeInitData(initData);

        // Only the first session for a cache id creates its key data. Later sessions reuse it,
        // including any key set id it has already cached.
        if(!sessionData.containsKey(cachingName)) {
            sessionData.put(cachingName, new KeySessionData(cachingName, initData));
        }

        DefaultDrmSession drmSession = null;
        boolean setStatusCode = false;
        try {
            int i = 0;
            Logger.logDebug("+++Creating MediaCrypto");
            DrmConfig config = NetworkConfig.getNetworkSettingsOrDefault();
            int securityLevel = (config != null) ? config.getSecurityLevel() : SECURITY_DEFAULT;
            SessionId sessionId;
            // MediaDrm.openSession(int) exists only from API 28. Older devices, or a config left
            // at the default, use the plain openSession.
            if (securityLevel != SECURITY_DEFAULT && Build.VERSION.SDK_INT >= 28) {
                sessionId = SessionId.fromBytes(mediaDrm.openSession(securityLevel));
            } else {
                sessionId = SessionId.fromBytes(mediaDrm.openSession());
            }
            // The crypto object is bound to this session id, so keys restored into the session
            // decrypt for this MediaCrypto.
            MediaCrypto mediaCrypto = new MediaCrypto(uuid, sessionId.getBytes());
            drmSession  = new DefaultDrmSession(cachingName, sessionId, mediaDrm, mediaCrypto, this);
            // A looper is attached only when the manager was given one.
            Looper loopie =  looper;
            if(loopie != null) {
                drmSession.attachLooper(looper);
            }

            Map<Integer, DefaultDrmSession> cachedSessions = sessionsByCacheId.get(cachingName);
            if(cachedSessions == null) {
                cachedSessions = new ConcurrentHashMap<>();
                sessionsByCacheId.put(cachingName, cachedSessions);
            }
            // Store the session under the first free index for its cache id
            while(!setStatusCode) {
                // For example, if slots 0 and 2 are taken, i=0 is skipped and i=1 is free, so the
                // session gets status code 1 and the loop ends.
                if(!cachedSessions.containsKey(i)) {
                    setStatusCode = true;
                    drmSession.setStatusCode(i);
                    cachedSessions.put(i, drmSession);
                }
                i++;
            }

            // The session is registered before this call, so a fetch finishing later in onError
            // also restores keys into it.
            restoreOrFetch(cachingName, drmSession);

        } catch (NotProvisionedException nope) {
            // The device needs provisioning. If openSession threw, no session was built and null
            // is returned. onProvisioned later retries only the sessions already registered.
            DrmSession.DrmSessionHandle provision = getProvisioner();
            provision.provision();
        } catch(Exception e) {
            // Errors are posted asynchronously. The caller still gets the session, if one was
            // built, but its keys may not be ready.
            postError(e);
        }
        return drmSession;
    }

    public void setKeepSessions(boolean keep){
        keepSessions = keep;
    }

    public UUID getUuid() {
        return uuid;
    }


    /**
     * Creates the MediaDrm and applies the configured properties. An unsupported scheme becomes
     * UnsupportedDrmException code 1, and any other failure becomes code 2.
     */
    private DrmSessionManager2(Context context, UUID uuid, HashMap<String, String> optionParams, Looper looper, Handler handler, Callback2 callback)throws UnsupportedDrmException{

        this.uuid = uuid;
        this.optionParams = optionParams;
        this.handler = handler;
        this.callback = callback;
        this.context = context;
        this.looper = looper;

        try {
            mediaDrm = new MediaDrm(uuid);
            NetworkConfig.applyDrmProperties(mediaDrm);
        } catch (UnsupportedSchemeException e) {
            throw new UnsupportedDrmException(1, e);
        } catch (Exception e) {
            throw new UnsupportedDrmException(2, e);
        }
    }

    /**
     * Builds the cache id by Base64-encoding, without line wraps, the bytes that buildInitData
     * picks for this manager's scheme.
     */
    private String encodeInitData(VirtuosoDrmInitData initData) {
        DrmSession.KeyRequest req = buildInitData(initData);
        String encoded = null;
        if (req != null) {
            encoded = Base64.encodeToString(req.initData, Base64.NO_WRAP);
        }
        Logger.logInfo("Atom Data { " + new String(req.initData) + ", " + encoded);
        return encoded;
    }

    /**
     * Returns the cached DrmSession for the name with its count raised by one, or creates and
     * caches a new one with count 1. Each call is paired with a releaseSession for the same name.
     */
    private DrmSession acquireSession(String sessionName) throws Exception {
        synchronized (cacheEntries) {
            DrmSession session;
            CacheEntry entry = cacheEntries.get(sessionName);
            if(entry != null) {
                entry.refCount.incrementAndGet();
                session = entry.session;
            } else {
                session = new DrmSession(context, uuid, licenseManager, this, optionParams);
                entry = new CacheEntry();
                entry.refCount.incrementAndGet();
                entry.session = session;
                cacheEntries.put(sessionName, entry);
            }
            return session;
        }
    }

    /**
     * Creates one provisioner lazily and shares it across failed opens. onProvisioned and closeAll
     * release it and reset it to null.
     */
    private DrmSession.DrmSessionHandle getProvisioner() {
        if(provisioner == null) {
            provisioner = new DrmSession.DrmSessionHandle(context, mediaDrm, this);
        }
        return provisioner;
    }

    private void notifyCallbackError(Exception error){
        callback.onError(error);
    }

    /**
     * Delivers the error on the handler's thread. It is dropped without notice when the handler or
     * the callback is null.
     */
    private void postError(final Exception ex) {
        if(handler != null && callback != null) {
            handler.post(() -> notifyCallbackError(ex));
        }
    }

    /**
     * Throws NullPointerException-style failures to its caller in DrmEventHandler, which reports
     * any exception here as KeysExpiredException.
     */
    private void onKeysExpired(DefaultDrmSession session) throws Exception {
        // Only sessions that already hold their keys request new ones
        if (session.getState() != 4) {
            Logger.logInfo("Keys expired. Still loading keys");
            return;
        }
        // The state is set before the stored license is removed, so a later expiry event for this
        // session returns early at the check above.
        session.setState(3);
        String cacheId = session.getSessionName();
        KeySessionData keyData = sessionData.get(cacheId);
        Logger.logInfo("Keys expired. Removing and requesting new for:" + cacheId);
        // Deletes the stored license for this cache id and then starts a fresh fetch through the
        // shared DrmSession. The result arrives in onError.
        licenseManager.removeKey(context, cacheId);
        acquireSession(keyData.getAssetId()).initFromDrmData(keyData.getInitData());
    }

    /**
     * Posts one onKeysReady per call. onError calls this once for each restored session, so a
     * cache id with three sessions posts it three times.
     */
    private synchronized void notifyKeysReady(String cacheId) {
        if(handler != null && callback != null) {
            handler.post(callback::onKeysReady);
        }
    }

    /**
     * Drops one reference. At zero it releases the DrmSession and removes its entry. A name with
     * no entry is ignored.
     */
    private void releaseSession(String sessionName) {
        synchronized (cacheEntries) {
            CacheEntry entry = cacheEntries.get(sessionName);
            if(entry != null) {
                if(entry.refCount.decrementAndGet() == 0) {
                    entry.session.release();
                    cacheEntries.remove(sessionName);
                }
            }
        }
    }

    /**
     * Picks the scheme data for this manager's uuid and wraps it with its mime type. It throws
     * IllegalStateException when no entry matches or the chosen entry has no data.
     */
    private DrmSession.KeyRequest buildInitData(VirtuosoDrmInitData initData) {
        VirtuosoDrmInitData.SchemeInitData schemeInitData = null;
        // With exactly one entry, that entry is used without checking its uuid. With several, the
        // first one that matches the uuid wins.
        if( initData.count == 1 ) {
            schemeInitData = initData.getSchemeInitData( 0 );
        } else {
            for( int i = 0; i<initData.count; i++ ) {
                if( initData.getSchemeInitData( i ).matches( uuid ) ) {
                    schemeInitData = initData.getSchemeInitData( i );
                    break;
                }
            }
        }
        if (schemeInitData == null || schemeInitData.data == null) {
            throw new IllegalStateException(
                    "Media does not support uuid: " + uuid);
        }
        // Before API 21 the data is read out of the PSSH atom.
        byte[] initData2 = schemeInitData.data;
        if (Util.SDK_INT < 21) {
            Logger.logDebug("+++Android version<21, Reading pssh header");
            // If the PSSH payload cannot be parsed, the whole scheme data is kept.
            byte[] psshData = PsshAtomUtil.parseSchemeSpecificData(schemeInitData.data, UUIDS.PSSH_UUID);
            if (psshData != null) {
                initData2 = psshData;
            }
        }
        return new DrmSession.KeyRequest(initData2, schemeInitData.mimeType);
    }

    /**
     * Returns true only when keys were restored and no renewal is due. A false result makes
     * restoreOrFetch start a fetch.
     */
    private synchronized boolean restoreKeys(String cacheId, DefaultDrmSession session) {
        KeySetId keySetId;
        KeySessionData sessionData = this.sessionData.get(cacheId);
        keySetId = sessionData.getKeySetId();
        // A cached key set id is skipped when renewal is due, and the license manager's stored
        // copy is loaded instead.
        if (keySetId == null || sessionData.isRenewalDue()) {
            byte[] data = licenseManager.fetchKey(context, cacheId);
            if (data != null) {
                keySetId = KeySetId.fromBytes(data);
            }
        }
        if (keySetId != null) {
            try {
                session.restoreKeys(keySetId);
                sessionData.markLoaded();
                sessionData.updateValues(session.getKeyStatus());
            } catch (IllegalStateException e) {
                // A failed restore clears the loaded time and sets state 1, so the caller fetches
                // a new license.
                Logger.logError("restoring keys caught " + e.getClass().getSimpleName() + " with "
                        + e.getMessage() + " - will try to fetch", e);
                sessionData.clearLoadedAt();
                session.setState(1);
                return false;
            }

            // This is checked again after updateValues refreshes the data from the session's key
            // status. If renewal is still due, the keys stay loaded but false is returned so a
            // renewal fetch starts.
            if (sessionData.isRenewalDue()) {
                Logger.logInfo("Should Attempt to Renew License");
                session.setState(3);
                return false;
            } else {
                // The id is cached only after a good restore, so the next restore for this cache
                // id skips the license manager.
                sessionData.setKeySetId(keySetId);
                return true;
            }
        } else {
            // No key set exists locally or from the license manager, so state 3 marks the session
            // as still needing keys.
            session.setState(3);
            return false;
        }
    }

    /**
     * Works like restoreKeys but uses the key set id from a finished fetch. It neither asks the
     * license manager nor caches the id, because onError has already stored it.
     */
    private boolean restoreWithKeySetId(String cacheId, DefaultDrmSession session, KeySetId keySetId) {
        KeySessionData sessionData = this.sessionData.get(cacheId);
        if (keySetId != null) {
            try {
                session.restoreKeys(keySetId);
                sessionData.markLoaded();
                sessionData.updateValues(session.getKeyStatus());
            } catch (IllegalStateException e) {
                Logger.logError("restoring keys caught " + e.getClass().getSimpleName() + " with "
                        + e.getMessage() + " - will try to fetch", e);
                sessionData.clearLoadedAt();
                session.setState(1);
                return false;
            }

            if (sessionData.isRenewalDue()) {
                Logger.logInfo("Should Attempt to Renew License");
                session.setState(3);
                return false;
            } else {
                return true;
            }
        } else {
            session.setState(3);
            return false;
        }
    }


    /**
     * Synchronized on the manager, like restoreKeys and onError, so starting a fetch and finishing
     * one cannot interleave.
     */
    private synchronized void restoreOrFetch(String cacheId, DefaultDrmSession session) throws Exception {

        // A fetch for this cache id is already running. Its result in onError restores keys into
        // every registered session of the id, including this one.
        if(pendingFetches.contains(cacheId)) {
            Logger.logInfo("Skipping restore on license, awaiting fetch existing fetch");
            return;
        }
        // Keys were restored from local data, so the client is told at once and no fetch is
        // needed.
        if (restoreKeys(cacheId, session)) {
            notifyKeysReady(cacheId);
        } else {
            if(!pendingFetches.contains(cacheId)) {
                pendingFetches.add(cacheId);
                // The fetch uses the asset id as the DrmSession name, so sessions for the same
                // asset share one fetching DrmSession.
                KeySessionData sessionData = this.sessionData.get(cacheId);
                // No usable keys: fetch a new license
                acquireSession(sessionData.getAssetId()).initFromDrmData(sessionData.getInitData());
            }
        }
    }

    // DRM interface
    @Override
    public void onProvisioned() {
        // Provisioning finished: restore or fetch keys for the sessions still waiting on them.
        if(provisioner != null) {
            // The provisioner's job is done, so it is released, and getProvisioner creates a new
            // one if provisioning is needed again.
            provisioner.release();
            provisioner = null;
        }

        for (String cacheId : sessionsByCacheId.keySet() ) {
            Map<Integer, DefaultDrmSession> neketz = sessionsByCacheId.get(cacheId);

            for(DefaultDrmSession session : neketz.values()) {
                // Only states 3 and 2 are retried. Sessions in state 1, which the error paths set,
                // are left alone.
                if(session.getState() == 3 || session.getState() == 2) {
                    try {
                        restoreOrFetch(cacheId, session);
                    } catch (Exception e) {
                        Logger.logError("Could not fetch keys after provisioning", e);
                        // A retry that fails sets state 1, and the loop goes on to the remaining
                        // sessions.
                        session.setState(1);
                    }
                }
            }
        }
    }

    /**
     * Serves as both the failure and the success report of a fetch. A non-null error means the
     * fetch failed. Otherwise data holds the bytes of the new key set id.
     */
    @Override
    public synchronized void onError(String cacheId, byte[] data, SegmentRecord segment, Exception error, int statusCode) {

        if(error != null) {
            // On failure, every session of every cache id is set to state 1, not only the sessions
            // for this cache id.
            for (Map<Integer, DefaultDrmSession> sessions : sessionsByCacheId.values()) {
                for(DefaultDrmSession session : sessions.values()) {
                    session.setState(1);
                }
            }
            postError(error);
        } else {
            KeySetId keySetId = KeySetId.fromBytes(data);

            KeySessionData sessionData = this.sessionData.get(cacheId);
            if (sessionData != null) {
                // The id is stored before the restores, so later opens with the same cache id can
                // restore without fetching.
                sessionData.setKeySetId(keySetId);
            }

            Map<Integer, DefaultDrmSession> cacheSessions = sessionsByCacheId.get(cacheId);

            if(sessionData != null && (cacheSessions != null && cacheSessions.size() > 0)) {
                for (DefaultDrmSession session : cacheSessions.values()) {
                    // Each session restores independently. A session that fails gets state 1 and
                    // its own error, while the others can still succeed.
                    if (restoreWithKeySetId(cacheId, session, keySetId)) {
                        notifyKeysReady(cacheId);
                    } else {
                        Logger.logWarning("Failed to restore keys after fetching");
                        session.setState(1);
                        postError(new Exception("Cannot restore keys. License renew failed."));
                    }
                }
            } else {
                Logger.logWarning("Received keyfetcher response for missing cache id.");
            }
        }

        // In both outcomes, the fetch's reference on the DrmSession is dropped and the pending
        // mark is cleared, so a later restoreOrFetch can fetch again.
        if( cacheId != null ) {
            releaseSession(cacheId);
            pendingFetches.remove(cacheId);
        }
    }

    /**
     * Uses the same entry selection as buildInitData but does not throw. It returns whether the
     * platform supports this uuid's scheme, and it does not look at the entry's data.
     */
    public boolean isCryptoSupported(VirtuosoDrmInitData initData) {
        VirtuosoDrmInitData.SchemeInitData schemeInitData = null;
        if( initData.count == 1 ) {
            schemeInitData = initData.getSchemeInitData( 0 );
        } else {
            for( int i = 0; i<initData.count; i++ ) {
                if( initData.getSchemeInitData( i ).matches( uuid ) ) {
                    schemeInitData = initData.getSchemeInitData( i );
                    break;
                }
            }
        }
        if (schemeInitData != null) {
            boolean cryptoSupport = MediaCrypto.isCryptoSchemeSupported(uuid);
            return cryptoSupport;
        }
        else {
            Logger.logInfo("Media does not support uuid: " + uuid);
            return false;
        }
    }

    //Need to clean up when a session has been released.
    public void onSessionReleased(DrmSessionDelegate delegate) {
        // The delegate is cast to DefaultDrmSession, so it has to be an object that
        // openCryptoSession returned.
        DefaultDrmSession session = (DefaultDrmSession)delegate;
        String cacheId = session.getSessionName();

        // The status code is the session's slot index, and it is read before the session is
        // closed.
        int statusCode = session.getStatusCode();

        session.close();

        Map<Integer,DefaultDrmSession> cache =  sessionsByCacheId.get(cacheId);
        if(cache != null) {
            cache.remove(statusCode);
            // When the last session of a cache id is removed, its KeySessionData is dropped too. A
            // later open with the same init data then starts with no cached key set id.
            if (cache.size() == 0) {
                sessionsByCacheId.remove(cacheId);
                sessionData.remove(cacheId);
            }
        }

        // When keepSessions is set and the count reaches zero or below, closeAll releases the
        // fetch sessions and the MediaDrm.
        if(--sessionCount <= 0 && keepSessions) {
            closeAll();
        }
    }

    final public String getProperty(String propertyName) {
        return mediaDrm.getPropertyString(propertyName);
    }

    /**
     * Closes any sessions still open, which is logged as an error. It then releases every fetching
     * DrmSession whatever its count, releases the provisioner, clears the key data and finally
     * releases the MediaDrm.
     */
    final public void closeAll() {

        if(sessionCount > 0) {
            Logger.logError("DRM Session manager closed with active sessions still open");
            if(sessionsByCacheId.size()>0) {
                Iterator<String> it = sessionsByCacheId.keySet().iterator();
                while(it.hasNext()) {
                    String cacheId = it.next();
                    Map<Integer, DefaultDrmSession> sessions = sessionsByCacheId.get(cacheId);
                    for(DefaultDrmSession session: sessions.values()) {
                        session.close();
                    }
                }
                sessionsByCacheId.clear();
            }
        }
        if(cacheEntries.size() > 0) {
            for(CacheEntry entry : cacheEntries.values()) {
                entry.session.release();
            }
        }
        cacheEntries.clear();
        if(provisioner != null)
        {
            provisioner.release();
            provisioner = null;
        }

        sessionData.clear();
        // The MediaDrm is released last, after every session and helper that uses it has been
        // closed.
        mediaDrm.release();
    }
}
