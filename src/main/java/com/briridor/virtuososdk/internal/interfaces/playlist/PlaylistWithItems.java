package com.briridor.virtuososdk.internal.interfaces.playlist;

import com.briridor.virtuososdk.client.autodownload.IPlaylist;

import java.util.List;

/**
 * Internal version of a playlist that contains internal interface playlist items
 */
public interface PlaylistWithItems extends IPlaylist
{
    /**
     * Exposes the internal entry type so callers can set status and flags on items.
     */
    List<PlaylistEntry> getItems();
}
