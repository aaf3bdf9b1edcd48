package com.briridor.virtuososdk.client;

import android.content.Context;

/**
 * Client hooks called while a manifest is parsed into an asset.
 */
public interface IManifestParserObserver {
    /**
     * @return the key to store with the segment, or null
     */
    String onSegmentParsed(ISegmentedAsset asset, ISegment segment);

    /** Called before the asset is added to the download queue. */
    void willAddToQueue(ISegmentedAsset asset, IAssetManager assetManager, Context context);
}
