/*
 * Adapts an EngineAssetManager to the ClientSettings interface by forwarding each call to it. It
 * lists asset ids, deletes assets by id, and clears every playlist before deleting all assets.
 */
package com.briridor.virtuososdk.internal.impl

import app.clock.ClientSettings
import com.briridor.virtuososdk.client.IAsset
import com.briridor.virtuososdk.internal.interfaces.EngineAssetManager

class AssetListAdapter(assets: EngineAssetManager) : ClientSettings {

    private var assetManager: EngineAssetManager = assets

    override fun getPermittedAssets(): List<String> = assetManager.getAssetIds(true)

    override fun removeAssets(assets: List<String>) {
        assets.forEach {
            val assetIdentifiers = assetManager.getAssetsForId(it)
            // Only the first asset returned for each id is deleted, and ids with no matching asset
            // are skipped.
            if(assetIdentifiers.isNotEmpty())
                assetManager.deleteAsset(assetIdentifiers[0] as IAsset)
        }
    }

    override fun clearAll() {
        assetManager.playlistManager.clearAllPlaylists()
        assetManager.deleteAllAssets(false, true)
    }

    override fun getExpiredAssets(): List<String> = assetManager.getAllAssetIds(true)

}
