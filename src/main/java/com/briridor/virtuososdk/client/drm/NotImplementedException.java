package com.briridor.virtuososdk.client.drm;

/**
 * Thrown by a license manager method that a subclass has to provide.
 */
public class NotImplementedException extends RuntimeException {
    public NotImplementedException(String message) {
        super(message);
    }
}
