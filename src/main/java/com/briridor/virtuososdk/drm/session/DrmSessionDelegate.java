/*
 * The operations DrmSession needs from an underlying session: key status, session id bytes, error,
 * event listener, looper and state. DefaultDrmSession provides them over MediaDrm.
 */
package com.briridor.virtuososdk.drm.session;

import android.media.MediaCrypto;
import android.media.MediaDrm;
import android.os.Looper;

import java.util.Map;

/**
 * A session used by the DRM session manager.
 */
@SuppressWarnings("ALL")
public interface DrmSessionDelegate<T extends MediaCrypto> {

    Map<String, String> getKeyStatus();

    byte[] getSessionId();

    Exception getError();

    void setEventListener(MediaDrm.OnEventListener listener);

    void attachLooper(Looper looper);

    int getState();
}
