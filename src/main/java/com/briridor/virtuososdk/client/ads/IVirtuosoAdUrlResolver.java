package com.briridor.virtuososdk.client.ads;

import com.briridor.virtuososdk.client.IAsset;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Gives the URL of the ads for an asset.
 */
public interface IVirtuosoAdUrlResolver {
    /** @return the ad URL for the asset, or null when this resolver has none */
    URL getAdUrl(IAsset asset) throws MalformedURLException;

    /** Name of the resolver, reported with the asset. */
    String getName();
}
