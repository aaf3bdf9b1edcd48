package com.briridor.virtuososdk.internal.interfaces.download;

/**
 * Notified when cleanup has completed.
 */
public interface CleanupListener
{
    /**
     * Takes no arguments, so completion is the only information passed back.
     */
    void cleanupComplete();
}
