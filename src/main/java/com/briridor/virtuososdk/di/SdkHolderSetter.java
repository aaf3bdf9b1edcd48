package com.briridor.virtuososdk.di;

import app.download.model.PushSessionState;

/**
 * Setter injector for the fields of {@link SdkHolder}.
 **/
public final class SdkHolderSetter {
    /**
     * Writes the package-private field directly, so this class must stay in SdkHolder's package.
     */
    public static void setCore(SdkHolder instance, PushSessionState core) {
        instance.core = core;
    }
}
