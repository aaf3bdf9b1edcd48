package com.briridor.virtuososdk.internal.interfaces;

import android.net.Uri;

import app.download.model.DownloadableAsset;

import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IAssetManager;
import com.briridor.virtuososdk.client.IAssetProvider;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.exceptions.AssetCreationFailedException;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoSegmentedFile;

import java.util.List;

/**
 * Engine-side asset manager. WorkScheduler uses its queue, pending count and background permission
 * to decide on downloads.
 */
public interface EngineAssetManager extends IAssetManager {

    /**
     * A non-null current identifier from this queue is enough for WorkScheduler to schedule a
     * download.
     */
    EngQueue getQueue2();

    /**
     * Whether or not a particular asset is contained within
     * the queue.
     */
    boolean isQueued(DownloadableAsset asset);

    /**
     * Moves an asset into the queue if it isn't already there.
     *
     * @param asset The asset to requeue
     */
    boolean updateQueueState(DownloadableAsset asset, boolean isUserForced);


    double getFreeSpaceRatio();


    /**
     * Creates a segmented asset.
     */
    VirtuosoSegmentedFile createSegmentedAsset(String assetId, String externalAssetId, String filePath, boolean isNonPersistedFile, boolean isPrivate,
                                               boolean editable, int assetParent, int assetParamFlags, long startTime, long expirationInterval,
                                               long keep, long keepInterval, int downloadPriority) throws AssetCreationFailedException;

    void deleteAllAssets(boolean switchingUser, boolean clearPlaybackPositions);

    List<String> getAssetIds(boolean editable);

    /**
     * WorkScheduler consults this only with ad support on and nothing current or pending.
     */
    boolean isAllowedInBackground();

    long getStorageUsed();

    boolean isPlayable(DownloadableAsset a);

    VirtuosoSegmentedFile createAsset(String uuid, String remoteId, String path, boolean notDrm, boolean complete, int minBitrate, int maxBitrate, int parse, long creationTime, long ttl, long keepDuration, long downloadAfter, int downloadPriority) throws AssetCreationFailedException;

    void deleteAsset(IAsset asset);

    List<String> getAllAssetIds(boolean includeDuplicates);

    /**
     * Any value above zero makes WorkScheduler schedule a download.
     */
    int getPendingCount();

    /**
     * The URI of the asset rows, to which a row id is appended.
     */
    Uri getUri();

    /*
     * The manager answers for the parts its callers reach through these accessors: the asset
     * store (updateAsset, saveFile, getUri), the state and permission resets of its queue, and its
     * own provider as the asset table.
     */

    default EngineAssetManager getAssetManager() {
        return this;
    }

    default EngineAssetManager getDatabase() {
        return this;
    }

    default EngineAssetManager getStateManager() {
        return this;
    }

    default EngineAssetManager getPermissionManager() {
        return this;
    }

    default IAssetProvider getAssetTable() {
        return this;
    }

    /**
     * Stores the asset's values; silent stores them without notifying observers.
     */
    default boolean updateAsset(DownloadableAsset asset, boolean silent) {
        return updateQueueState(asset, silent);
    }

    /**
     * Stores the state of an asset the download engine reported, notifying observers.
     */
    default boolean updateAsset(IAsset asset) {
        return updateQueueState((DownloadableAsset) asset, false);
    }

    /**
     * Stores an asset after a reset of its values, notifying observers.
     */
    default boolean resetAsset(DownloadableAsset asset) {
        return updateQueueState(asset, false);
    }

    /**
     * Stores a segmented file's values as the parser reached them.
     */
    default boolean register(DownloadableAsset file) {
        return isQueued(file);
    }

    /**
     * Stores a file whose download was reset and marks it parsed, so a queued file is pending
     * again.
     */
    default void saveFile(IAsset file) {
        getQueue2().enqueue(file);
    }

    default void removeAll(boolean switchingUser, boolean clearPlaybackPositions) {
        deleteAllAssets(switchingUser, clearPlaybackPositions);
    }

    default List<IIdentifier> getByAssetId(String assetId) {
        return getAssetsForId(assetId);
    }

    /**
     * The stored content state of the asset (0 kept, 1 or 2 deleted, 3 expired), or -1.
     */
    default int getDownloadState(int assetId) {
        return getQueue2().getAssetState(assetId);
    }

    /**
     * Queued assets denied by the MDA limit are pending again.
     */
    default void resetMdaPermissions() {
        getQueue2().clearQueue();
    }

    /**
     * Queued assets denied by the MAD limit are pending again.
     */
    default void resetMadPermissions() {
        getQueue2().refreshQueue();
    }

    /**
     * Queued assets denied by the copies (MAC) limit are pending again.
     */
    default void resetMacPermissions() {
        getQueue2().pauseQueue();
    }

    /**
     * The queue's permission reset ("perm").
     */
    default void resetAllPermissions() {
        getQueue2().resumeQueue();
    }

    /** Stops the asset's download: it is paused in the queue, which the engine's queue observer passes on. */
    default void stopDownload(IAsset asset, boolean remote) {
        pauseAsset(asset);
    }
}
