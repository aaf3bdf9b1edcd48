/*
 * Declares one factory call that builds an asset from a platform segmented file and builder
 * parameters, reporting the outcome as a PermissionResult.
 */
package com.briridor.virtuososdk.manifestparsing;

import com.briridor.virtuososdk.client.builders.AssetParams;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;

public interface AssetFactory
{
    PermissionResult createAsset(IEngVSegmentedFile platformObj, AssetParams assetParams);
}
