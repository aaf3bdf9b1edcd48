package com.briridor.virtuososdk.diagnostics;

/**
 * Interface class for objects that act as status sources.
 * Sources are required to expose int statuses along with {@link #isActive} and {@link #release}
 * methods.
 */
public interface StatusSource {

    /**
     * Retrieves the current status of the source.
     * @return The current status.
     */
    public int getStatus();

    /**
     * Whether or not the source is active.
     * @return True if the source is active.
     */
    public boolean isActive();

    /**
     * Release of resources held by the source.
     */
    public void release();

    /**
     * Adds a listener to the source
     * @param listener The listener
     */
    void addListener(ConnectivityChecker.StatusListener listener);

    /**
     * Removes a listener from the source
     * @param listener The listener
     */
    void removeListener(ConnectivityChecker.StatusListener listener);
}
