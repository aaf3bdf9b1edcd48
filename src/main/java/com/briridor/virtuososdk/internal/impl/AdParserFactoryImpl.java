/*
 * Finds an ad URL for an asset by asking the application's client-side ads parser provider, which
 * is reached through the background processing manager and cached in a field once found. While
 * that field is still null, every public call repeats the lookup. findResolution tries the
 * resolvers in list order and keeps the first one that returns a non-null URL. Because resolveAds
 * loads that URL and getAdUrlResolver returns its resolver, both agree on the same pick.
 * notifyAdEvent forwards the event to each observer's onError.
 */
package com.briridor.virtuososdk.internal.impl;

import android.content.Context;

import app.clock.Logger;
import app.download.model.DownloadableAsset;

import com.briridor.virtuososdk.ads.vast.VastAdLoader;
import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IBackgroundProcessingManager;
import com.briridor.virtuososdk.client.ads.IClientSideAdsParserProvider;
import com.briridor.virtuososdk.client.ads.IVirtuosoAdParserObserver;
import com.briridor.virtuososdk.client.ads.IVirtuosoAdUrlResolver;
import com.briridor.virtuososdk.internal.interfaces.AdResolverProvider;
import com.briridor.virtuososdk.utility.CommonUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;

public class AdParserFactoryImpl implements AdResolverProvider {
    private Context context;
    /**
     * Stays null until loadParserProvider gets a non-null provider, so an app that supplies none
     * pays for a fresh lookup on each call.
     */
    private IClientSideAdsParserProvider parserProvider = null;

    /**
     * Holds the winning resolver and its URL together; both stay null when no resolver yields a
     * URL.
     */
    private static class ResolutionResult {
        public IVirtuosoAdUrlResolver resolver;
        public URL url;

        private ResolutionResult() {
            this.resolver = null;
            this.url = null;
        }
    }

    public AdParserFactoryImpl(Context context) {
        this.context = context;
    }

    private ResolutionResult findResolution(IAsset asset) {
        ResolutionResult result = new ResolutionResult();
        if (this.parserProvider == null) {
            loadParserProvider();
        }
        if (this.parserProvider != null) {
            try {
                Iterator<IVirtuosoAdUrlResolver> it = this.parserProvider.getAdUrlResolvers().iterator();
                while (it.hasNext()) {
                    IVirtuosoAdUrlResolver resolver = it.next();
                    URL url = null;
                    // A MalformedURLException from one resolver counts as a null URL, so the next
                    // resolver is tried. Any other exception, including one from getAdUrlResolvers
                    // itself, lands in the outer catch, ends the whole search and leaves the
                    // result empty.
                    try {
                        url = resolver.getAdUrl(asset);
                    } catch (MalformedURLException e) {
                        Logger.exception("Malfomed URL exception from resolver " + resolver + " for asset: " + asset.getFilePath());
                        url = null;
                    }
                    if (url != null) {
                        result.resolver = resolver;
                        result.url = url;
                        break;
                    }
                }
            } catch (Exception e2) {
                Logger.exception("IClientSideAdsParserProvider#getAdUrlResolvers() in the application returned an invalid list");
            }
        }
        return result;
    }

    private URL resolveAdUrl(DownloadableAsset asset) {
        URL url = findResolution(asset).url;
        if (url == null) {
            return null;
        }
        return url;
    }

    private void loadParserProvider() {
        // With no manager, or a manager that returns null, parserProvider stays null and callers
        // skip both resolvers and observers.
        IBackgroundProcessingManager bgProcess = CommonUtil.getBackgroundProcessingManager(this.context);
        if (bgProcess != null) {
            this.parserProvider = bgProcess.getClientSideAdsParserProvider();
        }
    }

    @Override
    public void notifyAdEvent(IAsset asset, int adType, String adId) {
        if (this.parserProvider == null) {
            loadParserProvider();
        }
        if (this.parserProvider != null) {
            try {
                for (IVirtuosoAdParserObserver observer : this.parserProvider.getAdParserObservers()) {
                    // Each observer is wrapped on its own, so one that throws does not stop the
                    // rest from being told.
                    try {
                        observer.onError(asset, adType, adId);
                    } catch (Exception e) {
                        Logger.error("Caught exception from AdParserObserver error", e);
                    }
                }
            } catch (Exception e2) {
                Logger.exception("IClientSideAdsParserProvider#getAdParserObservers() in the application returned an invalid observer list");
            }
        }
    }

    @Override
    public void resolveAds(DownloadableAsset asset, VastAdLoader.AdLoadListener listener) {
        VastAdLoader loader = new VastAdLoader(true);
        URL url = resolveAdUrl(asset);
        // With no resolved URL, the listener gets code 4 synchronously on the calling thread;
        // otherwise loadAsync delivers the outcome later.
        if (url == null) {
            listener.onError(4, "Invalid ad URL", asset);
        } else {
            loader.loadAsync(url, asset, listener);
        }
    }

    @Override
    public IVirtuosoAdUrlResolver getAdUrlResolver(IAsset asset) {
        // The resolver is returned only when it produced a URL, matching the choice resolveAds
        // would make for the same asset.
        ResolutionResult result = findResolution(asset);
        if (result.url != null) {
            return result.resolver;
        }
        return null;
    }
}
