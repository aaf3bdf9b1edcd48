package com.briridor.virtuososdk.manifestparsing;

import com.briridor.virtuososdk.client.IDASHManifestRenditionSelector;
import com.briridor.virtuososdk.client.ISegmentedAsset;

import java.util.List;

/**
 * Pass through DASH rendition selector wrapper, the twin of {@link AssetAwareRenditionSelector}
 */
public class AssetAwareDashRenditionSelector implements IDASHManifestRenditionSelector
{
    /**
     * Wraps a client selector and forwards each selection call to it unchanged apart from the
     * asset.
     */
    private IDASHManifestRenditionSelector delegate;
    private ISegmentedAsset asset;

    public AssetAwareDashRenditionSelector(IDASHManifestRenditionSelector delegate)
    {
        this.delegate = delegate;
    }

    @Override
    public IDASHVideoRendition selectVideoRendition(ISegmentedAsset ass, List<IDASHVideoRendition> ren)
    {
        // The asset passed on is the one from setAsset, not the argument, which the manifest
        // leaves null.
        return delegate.selectVideoRendition(asset, ren);
    }

    void setAsset(ISegmentedAsset ass)
    {
        asset = ass;
    }
}
