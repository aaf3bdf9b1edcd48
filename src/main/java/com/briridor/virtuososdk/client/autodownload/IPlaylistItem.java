package com.briridor.virtuososdk.client.autodownload;

import com.briridor.virtuososdk.Common;

import java.util.Date;

/**
 * Represents a playlist item in the Virtuoso API.
 */
public interface IPlaylistItem {
    /**
     * Locator for the item.
     *
     * @return Url of the item.
     */
    String getItemUrl();

    /**
     * Timestamp associated with the item.
     *
     * @return Date object of the item.
     */
    Date getDate();

    /**
     * Status of the item.
     *
     * @return Status of item.
     */
    Common.PlaylistItemStatus getStatus();

    /**
     * If the item is active.
     *
     * @return true if the item is active.
     */
    boolean isActive();

    /**
     * If the item is removed.
     *
     * @return true if the item is removed
     */
    boolean isRemoved();
}
