package com.briridor.virtuososdk.internal.interfaces.playlist;

import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.client.autodownload.IPlaylistItem;

/**
 * Playlist item with a numeric id and a writable status and flag.
 */
public interface PlaylistEntry extends IPlaylistItem
{
    int getId();

    void setStatus(Common.PlaylistItemStatus status);

    void setFlag(boolean flag);
}
