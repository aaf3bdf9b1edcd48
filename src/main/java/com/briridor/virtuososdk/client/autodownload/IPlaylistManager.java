package com.briridor.virtuososdk.client.autodownload;

/**
 * Manages the automatically downloaded playlists.
 */
public interface IPlaylistManager {
    /** @return true if any playlist was deleted */
    boolean clearAllPlaylists();
}
