package com.briridor.virtuososdk.internal.interfaces;

import app.download.model.DownloadableAsset;

import com.briridor.virtuososdk.ads.vast.VastAdLoader;
import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.ads.IVirtuosoAdUrlResolver;

/**
 * Provides a way for the engine or important platform components to interact
 * with client ad resolution requirements
 */
public interface AdResolverProvider {

    /**
     * Produces an appropriate ad url resolver for this asset
     * @param asset the asset requesting an ad url resolver
     * @return resolver if appropriate
     */
    IVirtuosoAdUrlResolver getAdUrlResolver(IAsset asset);


    /**
     * Notifies the client of changes in ad status for this asset
     * @param downloadableAsset
     * @param eventCode
     * @param eventData
     */
    void notifyAdEvent(IAsset downloadableAsset, int eventCode, String eventData);

    /**
     * Adds ads to the download if appropriate.
     * @param asset asset to import ads to
     * @param adsLoader respoinsible for acting on the ad url
     */
    void resolveAds(DownloadableAsset asset, VastAdLoader.AdLoadListener adsLoader);
}
