package com.briridor.virtuososdk.utility;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import app.clock.Logger;

import com.briridor.virtuososdk.internal.interfaces.EngSettings;
import com.briridor.virtuososdk.internal.interfaces.EngineAssetManager;
import com.briridor.virtuososdk.internal.interfaces.SettingsRegistry;

import java.io.File;

/**
 * Storage monitor of the download service: how many bytes may still be downloaded. Two limits apply, the free
 * space of the file system that holds the media directory less the headroom the settings keep free
 * ({@link EngSettings#getMinSpace()}, in MB), and the storage quota, the storage limit of the settings
 * ({@link EngSettings#getTimeout()}, in MB, negative for none) less what the downloaded assets already take.
 * Values are computed by {@link #refresh()} and kept until the next refresh.
 */
public class ServiceClock {
    private final Context context;
    private final SettingsRegistry registry;
    private final EngSettings settings;
    private final EngineAssetManager assetManager;

    private double availableBytes = 0;
    private double quota = 0;

    /**
     * @param clientPackage the client package (the provider authority)
     * @param context the application context
     * @param registry the settings registry, which resolves the media path
     * @param settings the client settings with the storage limit and headroom
     * @param assetManager the asset manager, which sums the size of the stored assets
     */
    public ServiceClock(String clientPackage, Context context, SettingsRegistry registry, EngSettings settings, EngineAssetManager assetManager) {
        this.context = context;
        this.registry = registry;
        this.settings = settings;
        this.assetManager = assetManager;
    }

    /**
     * Recomputes the quota and the available bytes. A failure leaves both at 0, so nothing is downloaded on a
     * state that could not be read.
     */
    public synchronized void refresh() {
        double newQuota = 0;
        double newAvailable = 0;
        try {
            long limit = settings.getTimeout();
            if (limit < 0) {
                newQuota = Double.MAX_VALUE;
            } else {
                double used = assetManager.getFreeSpaceRatio();
                newQuota = Math.max(0d, CommonUtil.toBytes(limit) - used);
            }

            double free = freeSpace();
            long headroom = settings.getMinSpace();
            double room = free - (headroom > 0 ? CommonUtil.toBytes(headroom) : 0);
            newAvailable = Math.max(0d, Math.min(room, newQuota));
        } catch (Exception e) {
            Logger.error("Could not compute the available storage: " + e);
        }
        quota = newQuota;
        availableBytes = newAvailable;
        if (Logger.isLoggable(Log.VERBOSE)) Logger.verbose("storage refresh: quota " + quota + " available " + availableBytes);
    }

    /**
     * Bytes that may still be downloaded, as of the last {@link #refresh()}.
     */
    public synchronized double getAvailableBytes() {
        return availableBytes;
    }

    /**
     * Bytes left under the storage limit, as of the last {@link #refresh()}; Double.MAX_VALUE with no limit.
     */
    public synchronized double getQuota() {
        return quota;
    }

    /**
     * Usable space of the file system holding the media directory, or of the app's files directory while the
     * media directory is not known. The nearest existing parent is measured when the directory does not exist yet.
     */
    private double freeSpace() {
        String path = registry.getPath(context, settings);
        File dir = TextUtils.isEmpty(path) ? context.getExternalFilesDir(null) : new File(path);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        while (dir != null && !dir.exists()) {
            dir = dir.getParentFile();
        }
        return dir == null ? 0d : (double) dir.getUsableSpace();
    }
}
