package com.briridor.virtuososdk.internal.interfaces;

import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.ads.IServerDAIPackage;
import com.briridor.virtuososdk.client.ads.IVideoAdPackage;

/**
 * The ads of an asset: its client-side (VAST) and server-side (DAI) ad packages, and the impressions
 * the player reports for them. {@code AssetAdProvider} is the implementation.
 */
public interface BaseEvent {

    /** Records an impression of ad {@code adId} of asset {@code assetId}, to be reported. */
    void addAdRequest(int assetId, int adId);

    /** The VAST ad package of the asset, or null when it has none (or ads are off). */
    IVideoAdPackage getVastAdPackage(IAsset asset);

    /** The server-side ad package of the asset, or null when it has none (or ads are off). */
    IServerDAIPackage getServerDaiPackage(IAsset asset);
}
