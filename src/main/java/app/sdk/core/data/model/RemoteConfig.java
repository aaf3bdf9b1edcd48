package app.sdk.core.data.model;

/**
 * Configuration the server may push to override the engineering settings.
 */
public interface RemoteConfig {
    /** Whether this configuration is in force. */
    boolean isActive();

    /** The overriding value; -1 when there is none. */
    int getOverride();
}
