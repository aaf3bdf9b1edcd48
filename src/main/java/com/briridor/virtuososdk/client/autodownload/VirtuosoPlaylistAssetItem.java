package com.briridor.virtuososdk.client.autodownload;

import com.briridor.virtuososdk.client.builders.AssetParams;

/**
 * The client's answer for the next asset of a playlist.
 */
public class VirtuosoPlaylistAssetItem {

    public enum PlaylistAssetAction {
        DOWNLOAD,
        CANCEL_DOWNLOADING,
        TRY_AGAIN_LATER,
        NOT_FOUND
    }

    public final PlaylistAssetAction action;

    /** The parameters to create the asset with, for DOWNLOAD. */
    public final AssetParams assetParams;

    public VirtuosoPlaylistAssetItem(PlaylistAssetAction action, AssetParams assetParams) {
        this.action = action;
        this.assetParams = assetParams;
    }
}
