package com.briridor.virtuososdk.di;

import app.download.model.PushSessionState;

import com.briridor.virtuososdk.utility.CommonUtil;

/**
 * Main System-Wide State Holder
 *
 * This injected holder class is used to store needed system wide singletons
 */

public class SdkHolder {
    PushSessionState core;

    /**
     * Injects itself on construction and receives the same scoped core instance as every other
     * target of that component.
     */
    public SdkHolder() {
        CommonUtil.getDiComponent().injectHolder(this);
    }

    public PushSessionState getCore() { return core; }
}
