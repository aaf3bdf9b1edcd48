/*
 * A boolean remove step paired with a test that matches an asset by row id, uuid, asset id, path
 * and state.
 */
package com.briridor.virtuososdk.internal.interfaces;

public interface AssetRemover {
    boolean remove();

    /**
     * These parameters mirror the dbId, uuidId, assetId, path and state values that
     * WorkScheduler.scheduleAssetDeleteWithData passes to the delete worker.
     */
    boolean matchesAsset(int dbId, String uuid, String assetId, String fPath, int state);
}
