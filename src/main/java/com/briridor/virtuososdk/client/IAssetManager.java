package com.briridor.virtuososdk.client;

import com.briridor.virtuososdk.client.autodownload.IPlaylistManager;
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
     * Persists the passed in asset to storage.
     *
     * @param	asset	An asset to store
     */
    void updateAsset(final IAsset asset);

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
    void removeAsset(IAsset asset);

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
     * Specifies the number of assets that are downloaded at any one time.
     *
     * @param   threads The number of assets to download
     */
    void setThreads(int threads);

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
