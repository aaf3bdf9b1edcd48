/*
 * Lists the playlist item column names, builds the playlist item content URI, and holds SQL
 * selection strings for common item queries.
 */
package com.briridor.virtuososdk.database.impl.provider;

import android.net.Uri;
import android.provider.BaseColumns;

import com.briridor.virtuososdk.Common;

public final class PlaylistItemColumns {
    public static String[] columns = {
            "_id",
            "queueName",
            "assetId",
            "assetIndex",
            "complete",
            "pending",
            "deleted",
            "expired",
            "itemState",
            "pendingDate",
            "playbackDate"
    };


    public static final class PlaylistItemSelections {
        /**
         * These selections embed PlaylistItemStatus ordinals, so reordering that enum changes
         * which stored itemState values they match.
         */
        public static final String ITEM_STATE_CREATING_SELECTION = "itemState=" + Common.PlaylistItemStatus.CREATE_IN_PROCESS.ordinal();
        /**
         * Matches pending items except those whose state is AUTODOWNLOAD_CANCELLED.
         */
        public static final String PENDING_SELECTION = "pending=1 AND itemState!="  + Common.PlaylistItemStatus.AUTODOWNLOAD_CANCELLED.ordinal();
        /**
         * The '?' placeholder needs one selection argument, the asset id.
         */
        public static final String ASSET_CREATED_SELECTION = "assetId=? AND itemState=" + Common.PlaylistItemStatus.CREATED.ordinal();
    }

    public static final class PlaylistItemUris implements BaseColumns {
        public static final Uri buildPlaylistItemUri(String authority) {
            return Uri.parse("content://" + authority + "/internal/playlistitem");
        }
    }
}
