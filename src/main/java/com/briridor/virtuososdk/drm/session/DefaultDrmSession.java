/*
 * Wraps one open MediaDrm session so the DRM session manager can query its keys, restore persisted
 * keys and close it. The constructor registers this object as the MediaDrm event listener. Each
 * event then goes to an optional listener and, once attachLooper has created a handler, to that
 * handler as a message. The state field starts at 2, restoreKeys sets it to 4 and close sets it to
 * 0; setState can overwrite it at any time.
 */
package com.briridor.virtuososdk.drm.session;

import android.annotation.TargetApi;
import android.media.MediaCrypto;
import android.media.MediaDrm;
import android.os.Looper;

import com.briridor.virtuososdk.client.drm.KeySetId;
import com.briridor.virtuososdk.client.drm.SessionId;

import java.util.Map;

/**
 * A {@link DrmSessionDelegate} that wraps a {@link android.media.MediaDrm} session.
 **/
@TargetApi(18)
@SuppressWarnings("ALL")
public class DefaultDrmSession implements DrmSessionDelegate<MediaCrypto>, MediaDrm.OnEventListener {

    /**
     * Session state.
     */
    private int state;

    /**
     * Changes only through setStatusCode and starts at 0 until then.
     */
    private int statusCode;

    /**
     * Called first for every MediaDrm event; any exception it throws is caught and dropped in
     * onEvent.
     */
    private MediaDrm.OnEventListener eventListener = null; 

    /**
     * Created by attachLooper and cleared by close, so events are posted only between those two
     * calls.
     */
    private DrmSessionManager2.DrmEventHandler handler = null; 

    private final MediaDrm mediaDrm;

    private final DrmSessionManager2 provider;
    
    private final SessionId sessionId;

    private KeySetId keySetId;
    
    private String sessionName;

    /**
     * Registration happens here, so events for this MediaDrm reach onEvent from construction on,
     * before any listener or looper is attached.
     */
    public DefaultDrmSession(String sessionName, SessionId sessionId, MediaDrm mediaDrm, MediaCrypto crypto, DrmSessionManager2 provider) {
        this.sessionName = sessionName;
        this.mediaDrm = mediaDrm;
        this.provider = provider;
        this.sessionId = sessionId;
        this.state = 2;
        this.keySetId = null; 
        this.eventListener = null;
        
        mediaDrm.setOnEventListener(this);
    }

    @Override
    public Map<String, String> getKeyStatus() {
        return this.mediaDrm.queryKeyStatus(this.sessionId.getBytes());
    }

    @Override
    public byte[] getSessionId() {
        return this.sessionId.getBytes();
    }

    @Override
    public Exception getError() {
        // Always null, so the DrmSession wrapping this delegate never reports an error.
        return null;
    }

    @Override
    public void setEventListener(MediaDrm.OnEventListener listener) {
        this.eventListener = listener;
    }

    public void attachLooper(Looper looper) { 
        // Only the first non-null looper creates a handler; later calls do nothing until close
        // clears it.
        if (looper != null && this.handler == null)
            this.handler = new DrmSessionManager2.DrmEventHandler(looper, this.provider, this); 
    }
    
    public String getSessionName() {
        return this.sessionName;
    }

    public int getStatusCode() {
        return this.statusCode;
    }

    @Override
    public int getState() {
        return this.state;
    }

    /**
     * Close the session
     **/
    public void close() {
        this.state = 0;

        if(handler != null) {
            // Dropping all pending messages keeps events queued before close from being handled
            // after it.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

        this.mediaDrm.closeSession(getSessionId());
    }

    /**
     * Restore persisted keys to the session
     **/
    public void restoreKeys(KeySetId k) {
        // A null k throws NullPointerException on the next line, after keySetId has been set to
        // null and before state changes.
        this.keySetId = k;

        this.mediaDrm.restoreKeys(this.sessionId.getBytes(), keySetId.getBytes());

        // Reached only if restoreKeys returned normally; a failure there leaves the previous
        // state.
        this.state = 4;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setState(int value) {
        this.state = value;
    }

    // from MediaDrm.OnEventListener
    public void onEvent(MediaDrm drm, byte[] sessionId, int event, int i, byte[] data) {
        if(this.eventListener != null) {
            try {
                this.eventListener.onEvent(drm, sessionId, event, i, data);
            }
            catch (Exception e) { }
        }


        // The event code becomes the message's what value, and the handler is called only after
        // the listener has returned.
        if(handler != null) {
            handler.sendEmptyMessage(event);
        }
    }
}
