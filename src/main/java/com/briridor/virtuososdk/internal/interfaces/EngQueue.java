package com.briridor.virtuososdk.internal.interfaces;

import android.net.Uri;

import app.download.model.DownloadableAsset;

import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.client.IQueue;

import java.util.List;

/**
 * Extension of the {@link IQueue} interface that 
 * provides methods usable by the engine.
 *
 */
public interface EngQueue extends IQueue {

    Uri getQueueUri();

    /**
     * The observer receives the permission outcome. The stream flag marks a streaming request.
     */
    void requestPermission(IAsset newAssetToStream, IQueuedAssetPermissionObserver observer, boolean stream);

    int getMaxErrored();

    int getMaxErroredMac();

    boolean isEnqueued(DownloadableAsset a);

    void clearQueue();

    int getBlockedFastPlay();

    int getAssetState(int overallQueueStatusErrorFace);

    Uri getAssetsUri();

    List<IIdentifier> getIdentifiers();

    /**
     * WorkScheduler treats a non-null value as download work in progress.
     */
    IIdentifier getCurrentIdentifier();

    void enqueue(IAsset localFile);

    boolean isPermitted(DownloadableAsset a);

    void pauseQueue();

    void resumeQueue();

    /**
     * Called before background download scheduling on app launch.
     */
    void refreshQueue();

    int getMaxErroredMda();

    boolean updateItem(DownloadableAsset a, boolean use);

    int getMaxErroredMad();

    /**
     * The queued assets that reached the error limit ({@link #getMaxErrored()}).
     */
    default int activeCount() {
        return getMaxErrored();
    }

    /**
     * The content state of the asset with this id ({@link #getAssetState(int)}): 0 live, 1 removed, 2
     * removed remotely, 3 expired; -1 when there is no such asset.
     */
    default int queueOf(int assetId) {
        return getAssetState(assetId);
    }

    /**
     * The stored content state of the asset with this id ({@link #getAssetState(int)}).
     */
    default int queryRetryCount(int assetId) {
        return getAssetState(assetId);
    }

    /**
     * Adds an asset whose parsing is complete ({@link #enqueue(IAsset)}).
     */
    default void add(IAsset asset) {
        enqueue(asset);
    }
}
