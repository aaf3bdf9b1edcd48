package com.briridor.virtuososdk.client;

/**
 * Thrown by {@link IService} calls when the download service can't be reached or fails the call.
 */
public class ServiceException extends Exception {
    public ServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
