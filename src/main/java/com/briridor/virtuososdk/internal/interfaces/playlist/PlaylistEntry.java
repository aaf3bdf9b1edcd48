package com.briridor.virtuososdk.internal.interfaces.playlist;

import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.client.autodownload.IPlaylistItem;

import java.util.Date;

/**
 * Playlist item with a numeric id and a writable status and flag.
 */
public interface PlaylistEntry extends IPlaylistItem
{
    int getId();

    /** The id of the asset the item stands for. */
    String getAssetId();

    /** Whether the item waits for its asset to be (re)created. */
    boolean isPending();

    /** When the asset was played, or null. */
    Date getPlayTime();

    boolean isPlayed();

    void setStatus(Common.PlaylistItemStatus status);

    void setFlag(boolean flag);
}
