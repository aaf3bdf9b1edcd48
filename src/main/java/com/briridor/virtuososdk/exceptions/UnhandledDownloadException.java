package com.briridor.virtuososdk.exceptions;

/**
 * Thrown when the download engine reaches a state it can't handle.
 */
public class UnhandledDownloadException extends RuntimeException {
    public UnhandledDownloadException(String message) {
        super(message);
    }
}
