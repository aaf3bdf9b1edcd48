package com.briridor.virtuososdk.client;

import android.database.Cursor;
import android.net.Uri;

/**
 * Cursor-based read access to stored assets. Each returned Cursor is an Android resource, and the
 * caller should close it when done.
 */
public interface IAssetProvider {

    /**
     * Returns the content Uri for the asset data.
     */
    Uri getContentUri();

    /**
     * Perform a query against the assets.
     *
     * @param projection    A projection expressed as a string array containing the table field names to include in the query
     * @param selection     A string that contains replacement strings for the passed in selectionArgs
     * @param selectionArgs A string array that specifies a list of elements to be used in the query
     *
     * @return Cursor
     */
    Cursor queryFiltered(String[] projection, String selection, String[] selectionArgs);

    /**
     * Perform a query against the assets.
     *
     * @param projection    A projection expressed as a string array containing the table field names to include in the query
     * @param selection     A string that contains replacement strings for the passed in selectionArgs
     * @param selectionArgs A string array that specifies a list of elements to be used in the query. Each entry in this array will replace the string <code>?</code> in the selection string
     * @param sortOrder     A string containing field names, separated with the <code>,</code> character, which should be used to sort the result data set
     *
     * @return Cursor
     */
    Cursor queryAssets(String[] projection, String selection, String[] selectionArgs, String sortOrder);

    /**
     * Returns a cursor that includes all items
     *
     * @return Cursor
     */
    Cursor queryAll();

    /**
     * Returns a cursor over all the provider's assets: for the downloaded assets, the downloads
     * that count against the device's download limit.
     *
     * @return Cursor
     */
    default Cursor getCurrentDownloadsCursor() {
        return queryAll();
    }
}
