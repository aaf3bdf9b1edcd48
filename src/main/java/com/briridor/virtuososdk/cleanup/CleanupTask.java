package com.briridor.virtuososdk.cleanup;

/**
 * <p>Cleanup tasks remove data from the SDK that is created as part of normal processing.
 * </p>
 */
public interface CleanupTask {

    /**
     * Executes the cleanup task
     */
    void execute();
}
