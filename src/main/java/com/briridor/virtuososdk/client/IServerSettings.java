package com.briridor.virtuososdk.client;

import java.net.URL;

/**
 * Settings of the server.
 */
public interface IServerSettings {
    /**
     * Obtains the URL of the server
     *
     * @return The URL
     */
    URL getServerUrl();

    /**
     * Obtains the server's host string
     *
     * @return The host
     */
    String getHost();

    /**
     * Get the secure requirement
     *
     * @return <code>true</code> if this is secure
     */
    boolean isSecure();

    /**
     * Get the User-Agent.
     *
     * @return User-Agent String.
     */
    String getUserAgent();

    /**
     * Get the amount of cache
     *
     * @return cache size
     */
    long getCacheSize();

    /**
     * Get the maximum size
     *
     * @return size
     */
    long getMaxSize();

    /**
     * Get the retry delay
     *
     * @return delay
     */
    long getRetryDelay();

    /**
     * Get the maximum number of retries
     *
     * @return the maximum number of retries
     */
    long getMaxRetries();

    /**
     * Read the currently set read timeout
     *
     * @return The timeout
     */
    long getReadTimeout();

    /**
     * Read the currently set connect timeout
     *
     * @return The timeout
     */
    long getConnectTimeout();

    /**
     * Lets the user know if the server is in debug mode
     *
     * @return <code>true</code> if the server is running in debug mode
     */
    boolean isDebug();
}
