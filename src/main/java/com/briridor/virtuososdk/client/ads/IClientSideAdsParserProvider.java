package com.briridor.virtuososdk.client.ads;

import java.util.List;

/**
 * The client's resolvers and observers for client-side ads.
 */
public interface IClientSideAdsParserProvider {
    /** The resolvers, asked in this order. */
    List<IVirtuosoAdUrlResolver> getAdUrlResolvers();

    List<IVirtuosoAdParserObserver> getAdParserObservers();
}
