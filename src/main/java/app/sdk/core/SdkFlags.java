package app.sdk.core;

/**
 * Process-wide start-up flags of the SDK.
 */
public final class SdkFlags {
    /** True until the SDK has been initialised in this process (CommonUtil.initializeSdk clears it). */
    public static volatile boolean initRequired = true;

    private SdkFlags() {
    }
}
