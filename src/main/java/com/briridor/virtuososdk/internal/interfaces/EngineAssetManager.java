package com.briridor.virtuososdk.internal.interfaces;

import app.download.model.DownloadableAsset;

import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IAssetManager;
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
}
