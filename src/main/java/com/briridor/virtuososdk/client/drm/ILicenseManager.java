/*
 * Declares what a license manager provides: a version number, binding to an asset, executing DRM
 * provisioning and key requests for a scheme UUID to get response bytes, and saving, fetching and
 * removing key data by cache id.
 */
package com.briridor.virtuososdk.client.drm;

import android.content.Context;
import android.media.MediaDrm;

import com.briridor.virtuososdk.client.IAsset;

import java.io.IOException;
import java.util.UUID;

/**
 * Encapsulates interface objects for license management.
 */
public interface ILicenseManager
{
	int getVersion();

	ILicenseManager setAsset(IAsset asset);

	byte[] executeProvisionRequest(UUID uuid, MediaDrm.ProvisionRequest request) throws IOException;

    byte[] fetchKey(Context context, String cacheId);
    
    void removeKey(Context context, String cacheId);

    byte[] executeKeyRequest(UUID uuid, MediaDrm.KeyRequest request) throws IOException;

    boolean saveKey(Context context, String cacheId, byte[] data);

    void removeAllKeys(Context context);
}
