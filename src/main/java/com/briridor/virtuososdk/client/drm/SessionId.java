/*
 * Holds a MediaDrm session id's bytes; instances come only from fromBytes, and getBytes returns
 * that same array, not a copy.
 */
package com.briridor.virtuososdk.client.drm;

/**
 * The id of an open MediaDrm session.
 */
public final class SessionId {
    private final byte[] bytes;

    private SessionId(byte[] bytes) {
        this.bytes = bytes;
    }

    public static SessionId fromBytes(byte[] bytes) {
        return new SessionId(bytes);
    }

    public byte[] getBytes() {
        return bytes;
    }
}
