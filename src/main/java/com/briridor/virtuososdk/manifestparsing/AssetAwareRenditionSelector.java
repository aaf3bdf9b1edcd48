/*
 * Wraps another HLS rendition selector and forwards each video rendition choice to it with the
 * same list. The delegate gets the asset last stored through setAsset, not the asset argument, so
 * setAsset must run first or the delegate receives null.
 */
package com.briridor.virtuososdk.manifestparsing;

import com.briridor.virtuososdk.client.IHLSManifestRenditionSelector;
import com.briridor.virtuososdk.client.ISegmentedAsset;

import java.util.List;

/**
 * Pass through Rendition selector wrapper
 */
public class AssetAwareRenditionSelector implements IHLSManifestRenditionSelector
{
    private IHLSManifestRenditionSelector delegate;
    private ISegmentedAsset asset;

    public AssetAwareRenditionSelector(IHLSManifestRenditionSelector delegate)
    {
        this.delegate = delegate;
    }

    @Override
    public IHLSVideoRendition selectVideoRendition(ISegmentedAsset ass, List<IHLSVideoRendition> ren)
    {
        return delegate.selectVideoRendition(asset, ren);
    }

    void setAsset(ISegmentedAsset ass)
    {
        asset = ass;
    }
}
