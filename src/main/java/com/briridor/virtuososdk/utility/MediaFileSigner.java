package com.briridor.virtuososdk.utility;

import android.content.Context;
import android.text.TextUtils;

import app.clock.Logger;

import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.internal.interfaces.EngSettings;
import com.briridor.virtuososdk.internal.interfaces.SettingsRegistry;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Places media files under the SDK's media directory and signs them with that place, so that a file whose media
 * directory has changed (another storage root) can be told from one that is still where it was stored.
 */
public final class MediaFileSigner {

    private MediaFileSigner() {
    }

    /**
     * The local directory of a file: the media directory of the settings, then the file's key (its uuid).
     * Empty when the media directory cannot be had.
     */
    public static String buildLocalPath(IIdentifier file, EngSettings settings, SettingsRegistry registry, Context context) {
        String root = registry.getPath(context, settings);
        if (TextUtils.isEmpty(root)) {
            Logger.error("No media directory: cannot build the local path of " + file.getKey());
            return "";
        }
        return (root.endsWith("/") ? root : root + "/") + file.getKey();
    }

    /**
     * The signature of a file: the SHA-256 (hex) of its local path as {@link #buildLocalPath} gives it now.
     */
    public static String sign(IIdentifier file, EngSettings settings, SettingsRegistry registry, Context context) {
        String path = buildLocalPath(file, settings, registry, context);
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(path.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is not available", e);
        }
    }
}
