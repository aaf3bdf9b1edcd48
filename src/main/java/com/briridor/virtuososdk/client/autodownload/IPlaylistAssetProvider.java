package com.briridor.virtuososdk.client.autodownload;

import com.briridor.virtuososdk.client.AssetNoLongerAvailableException;
import com.briridor.virtuososdk.client.ISegmentedAsset;

/**
 * The client's source of the next assets of a playlist.
 */
public interface IPlaylistAssetProvider {
    /** What to do about the asset with this id. */
    VirtuosoPlaylistAssetItem getPlaylistAssetItem(String assetId) throws AssetNoLongerAvailableException;

    /** Called once the asset was created for the playlist. */
    void didProcessAssetForPlaylist(ISegmentedAsset asset, String playlistId);
}
