package com.briridor.virtuososdk.client;

import com.briridor.virtuososdk.client.ads.IClientSideAdsParserProvider;
import com.briridor.virtuososdk.client.autodownload.IPlaylistAssetProvider;

/**
 * The app's hooks into the SDK's background work (manifest parsing, rendition choice, playlist downloads and
 * client-side ads). The app names its class in the manifest meta-data
 * {@code com.briridor.virtuososdk.background.manager.impl}; the SDK creates it with its no-argument constructor.
 * Any getter may return null, which means the SDK's own behaviour.
 */
public interface IBackgroundProcessingManager {

    /** Told about assets that manifest parsing creates, before they are queued. */
    IManifestParserObserver getManifestParserObserver();

    /** Chooses the HLS renditions to download. */
    IHLSManifestRenditionSelector getHlsRenditionSelector();

    /** Chooses the DASH renditions to download. */
    IDASHManifestRenditionSelector getDashRenditionSelector();

    /** Supplies the assets of auto-download playlists. */
    IPlaylistAssetProvider getPlaylistAssetProvider();

    /** Supplies the parsers and URL resolvers for client-side ads. */
    IClientSideAdsParserProvider getClientSideAdsParserProvider();
}
