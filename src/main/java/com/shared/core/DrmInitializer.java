package com.shared.core;

import android.content.Context;
import android.media.MediaDrm;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.clock.Logger;

import com.briridor.virtuososdk.client.drm.UUIDS;

/**
 * Sets up DRM for the SDK when the service or the content box starts. The device's Widevine support is
 * checked off the calling thread; the callback then runs on the main thread.
 */
public final class DrmInitializer {

    private static volatile Boolean widevineSupported;

    private DrmInitializer() {
    }

    public static void initialize(Context context, final Runnable onComplete) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (widevineSupported == null) {
                    boolean supported;
                    try {
                        supported = MediaDrm.isCryptoSchemeSupported(UUIDS.WIDEVINE_UUID);
                    } catch (Throwable t) {
                        supported = false;
                    }
                    widevineSupported = supported;
                    if (Logger.isLoggable(Log.INFO)) {
                        Logger.info("Widevine DRM " + (supported ? "supported" : "not supported") + " on this device");
                    }
                }
                if (onComplete != null) {
                    main.post(onComplete);
                }
            }
        }, "DrmInitializer").start();
    }
}
