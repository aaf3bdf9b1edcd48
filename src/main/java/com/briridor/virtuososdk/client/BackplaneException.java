package com.briridor.virtuososdk.client;

/**
 * Thrown when the backplane can't be started or reached with the settings given.
 */
public class BackplaneException extends Exception {
    public BackplaneException(String message) {
        super(message);
    }
}
