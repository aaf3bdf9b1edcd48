package com.briridor.virtuososdk.client;

import java.util.List;

/**
 * Lets the client pick the video rendition of an HLS asset.
 */
public interface IHLSManifestRenditionSelector {

    /** A video rendition offered to the selector. */
    interface IHLSVideoRendition {
    }

    /**
     * @param asset the asset being parsed
     * @param renditions the video renditions of the manifest
     * @return one of the given renditions, or null to take none
     */
    IHLSVideoRendition selectVideoRendition(ISegmentedAsset asset, List<IHLSVideoRendition> renditions);
}
