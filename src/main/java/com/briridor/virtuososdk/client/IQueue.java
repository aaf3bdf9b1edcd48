package com.briridor.virtuososdk.client;

import android.database.Cursor;
import android.net.Uri;

/**
 * The download queue of an {@link IAssetManager}.
 */
public interface IQueue extends IAssetProvider {

    /**
     * Told whether an asset was permitted to download and whether it was queued.
     */
    interface IQueuedAssetPermissionObserver {
        /**
         * @param queued whether the asset was added to the queue
         * @param permitted whether the download is permitted
         * @param asset the asset asked for
         * @param errorCode the permission response code
         */
        void onPermissionResult(boolean queued, boolean permitted, IAsset asset, int errorCode);
    }

    /** The number of assets in the queue. */
    int size();

    /** The URI of the queued assets. */
    Uri getContentUri();

    Cursor queryAssets(String[] projection, String selection, String[] selectionArgs, String sortOrder);

    Cursor queryAll();

    Cursor queryFiltered(String[] projection, String selection, String[] selectionArgs);

    /** Adds the asset at the end of the queue. */
    void enqueueAtEnd(IAsset asset);

    /** Clears the error count of the asset so that it is tried again. */
    boolean resetMaxErrors(int assetId);

    /**
     * Takes the asset out of the download queue; the asset itself stays.
     */
    void remove(int assetId);
}
