/*
 * Engine-side playlist control layered on IPlaylistManager. It covers starting and stopping,
 * switching auto-download on and off, resuming, recording per-URL download progress and
 * completion, and changing stored item values and statuses. It also receives the engine status and
 * an EngineAssetManager as its cleanup listener.
 */
package com.briridor.virtuososdk.internal.interfaces.playlist;

import android.content.ContentValues;

import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.client.autodownload.IPlaylistManager;
import com.briridor.virtuososdk.download.VirtuosoEngineStatus;
import com.briridor.virtuososdk.internal.interfaces.EngineAssetManager;

public interface PlaylistController extends IPlaylistManager
{

    void init();
    void stop();

    void setAutoDownload(boolean enabled);

    void resume();

    /**
     * The item is identified by its URL string, and the duration is the progress recorded for it.
     */
    void updateProgress(String urlString, long duration);

    void setCleanupListener(EngineAssetManager listener);

    /**
     * @param urlString used to identify a download item
     * @param progressValue for a download
     */
    boolean hasProgress(String urlString, long progressValue);

    /**
     * Reports, for the item with this URL, whether it is complete, its duration and whether it was
     * downloaded over cellular.
     */
    void updateItem(String urlString, boolean complete, long duration, boolean onCellular);

    /**
     * The item is looked up by its numeric id, and the new column values come as ContentValues.
     */
    boolean updateItemValues(final int id, ContentValues params);

    /**
     * Sets an item's status from Common.PlaylistItemStatus and returns a boolean outcome.
     */
    boolean setItemState(final PlaylistEntry playlistItem, final Common.PlaylistItemStatus status);

    void setEngineStatus(VirtuosoEngineStatus engineStatus);
}
