package com.briridor.virtuososdk.exceptions;

/**
 * Thrown when an asset can't be created or filled from its manifest.
 */
public class AssetCreationFailedException extends Exception {
    public AssetCreationFailedException(String message) {
        super(message);
    }

    /**
     * @param key the key (uuid) of the asset
     */
    public AssetCreationFailedException(String key, String message) {
        super(message + " [asset " + key + "]");
    }
}
