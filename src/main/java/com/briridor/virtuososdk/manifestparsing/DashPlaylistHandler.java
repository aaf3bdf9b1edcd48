/*
 * Declares what a DASH playlist handler offers: tag queries, parsing a manifest into a segmented
 * file while recording progress in a shared parse state against a base URL, and preparing an asset
 * from MPD builder parameters.
 */
package com.briridor.virtuososdk.manifestparsing;

import com.briridor.virtuososdk.client.builders.MPDAssetBuilder;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;

import java.net.URL;
import java.util.Set;

public interface DashPlaylistHandler
{
    boolean hasTag(String tag);
    boolean hasAnyTag(String vBandwidth, Set<String> vRes);
    boolean hasTagValue(String tagName, boolean emptyForTrue);


    void parseManifest(IEngVSegmentedFile representationList, HlsParseState state,
                       URL baseUrl);
    void prepareAsset(MPDAssetBuilder.MPDAssetParams instance, IEngVSegmentedFile mFile);
}
