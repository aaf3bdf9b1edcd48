package com.briridor.virtuososdk.client;

import com.briridor.virtuososdk.client.autodownload.IPlaylistManager;
import com.briridor.virtuososdk.client.builders.HLSAssetBuilder;
import com.briridor.virtuososdk.client.builders.MPDAssetBuilder;

import java.util.List;

/**
 * Manages stored assets. Because it extends IAssetProvider, the same object can also be queried
 * with cursors directly.
 */
public interface IAssetManager extends IAssetProvider {

    /**
     * Find an asset based on its Id
     *
     * @param	id			The assets ID
     *
     * @return IIdentifier	The asset that was found
     *
     * @see com.briridor.virtuososdk.client.IIdentifier
     */
    IIdentifier findAssetById(String id);

    /**
     * Returns the assets for the given id as a list
     *
     * @return		List<IIdentifier> A list of assets
     *
     * @see com.briridor.virtuososdk.client.IIdentifier
     */
    List<IIdentifier> getAssetsForId(String id);

    /**
     * Pauses the download of the asset; only an asset that is downloading or waiting to can be paused.
     *
     * @param	asset	The asset to pause
     */
    void pauseAsset(final IAsset asset);

    /**
     * Resumes the download of a paused asset.
     *
     * @param	asset	The asset to resume
     */
    void resumeAsset(final IAsset asset);

    /**
     * Adds a new asset.
     *
     * @param asset an IAsset to store
     *
     */
    void addAsset(final IAsset asset);

    /**
     * Deletes the specified asset
     *
     * @param asset   The asset to delete.
     */
    void deleteAsset(IAsset asset);

    /**
     * Determines if an asset has been added
     *
     * @param asset   The asset to check for
     *
     * @return A boolean that indicates whether or not the asset exists
     */
    boolean containsAsset(IAsset asset);

    /**
     * Causes Virtuoso to reset itself.
     */
    void reset();

    /**
     * Builds and inserts a record for a MPD asset
     *
     * @param mpdParams         The MPD asset parameters
     */
    void createMpdAsset(MPDAssetBuilder.MPDAssetParams mpdParams);

    /**
     * Builds and inserts a record for a HLS asset
     *
     * @param hlsParams         The HLS asset parameters
     */
    void createHlsAsset(HLSAssetBuilder.HLSAssetParams hlsParams);

    /**
     * Returns the IQueue tied to this manager.
     */
    IQueue getQueue();

    /**
     * Returns the playlist manager used for auto-download playlists.
     */
    IPlaylistManager getPlaylistManager();

    /**
     * Returns the asset at the specified position.
     *
     * @param	index	The position
     *
     * @return An IIdentifier at the specified index
     *
     * @see com.briridor.virtuososdk.client.IIdentifier
     */
    IIdentifier get(final int index);

    /**
     * Expires the asset with the specified row id.
     *
     * @param   id The row id of the asset
     */
    void expire(int id);

    /**
     * Returns an IAssetProvider. getAssetRepository below returns the same type, so both expose
     * the cursor queries.
     */
    IAssetProvider getAssetProvider();

    /**
     * Returns an IAssetProvider.
     *
     * @return IAssetProvider
     */
    IAssetProvider getAssetRepository();
}
