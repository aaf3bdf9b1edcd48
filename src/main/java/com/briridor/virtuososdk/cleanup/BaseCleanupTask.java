package com.briridor.virtuososdk.cleanup;

import android.content.Context;

/**
 * This class is a base class for cleanup tasks that provides working configuration
 * variables.
 */
public abstract class BaseCleanupTask implements CleanupTask {
    /**
     * variable for the application context
     */
    protected Context context;
    /**
     * String to hold the client id
     */
    protected String name;
    /**
     * Configure the particular task with SDK variables
     * @param c the application context to use
     * @param clientId the client id
     * @return a populated CleanupTask object
     */
    public CleanupTask configure (Context c, String clientId) {
        // The application context is stored so the task does not hold on to the caller's context.
        // configure must run before execute.
        this.context = c.getApplicationContext();
        // AssetCleanupTask uses this client id as the content authority for every URI it builds.
        this.name = clientId;
        return this;
    }
}
