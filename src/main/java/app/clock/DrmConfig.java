package app.clock;

import java.util.Map;

/**
 * DRM and licence-request settings that the SDK installs with {@link NetworkConfig#updateNetworkSettings}. A
 * setting that an implementation does not give keeps its default here.
 */
public interface DrmConfig {

    /** Licence request headers, also set as MediaDrm properties. */
    Map<String, String> getHeaders();

    boolean isEnabled();

    /** Licence request timeout; -1 when not set. */
    default int getTimeout() {
        return -1;
    }

    /** -1 when not set. */
    default int getBufferSize() {
        return -1;
    }

    /** MediaDrm security level to open sessions at; -1 opens them at the device default. */
    default int getSecurityLevel() {
        return -1;
    }

    /** Whether a zero PlaybackDurationRemaining from Android 8 licences is fixed up. */
    default boolean isZeroDurationFixEnabled() {
        return false;
    }
}
