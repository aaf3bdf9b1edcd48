/*
 * Callback with a single no-argument method, startupComplete, that returns nothing.
 */
package app.download.model;

public interface StartupListener {
    void startupComplete();
}
