package com.briridor.virtuososdk.utility;

/**
 * Holds one flag that is fixed off and cannot be enabled.
 */
public final class FeatureFlags {

    /**
     * Always returns false.
     * @return false
     */
    public static boolean isEnabled() { return false; }
}
