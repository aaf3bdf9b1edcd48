/*
 * Supplies a license manager for one asset, using the given Android context to build it.
 */
package app.download.model;

import android.content.Context;

import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.drm.ILicenseManager;

public interface LicenseManagerFactory {
    ILicenseManager createLicenseManager(Context context, IAsset asset);
}
