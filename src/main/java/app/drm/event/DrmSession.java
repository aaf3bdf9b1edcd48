/*
 * Incoming init data reaches requestKeys, either directly or through a MediaKeyRequest whose
 * parser reads a segment's URL. requestKeys builds a KeyRequest, and its platform request is
 * posted with what 1 to the request thread. There the license manager executes it, and the reply
 * or the exception is posted with the same what to the response thread. Provisioning takes the
 * same two-thread path with what 0, and a successful round replays any init that was deferred
 * because the constructor could not open a session. Results reach the DrmListener through
 * onProvisioned and onError, where code 10 with a null exception carries a usable license. release
 * stops both threads.
 */
package app.drm.event;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.DeniedByServerException;
import android.media.MediaDrm;
import android.media.NotProvisionedException;
import android.media.UnsupportedSchemeException;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;

import app.clock.DrmConfig;
import app.clock.Logger;
import app.clock.NetworkConfig;
import app.download.model.SegmentRecord;

import com.briridor.virtuososdk.client.drm.ILicenseManager;
import com.briridor.virtuososdk.client.drm.UUIDS;
import com.briridor.virtuososdk.client.drm.UnsupportedDrmException;
import com.briridor.virtuososdk.client.drm.VirtuosoDrmInitData;

import app.media.MediaParser;
import com.google.android.exoplayer2.extractor.mp4.PsshAtomUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * DrmSession - Requests drm licenses through the license manager for encrypted media.
 * The drm init data is either passed in directly or parsed from a segment record.
 * Licenses are persisted when the drm allows it.
 * */
@SuppressWarnings("WeakerAccess")
public class DrmSession
{
    private final Context context;
    private final HandlerThread responseThread;
    private final HandlerThread requestThread;
    private final ILicenseManager licenseManager;
    private final DrmListener listener;
    /**
     * Holds the Base64 ids of init data whose licenses were saved during this session. It is
     * locked on its own monitor because requestKeys reads it on whichever thread calls it, while
     * persistLicense adds to it on the response thread.
     */
    private final HashSet<String> cacheIds;
    private MediaDrm mediaDrm;
    private ResponseHandler responseHandler;
    private RequestHandler requestHandler;
    /**
     * Stays null while provisioning is needed; onProvisionResponse opens it once a provisioning
     * reply is accepted.
     */
    private byte[] sessionId;
    /**
     * Set when opening the session in the constructor threw NotProvisionedException. While it is
     * set, init calls are parked in pendingInit until a provisioning reply opens the session.
     */
    private boolean provisioningNeeded;
    /**
     * True only when the caller passed no session id, so release never closes a session the caller
     * supplied.
     */
    private boolean ownsSession;
    /**
     * release releases mediaDrm only when this is true, that is when it was created here.
     */
    private boolean ownsDrm;
    /**
     * Blocks a second provisioning round until onProvisionResponse or release clears it.
     */
    private boolean provisionPending;
    /**
     * Holds only the most recent init deferred while unprovisioned; a second init before
     * provisioning finishes replaces the first.
     */
    private PendingInit pendingInit;
    /**
     * Keeps each MediaKeyRequest referenced from the start of parsing until its parser calls
     * onSessionReady or parsing fails.
     */
    private List<MediaKeyRequest> pendingRequests = new ArrayList<>();
    private final UUID uuid;
    private final HashMap<String, String> optionalParams;

    /**
     * onError carries successes as well as failures. A non-null exception marks a failure, with a
     * code from toErrorCode, or 5 or 100. Code 10 with a null exception carries a license or
     * stored key under its cache id.
     */
    public interface DrmListener
    {
        void onProvisioned();

        void onError(String cachedId, byte[] data, SegmentRecord media, Exception exception, int code);
    }

    /**
     * Exactly one of mediaData or initData is set; onProvisionResponse checks mediaData first to
     * decide which init to replay.
     */
    class PendingInit
    {
        final SegmentRecord mediaData;
        final VirtuosoDrmInitData initData;

        public PendingInit(SegmentRecord mediaData)
        {
            this.mediaData = mediaData;
            initData = null;
        }

        public PendingInit(VirtuosoDrmInitData initData)
        {
            this.initData = initData;
            mediaData = null;
        }
    }

    /**
     * Carries init data through one round trip. request holds the platform
     * MediaDrm.ProvisionRequest or MediaDrm.KeyRequest set just before posting, and media is
     * handed back to the listener. The no-argument form has null init data, which marks a
     * provisioning trigger that is not re-sent after provisioning.
     */
    @SuppressWarnings("SameParameterValue")
    public static class KeyRequest
    {
        Object request;
        public final byte[] initData;
        final String mimeType;
        SegmentRecord media;

        public KeyRequest(byte[] initData, String mimeType)
        {
            this.initData = initData;
            this.mimeType = mimeType;
        }

        public KeyRequest()
        {
            this(null, null);
        }
    }

    /**
     * Pairs the original request with the request thread's result, which is either the license
     * manager's reply or the Exception raised while getting it.
     */
    private class KeyResponse
    {
        final KeyRequest request;
        Object response;

        KeyResponse(KeyRequest request)
        {
            this.request = request;
        }
    }

    /**
     * Runs on the DrmResponseHandler thread, so listener calls made from replies arrive on that
     * thread. what 0 is a provisioning reply and what 1 a key reply, the same codes the request
     * handler reposts.
     */
    @SuppressLint("HandlerLeak")
    private class ResponseHandler extends Handler
    {
        ResponseHandler(Looper looper)
        {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 0:
                {
                    onProvisionResponse((KeyResponse) msg.obj);
                    return;
                }
                case 1:
                {
                    onKeyResponse((KeyResponse) msg.obj);
                    return;
                }
            }
        }
    }

    private class InvalidRequestException extends Exception
    {
        InvalidRequestException(String message)
        {
            super(message);
        }
    }

    @SuppressLint("HandlerLeak")
    private class RequestHandler extends Handler
    {
        RequestHandler(Looper looper)
        {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg)
        {
            KeyResponse response = null;
            KeyRequest req = null;
            Object ret = null;
            try
            {
                req = msg.obj != null ? (KeyRequest) msg.obj : null;
                if (req != null)
                {
                    switch (msg.what)
                    {
                        case 0:
                        {
                            ret = licenseManager.executeProvisionRequest(uuid, (MediaDrm.ProvisionRequest) req.request);
                            break;
                        }
                        case 1:
                        {
                            ret = licenseManager.executeKeyRequest(uuid, (MediaDrm.KeyRequest) req.request);
                            break;
                        }
                        default:
                        {
                            throw new RuntimeException();
                        }
                    }
                }
                else
                {
                    throw new InvalidRequestException("request is null.");
                }
            }
            catch (Exception ex)
            {
                // Any failure becomes the response value instead of escaping, including an unknown
                // what or a null request, so the response side sees every outcome.
                ret = ex;
            }
            response = new KeyResponse(req);
            response.response = ret;
            // After release nulls responseHandler, a late result is dropped here instead of
            // posted.
            if (responseHandler != null)
                responseHandler.obtainMessage(msg.what, response).sendToTarget();
        }
    }

    public static String toBase64(byte[] bytes)
    {
        // NO_WRAP keeps the string on one line so it can serve as a stable cache key; null input
        // gives null.
        return bytes != null ? Base64.encodeToString(bytes, Base64.NO_WRAP) : null;
    }

    /**
     * Grants persistence only when the session's key status map has PersistAllowed equal to
     * "true", ignoring case. A missing or empty value gives false. Every entry is logged first.
     */
    private boolean canPersist()
    {
        boolean hdcp = false;
        HashMap<String, String> map = mediaDrm.queryKeyStatus(sessionId);
        for (Map.Entry<String, String> entry :
                map.entrySet())
        {
            Logger.debug(entry.getKey() + ":" + entry.getValue());
        }
        if (map.containsKey("PersistAllowed"))
        {
            String value = map.get("PersistAllowed");
            if (!TextUtils.isEmpty(value))
            {
                hdcp = value.equalsIgnoreCase("true");
            }
        }
        return hdcp;
    }

    /**
     * Maps an exception to a listener code: IOException gives 3, DeniedByServerException 14,
     * NotProvisionedException 5, and anything else 1. The IOException test runs first, so any of
     * its subclasses also gives 3.
     */
    private int toErrorCode(Exception exception)
    {
        if (exception instanceof IOException)
        {
            return 3;
        }
        else if (exception instanceof DeniedByServerException)
        {
            return 14;
        }
        else if (exception instanceof NotProvisionedException)
        {
            return 5;
        }
        return 1;
    }

    /**
     * Picks the scheme data and reports code 100 when none is usable. Otherwise it either reports
     * an already saved license or starts a new key request.
     */
    private void requestKeys(VirtuosoDrmInitData initData, SegmentRecord media)
    {
        String mimeType = null;
        byte[] data;
        VirtuosoDrmInitData.SchemeInitData schemeData = null;
        // A single scheme entry is used whatever its uuid. Otherwise the first entry matching uuid
        // is taken, and when count is 0 none is found, which is reported as code 100.
        if (initData.count != 1)
        {
            for (int i = 0; i < initData.count; i++)
            {
                if (initData.getSchemeInitData(i).matches(uuid))
                {
                    schemeData = initData.getSchemeInitData(i);
                    break;
                }
            }
        }
        else
        {
            schemeData = initData.getSchemeInitData(0);
        }
        if (schemeData != null)
        {
            mimeType = schemeData.mimeType;
            data = schemeData.data;
        }
        else
        {
            Logger.warn("No valid drm data for drm type uuid: " + uuid.toString());
            if (null != listener)
                listener.onError(null, null, media, new IllegalStateException("Media does not support uuid: " + uuid), 100);
            return;
        }

        if (null == data)
        {
            if (null != listener)
                listener.onError(null, null, media, new IllegalStateException("Media does not support uuid: " + uuid), 100);
            return;
        }

        // Below API 21 the init data is cut down to the scheme-specific part of the pssh atom
        // before it is used; if that parse returns null, the data is kept unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            Logger.info("+++Android version<21, Reading pssh header");
            byte[] result = PsshAtomUtil.parseSchemeSpecificData(data, UUIDS.PSSH_UUID);
            if (result != null)
            {
                data = result;
            }
        }

        // The id is computed after any pssh stripping, from the same bytes that persistLicense
        // later encodes from initData, so repeated init data finds its earlier entry.
        String cacheId = toBase64(data);
        boolean cached;
        synchronized (cacheIds)
        {
            cached = cacheIds.contains(cacheId);
        }
        // A hit counts only when the license manager still returns a payload. Without one, or with
        // no listener, a fresh key request is made.
        if (cached && listener != null)
        {
            byte[] licensePayload = licenseManager.fetchKey(context, cacheId);
            if (null != licensePayload)
            {
                Logger.debug("key already set for cacheid: " + cacheId + " in this session not repeating request");
                // Code 10 with a null exception is the success signal, here carrying the stored
                // payload.
                listener.onError(cacheId, licensePayload, media, null, 10);
                return;
            }
        }

        KeyRequest request = new KeyRequest(data, mimeType);
        request.media = media;
        dispatchRequest(request);
    }

    /**
     * Runtime failures from getKeyRequest or from posting the message go to the listener through
     * notifyError instead of being thrown to the caller.
     */
    private void dispatchRequest(KeyRequest req)
    {
        try
        {
            fetchKeyRequest(req);
        }
        catch (Exception e)
        {
            notifyError(e, req);
        }
    }

    /**
     * When persistence is allowed, the license bytes are saved under the Base64 init data id, and
     * that id is added to cacheIds before the listener hears code 10. When it is not allowed, code
     * 5 is reported with the license bytes still attached.
     */
    private void persistLicense(byte[] keyId, byte[] license, SegmentRecord media)
    {
        if (canPersist())
        {
            String cacheId = toBase64(keyId);
            Logger.debug("Atom Data { " + new String(keyId) + ", " + cacheId);
            licenseManager.saveKey(context, cacheId, license);
            synchronized (cacheIds)
            {
                cacheIds.add(cacheId);
            }
            if (listener != null)
                listener.onError(cacheId, license, media, null, 10);
        }
        else
        {
            Logger.debug("License cannot be persisted");
            if (listener != null)
                listener.onError(null, license, media, new NotProvisionedException("Could not persist license provided"), 5);
        }
    }

    /**
     * A failure from the request thread goes to handleRequestError, so a NotProvisionedException
     * starts provisioning instead of reaching the listener.
     */
    private void onKeyResponse(KeyResponse response)
    {
        Logger.debug("onKeyResponse");
        if (response.response instanceof Exception)
        {
            Logger.error("onKeyResponse : ", (Exception) response.response);
            handleRequestError(response.request, (Exception) response.response);
            return;
        }
        byte[] licenseData = null;
        SegmentRecord media = null;
        KeyRequest keyReq = response.request;
        if (keyReq != null)
        {
            media = keyReq.media;
        }
        try
        {
            // For an offline key request, provideKeyResponse returns the key set id, and that id
            // is what gets persisted as the license.
            licenseData = mediaDrm.provideKeyResponse(sessionId, (byte[]) response.response);
            persistLicense(keyReq != null ? keyReq.initData : null, licenseData, media);
        }
        catch (Exception e)
        {
            handleRequestError(response.request, e);
        }
    }

    /**
     * provisionPending is cleared before anything else, so even a failed round lets the next
     * requestProvisioning call go ahead.
     */
    private void onProvisionResponse(KeyResponse response)
    {
        provisionPending = false;
        SegmentRecord media = null;
        KeyRequest keyRequest = response.request;
        if (keyRequest != null)
            media = keyRequest.media;

        if (response.response instanceof Exception)
        {
            notifyError((Exception) response.response, response.request);
            return;
        }

        try
        {
            mediaDrm.provideProvisionResponse((byte[]) response.response);
            // This branch runs only when the constructor could not open a session. The session is
            // opened now with the same security level rule, and the deferred init is replayed
            // before the listener hears onProvisioned.
            if (provisioningNeeded)
            {
                provisioningNeeded = false;
                DrmConfig drmConfig = NetworkConfig.getNetworkSettingsOrDefault();
                int level = drmConfig != null ? drmConfig.getSecurityLevel() : -1;
                if (Build.VERSION.SDK_INT >= 28 && level != -1)
                {
                    sessionId = mediaDrm.openSession(level);
                }
                else
                {
                    sessionId = mediaDrm.openSession();
                }

                if (pendingInit != null)
                {
                    SegmentRecord pendingMedia = pendingInit.mediaData;
                    if (pendingMedia != null)
                    {
                        initFromMedia(pendingMedia);
                    }
                    else
                    {
                        initFromDrmData(pendingInit.initData);
                    }
                }
            }
            if (listener != null)
                listener.onProvisioned();
            // Only a request that carried init data is sent again, meaning a key request that hit
            // NotProvisionedException. Provisioning triggers built from the empty KeyRequest are
            // not.
            KeyRequest request = response.request;
            if (request.initData != null)
            {
                dispatchRequest(request);
            }
        }
        catch (DeniedByServerException e2)
        {
            notifyError(e2, response.request);
        }
        catch (NotProvisionedException e3)
        {
            notifyError(e3, response.request);
        }
        catch (Exception e4)
        {
            notifyError(e4, response.request);
        }
    }

    /**
     * NotProvisionedException leads to provisioning, and req is kept so its init data can be
     * retried after a successful round; every other exception is reported.
     */
    private void handleRequestError(KeyRequest req, Exception e)
    {
        if (e instanceof NotProvisionedException)
        {
            requestProvisioning(req);
        }
        else
        {
            notifyError(e, req);
        }
    }

    private void fetchKeyRequest(KeyRequest req)
    {
        try
        {
            // KEY_TYPE_OFFLINE asks for a license that can be stored and restored later. The
            // platform request is kept on req and posted as what 1.
            req.request = mediaDrm.getKeyRequest(sessionId, req.initData, req.mimeType, MediaDrm.KEY_TYPE_OFFLINE, optionalParams);
            requestHandler.obtainMessage(1, req).sendToTarget();
        }
        catch (NotProvisionedException e)
        {
            handleRequestError(req, e);
        }
    }

    private void requestProvisioning(KeyRequest req)
    {
        // While a round is pending, further calls are dropped and their requests are not re-sent
        // afterwards; a dropped request with init data is reported to the listener instead.
        if (!provisionPending)
        {
            provisionPending = true;
            req.request = mediaDrm.getProvisionRequest();
            requestHandler.obtainMessage(0, req).sendToTarget();
        }
        else if (req.initData != null)
        {
            notifyError(new NotProvisionedException("Provisioning already in progress"), req);
        }
    }

    /**
     * Pending messages are removed and both handlers nulled before the threads quit, so a result
     * still in flight on the request thread is dropped instead of posted. The session is closed,
     * and the MediaDrm released, only when this object opened or created them.
     */
    public void release()
    {
        if (responseHandler != null)
            responseHandler.removeCallbacksAndMessages(null);

        if (requestHandler != null)
            requestHandler.removeCallbacksAndMessages(null);

        responseHandler = null;
        requestHandler = null;
        responseThread.quit();
        requestThread.quit();
        if (ownsSession && sessionId != null)
        {
            mediaDrm.closeSession(sessionId);
        }
        if (ownsDrm)
        {
            mediaDrm.release();
        }
        provisionPending = false;
    }

    /**
     * While provisioning is needed, the media is parked in pendingInit and a provisioning round is
     * requested. Otherwise parse is called from this thread, and init data the parser finds
     * arrives through MediaKeyRequest.onInitData into requestKeys.
     */
    public void initFromMedia(SegmentRecord media)
    {
        if (provisioningNeeded)
        {
            pendingInit = new PendingInit(media);
            requestProvisioning(new KeyRequest());
            Logger.debug("Requires provisioned session");
            return;
        }
        boolean found = false;
        MediaKeyRequest request = new MediaKeyRequest(this, media);
        try
        {
            pendingRequests.add(request);
            found = request.parseDrmHeaders();

            // A false return means no usable drm headers, so the request leaves pendingRequests
            // and only a warning is logged; the listener is not told.
            if (!found)
              pendingRequests.remove(request);
        }
        catch (Exception e)
        {
            Logger.warn("Failed to parse remote file for drm init data");
            pendingRequests.remove(request);
            // Unlike a false return, an exception from parse is reported to the listener through
            // notifyError with this media.
            request.onError(e);
        }
        if (!found)
        {
            Logger.warn("Failed to parse the drm protected media and create drm key requests for : " + media.getUrl());
        }
    }

    /**
     * Follows the same deferral rule as initFromMedia. Otherwise keys are requested directly with
     * no media, so the listener calls that follow carry a null SegmentRecord.
     */
    public void initFromDrmData(VirtuosoDrmInitData data)
    {
        if (provisioningNeeded)
        {
            pendingInit = new PendingInit(data);
            requestProvisioning(new KeyRequest());
            Logger.debug("Requires provisioned session");
            return;
        }
        requestKeys(data, null);
    }

    /**
     * The cache id is null for requests without init data, such as provisioning triggers and
     * parser errors.
     */
    void notifyError(Exception e, KeyRequest req)
    {
        if (listener != null)
        {
            String cacheId = req.initData != null ? toBase64(req.initData) : null;
            listener.onError(cacheId, null, req.media, e, toErrorCode(e));
        }
    }

    /**
     * Constructs drm session for the specified uuid
     */
    public DrmSession(Context context,
                      UUID uuid,
                      ILicenseManager licenseManager,
                      DrmListener listener,
                      HashMap<String, String> optionalParams,
                      MediaDrm session,
                      byte[] sessionId) throws UnsupportedDrmException
    {
        // A MediaDrm is created for uuid when none is given, and a session is opened when no
        // session id is given. NotProvisionedException is not fatal: it sets provisioningNeeded
        // and leaves sessionId null. An unsupported scheme throws UnsupportedDrmException with 1,
        // and any other failure throws it with 2.
        this.uuid = uuid;
        provisioningNeeded = false;
        try
        {
            if (null == session)
            {
                mediaDrm = new MediaDrm(uuid);
                ownsDrm = true;
                NetworkConfig.applyDrmProperties(mediaDrm);
            }
            else
                mediaDrm = session;

            this.sessionId = sessionId;
            if (null == sessionId)
            {
                // Check if the app has set the security level.
                DrmConfig drmConfig = NetworkConfig.getNetworkSettingsOrDefault();
                // A level of -1, whether it comes from a missing config or from the config itself,
                // keeps the default openSession. A chosen level is applied only on API 28 and up.
                int level = drmConfig != null ? drmConfig.getSecurityLevel() : -1;
                if (Build.VERSION.SDK_INT >= 28 && level != -1)
                {
                    this.sessionId = mediaDrm.openSession(level);
                }
                else
                {
                    this.sessionId = mediaDrm.openSession();
                }
            }
        }
        catch (UnsupportedSchemeException e)
        {
            throw new UnsupportedDrmException(1, e);
        }
        catch (NotProvisionedException e)
        {
            provisioningNeeded = true;
        }
        catch (Exception e)
        {
            throw new UnsupportedDrmException(2, e);
        }
        // This tests the constructor parameter, not the field, so a session opened above still
        // counts as owned.
        this.ownsSession = sessionId != null ? false : true;
        provisionPending = false;
        this.licenseManager = licenseManager;
        this.optionalParams = optionalParams;
        this.context = context;
        this.listener = listener;
        this.cacheIds = new HashSet<>();

        // Both threads start here and run until release: the request thread performs the blocking
        // license exchanges, and the response thread handles their results.
        responseThread = new HandlerThread("DrmResponseHandler");
        responseThread.start();
        responseHandler = new ResponseHandler(responseThread.getLooper());

        requestThread = new HandlerThread("DrmRequestHandler");
        requestThread.start();
        requestHandler = new RequestHandler(requestThread.getLooper());

    }

    /**
     * Convenience form that creates its own MediaDrm and session, both of which release closes.
     */
    public DrmSession(Context context,
                      UUID uuid,
                      ILicenseManager licenseManager,
                      DrmListener listener,
                      HashMap<String, String> optionalParams) throws UnsupportedDrmException
    {
        this(context, uuid, licenseManager, listener, optionalParams, null, null);
    }

    /**
     * Wraps a DrmSession around a caller's MediaDrm to drive provisioning. Its release stops the
     * threads but leaves that MediaDrm open, because ownsDrm stays false.
     */
    public static class DrmSessionHandle
    {
        private final DrmSession session;

        public DrmSessionHandle(Context context, MediaDrm drm, DrmListener listener)
        {
            session = new DrmSession(context, drm, listener);
        }

        public void release()
        {
            session.release();
        }

        public void provision()
        {
            // Uses an empty KeyRequest, so nothing is re-sent after the round completes.
            session.requestProvisioning(new KeyRequest());
        }
    }

    /**
     * Session without uuid or license manager, used by DrmSessionHandle for provisioning
     */
    private DrmSession(Context context, MediaDrm session, DrmListener listener)
    {
        // sessionId stays null and ownsSession false, so release closes no session here.
        this.context = context;
        this.mediaDrm = session;
        this.licenseManager = null;
        this.uuid = null;
        this.optionalParams = null;
        this.listener = listener;
        provisioningNeeded = false;
        ownsSession = false;
        provisionPending = false;
        this.cacheIds = new HashSet<>();

        responseThread = new HandlerThread("DrmResponseHandler");
        responseThread.start();
        responseHandler = new ResponseHandler(responseThread.getLooper());

        requestThread = new HandlerThread("DrmRequestHandler");
        requestThread.start();
        requestHandler = new RequestHandler(requestThread.getLooper());
    }

    /**
     * Links MediaParser to the owning session for one segment. Found init data goes to requestKeys
     * with this media, and a parser error goes to notifyError with this media. onSessionReady
     * drops the request from pendingRequests.
     */
    private static class MediaKeyRequest implements DrmCallback
    {
        private final SegmentRecord media;
        private final DrmSession owner;
        private final MediaParser parser;

        public MediaKeyRequest(DrmSession session, SegmentRecord media)
        {
            this.owner = session;
            this.media = media;
            // The parser gets this object as its DrmCallback, so its reports come back here.
            parser = new MediaParser(this, owner.context);
        }

        @Override
        public void onSessionReady()
        {
            owner.pendingRequests.remove(this);
        }

        @Override
        public void onError(Exception e)
        {
            KeyRequest request = new KeyRequest();
            request.media = media;
            owner.notifyError(e, request);
        }

        @Override
        public void onInitData(VirtuosoDrmInitData data)
        {
            owner.requestKeys(data, media);
        }

        public boolean parseDrmHeaders()
        {
            return parser.parse(media.getUrl());
        }

    }
}
