package com.briridor.virtuososdk.client.ads;

/**
 * The client-side video ads of an asset.
 */
public interface IVideoAdPackage {
    /** The ads as an XML document. */
    String toXml();
}
