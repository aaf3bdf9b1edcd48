package com.briridor.virtuososdk.client;

/**
 * Lets the client rewrite a segment's URL before it is downloaded.
 */
public interface IPrepareURLObserver {
    /** @return the URL to download an encrypted segment from; null or empty keeps the given one */
    String prepareEncrypted(String url, ISegment segment, ISegmentedAsset asset);

    /** @return the URL to download a clear segment from; null or empty keeps the given one */
    String prepareClear(String url, ISegment segment, ISegmentedAsset asset);
}
