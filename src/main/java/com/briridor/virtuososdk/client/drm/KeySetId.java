package com.briridor.virtuososdk.client.drm;

/**
 * The id of a set of offline keys, as MediaDrm returns it.
 */
public final class KeySetId {
    private final byte[] bytes;

    private KeySetId(byte[] bytes) {
        this.bytes = bytes;
    }

    public static KeySetId fromBytes(byte[] bytes) {
        return new KeySetId(bytes);
    }

    public byte[] getBytes() {
        return bytes;
    }
}
