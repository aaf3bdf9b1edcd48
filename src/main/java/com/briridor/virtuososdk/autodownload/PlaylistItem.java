package com.briridor.virtuososdk.autodownload;

import android.database.Cursor;

import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.internal.interfaces.playlist.PlaylistEntry;

import java.util.Date;

/**
 * Represents an PlaylistItem row in a simple entry class.
 */
public class PlaylistItem implements PlaylistEntry
{
	AutodownloadPlaylist playlist;
	int id;
	String assetId;
	Common.PlaylistItemStatus status;
	boolean pending;
	Long downloadTime;
	Long playTime;
	boolean wasDeleted;
	boolean played;

	/**
	 * Index positions used are 0 id, 2 assetId, 4 downloadTime, 5 pending, 6 wasDeleted, 7 status
	 * ordinal, 9 playTime and 10 played. The values at 3 and 8 are read and discarded.
	 */
	PlaylistItem(AutodownloadPlaylist pl, Cursor cursor, int [] indexes)
	{
		playlist = pl;
		id = cursor.getInt(indexes[0]);
        assetId = cursor.getString(indexes[2]);
        cursor.getInt(indexes[3]);
        downloadTime = cursor.getLong(indexes[4]);
		pending = cursor.getInt(indexes[5]) == 1;
		wasDeleted = cursor.getInt(indexes[6]) == 1;
		played = cursor.getInt(indexes[10]) == 1;
		cursor.getLong(indexes[8]);
		// The status ordinal must lie within PlaylistItemStatus. Reordering the enum changes which
		// status a stored row maps to.
		status = Common.PlaylistItemStatus.values()[cursor.getInt(indexes[7])];

		playTime = cursor.getLong(indexes[9]);
	}
	
	/**
	 * @return the id from the PlaylistItem table
	 */
	@Override
	public int getId()
	{
		return id;
	}
	
	/**
	 * @return the id of the asset  that this represents
	 */
	@Override
	public String getAssetId()
	{
		return assetId;
	}
	
	/**
	 * @return True if this item is pending. Otherwise return false.
	 */
	@Override
	public boolean isPending()
	{
		return pending;
	}

	/**
	 * @return the playlist item status
	 */
	@Override
	public Common.PlaylistItemStatus getStatus()
	{
		return status;
	}

	/**
	 * Set the PlaylistItemStatus. This only updates the status held by this entry.
	 * @param status the new status for this item
	 */
	@Override
	public void setStatus(Common.PlaylistItemStatus status) {
		this.status = status;
	}
	
	/**
	 * @return the playTime, or null if it is not set
	 */
	@Override
	public Date getPlayTime()
	{
		// playTime comes from getLong, so it is never null here. A value of 0 or less is treated
		// as unset.
		return playTime > 0 ? new Date(playTime) : null;
	}

	/**
	 * Gets the status as a string for clients of the service
	 * @return The name of the current status of the item.
	 */
	public String getStatusName()
	{
		return status.name();
	}

	/**
	 * @return if this item has been played or not
	 */
	@Override
	public boolean isPlayed()
	{
		return played;
	}
	/**
	 * Set the pending flag. This only updates the flag held by this entry.
	 * @param pending True if this is pending
	 */
	@Override
	public void setFlag(boolean pending) {
		this.pending = pending;
	}

	/**
	 * @return the asset id, the item's locator
	 */
	@Override
	public String getItemUrl()
	{
		return assetId;
	}

	/**
	 * @return the download time, or null if it is not set
	 */
	@Override
	public Date getDate()
	{
		return downloadTime > 0 ? new Date(downloadTime) : null;
	}

	/**
	 * @return True if the item is pending
	 */
	@Override
	public boolean isActive()
	{
		return pending;
	}

	/**
	 * @return True if the item's asset was deleted
	 */
	@Override
	public boolean isRemoved()
	{
		return wasDeleted;
	}
}
