package com.briridor.virtuososdk.client.autodownload;

import java.util.List;

/**
 * A playlist whose assets are downloaded automatically.
 */
public interface IPlaylist {
    List<IPlaylistItem> getPlaylistItems();
}
