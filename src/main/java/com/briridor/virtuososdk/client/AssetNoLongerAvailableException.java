package com.briridor.virtuososdk.client;

/**
 * Thrown by the client when an asset asked for is no longer available.
 */
public class AssetNoLongerAvailableException extends Exception {
    public AssetNoLongerAvailableException(String message) {
        super(message);
    }
}
