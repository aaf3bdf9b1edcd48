/*
 * Lists the column names for playlist projections and builds the playlist content URI under a
 * given authority.
 */
package com.briridor.virtuososdk.database.impl.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Columns used in playlist projections, and the playlist content URI.
 */
public final class PlaylistColumns {
    public static String[] columns = {
            "_id",
            "name",
            "assetHistory",
            "playbackRequired",
            "searchFromBeginning",
            "pendingCount",
            "status"
    };


    public static final class PlaylistUris implements BaseColumns {
        public static final Uri buildPlaylistUri(String authority) {
            return Uri.parse("content://" + authority + "/internal/playlist");
        }
    }
}
