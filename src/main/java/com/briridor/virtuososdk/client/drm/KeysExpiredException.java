package com.briridor.virtuososdk.client.drm;

/**
 * Reported when the keys of a session expired and could not be renewed.
 */
public class KeysExpiredException extends Exception {
    public KeysExpiredException() {
        super("Keys expired");
    }
}
