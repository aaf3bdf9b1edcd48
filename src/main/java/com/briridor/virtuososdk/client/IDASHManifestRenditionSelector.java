package com.briridor.virtuososdk.client;

import java.util.List;

/**
 * Lets the client pick the video rendition of a DASH asset.
 */
public interface IDASHManifestRenditionSelector {

    /** A video rendition offered to the selector. */
    interface IDASHVideoRendition {
        int getBandwidth();
    }

    /**
     * @param asset the asset being parsed
     * @param renditions the video renditions of an adaptation set
     * @return one of the given renditions, or null to take none
     */
    IDASHVideoRendition selectVideoRendition(ISegmentedAsset asset, List<IDASHVideoRendition> renditions);
}
