/*
 * Adapts LicenseManagerFactory to LicenseManager.getLicenseManager, returning whatever that static
 * call gives for the context and asset.
 */
package com.briridor.virtuososdk.internal.impl;

import android.content.Context;

import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.drm.ILicenseManager;
import com.briridor.virtuososdk.client.drm.LicenseManager;

import app.download.model.LicenseManagerFactory;

public class LicenseManagerProvider implements LicenseManagerFactory {
    @Override
    public ILicenseManager createLicenseManager(Context context, IAsset asset) {
        return LicenseManager.getLicenseManager(context, asset);
    }
}
