/*
 * Exposes settings through the DrmConfig interface. Buffer size and headers come from the wrapped
 * ISettings, while isEnabled reads androidOLicenseAllowed from the global SDK settings instead.
 */
package com.briridor.virtuososdk.internal.impl;

import com.briridor.virtuososdk.client.ISettings;
import com.briridor.virtuososdk.utility.CommonUtil;

import app.clock.DrmConfig;

import java.util.Map;

public class SettingsConfig implements DrmConfig {
    private final ISettings settings;

    public SettingsConfig(ISettings settings) {
        this.settings = settings;
    }

    @Override
    public int getBufferSize() {
        return this.settings.getBufferSize();
    }

    @Override
    public Map<String, String> getHeaders() {
        return this.settings.getHeaders();
    }

    @Override
    public boolean isEnabled() {
        return CommonUtil.getSdkSettings().androidOLicenseAllowed;
    }
}
