/*
 * Populates one HLS asset from a single sub-manifest stream and, for the first bitrate stream that
 * succeeds, requests the asset's download. The shared HlsParseState lets successive streams of the
 * same parse see that the request was already sent.
 */
package com.briridor.virtuososdk.manifestparsing;

import com.briridor.virtuososdk.client.builders.HLSAssetBuilder;
import com.briridor.virtuososdk.exceptions.AssetCreationFailedException;
import com.briridor.virtuososdk.internal.impl.manifeststream.ManifestStream;
import com.briridor.virtuososdk.internal.impl.manifeststream.ManifestType;
import com.briridor.virtuososdk.internal.impl.manifeststream.VideoStream;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;

// Populates an HLS asset from one sub-manifest stream
class SubManifestParser extends ManifestPopulateTask {
    private ManifestStream manifestStream;
    HlsParseState state;
    private HLSAssetBuilder.HLSAssetParams assetParams2;

    public SubManifestParser(IEngVSegmentedFile asset, ManifestStream manifestStream, HlsParseState state) {
        // The stream's appending-UUID flag is passed to the base task both negated and as is, so
        // exactly one of those two arguments is true.
        super(asset, state.params, state.params.title, state.params.getDrmMode(), 0, !manifestStream.isAppendingUuid(), manifestStream.isAppendingUuid());
        this.manifestStream = manifestStream;
        this.state = state;
        assetParams2 = state.params;
    }

    @Override
    protected void doPopulate() throws AssetCreationFailedException {
        // Live content downloads segments starting from rangeStart with the shared state;
        // otherwise segments are only loaded from the stream.
        if(isLive) {
            asset.downloadSegments(manifestStream, rangeStart, segmentListener, state);
        } else {
            asset.loadSegments(manifestStream, segmentListener);
        }
        // Request the download once, for the first bitrate stream
        if(!state.complete
                && manifestStream.getManifestType() == ManifestType.ManifestTypeBitrate)
        {
            boolean haveBandwidth = false;
            // Only a VideoStream can report average bandwidth; other stream types pass false.
            if (manifestStream instanceof VideoStream) {
                haveBandwidth = ((VideoStream) manifestStream).hasAverageBandwidth();
            }
            state.complete = sendDownloadRequested(asset,assetParams2,haveBandwidth);
        }
    }
}
