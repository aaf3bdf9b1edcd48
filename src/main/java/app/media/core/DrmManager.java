package app.media.core;

import android.content.Context;

import app.download.model.StartupListener;

import com.shared.core.DrmInitializer;

/**
 * The content box's entry to DRM setup: the listener is told once setup is complete.
 */
public final class DrmManager {

    private DrmManager() {
    }

    public static void initialize(Context context, final StartupListener listener) {
        DrmInitializer.initialize(context, listener::startupComplete);
    }
}
