package com.briridor.virtuososdk.client.ads;

import com.briridor.virtuososdk.client.IAsset;

/**
 * Told about ad failures of an asset.
 */
public interface IVirtuosoAdParserObserver {
    void onError(IAsset asset, int adType, String adId);
}
