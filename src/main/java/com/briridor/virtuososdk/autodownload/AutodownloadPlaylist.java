package com.briridor.virtuososdk.autodownload;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.client.autodownload.IPlaylistItem;
import com.briridor.virtuososdk.internal.interfaces.playlist.PlaylistEntry;
import com.briridor.virtuososdk.internal.interfaces.playlist.PlaylistWithItems;
import com.briridor.virtuososdk.utility.CommonUtil;

import app.download.model.DownloadableAsset;
import app.clock.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Class for repesenting the Playlist data. This is loaded somewhat painfully from the Playlist and
 * PlaylistItem tables. 
 */
public class AutodownloadPlaylist implements PlaylistWithItems
{
	private String playlistId;
	ArrayList<PlaylistEntry> items;
	Common.PlaylistStatus status;

	int rowId;
	boolean downloadUnplayed;
	boolean checkPlayHistory;
	boolean sequential;
	int pendingCount;
	
	/**
	 * With an empty playlist cursor the fields keep their defaults: rowId 0, flags false and
	 * status null. A null status never equals ACTIVE, so isEligibleForDownload then always returns
	 * false.
	 */
	AutodownloadPlaylist(String playlistId, Cursor itemCursor, Cursor playlistCursor)
	{
		this.playlistId = playlistId;
		items = new ArrayList<PlaylistEntry>();
		// pull information from playlist table for current playlist
		// fields keep their defaults if no row is available
		if (playlistCursor.getCount() != 0) {
			if (playlistCursor.isBeforeFirst())
				playlistCursor.moveToFirst();
			// Positions used are 0 row id, 2 checkPlayHistory, 3 downloadUnplayed, 4 sequential, 5
			// pendingCount and 6 status. They must follow the order of playlistColumnIndexes.
			int[] columnIndexes = PlaylistAutoDownloader.playlistColumnIndexes(playlistCursor);
			rowId = playlistCursor.getInt(columnIndexes[0]);
			downloadUnplayed = playlistCursor.getInt(columnIndexes[3]) == 1;
			checkPlayHistory = playlistCursor.getInt(columnIndexes[2]) == 1;
			sequential = playlistCursor.getInt(columnIndexes[4]) == 1;
			pendingCount = playlistCursor.getInt(columnIndexes[5]);
			// Status is stored as an enum ordinal. Reordering PlaylistStatus remaps stored rows,
			// and an out-of-range value throws ArrayIndexOutOfBoundsException.
			status = Common.PlaylistStatus.values()[playlistCursor.getInt(columnIndexes[6])];
		}

		loadItems(itemCursor);

	}
	@Override
	public List<PlaylistEntry> getItems() {

		// This returns the live list, so callers can change it. getPlaylistItems wraps the same
		// list in a read-only view.
		return items;
	}

	@Override
	public List<IPlaylistItem> getPlaylistItems() {
		return Collections.unmodifiableList(items);
	}

	/**
	 * This method returns true if we can be download process for an asset can be created for the specified asset
	 * on this device. This looks at such things as if the id is valid and also qhere we are in the processing
	 * for the asset on this device.
	 * @param pli the playlist item to check the asset
	 * @return true if the the asset id for the playlist item is qualified for creation on this device
	 */
	boolean isQualified(PlaylistItem pli)
	{			
		if(Logger.isLoggable(Log.INFO)) {
			Logger.info("Playlist checking if asset: " + pli.assetId + " is qualified");
		}

		if (pli.pending) {
			if(Logger.isLoggable(Log.INFO)) {
				Logger.info("Asset is pending. Skipping asset: " + pli.assetId);
			}
			return false;
		}
		if(pli.wasDeleted) {
			// A deleted item is blocked only if it was downloaded before (downloadTime above 0).
			if (pli.downloadTime > 0) {
				if(Logger.isLoggable(Log.INFO)) {
					Logger.info("Asset downloaded, deleted. Playlist does not allow repeated download. Skipping asset: " + pli.assetId);
				}
				return false;
			}
		}
		// Statuses not listed in this switch fall through and qualify. UNINITIALIZED with no asset
		// on the device also falls through.
		switch(pli.status)
		{
			case NOT_FOUND:
			case USER_DELETED:
			case NEXT_ITEM:
			case CREATED:
			case AUTODOWNLOAD_CANCELLED:
				if(Logger.isLoggable(Log.INFO)) {
					switch (pli.status) {
						case NOT_FOUND: {
							Logger.info("Asset is not found. Skipping asset: " + pli.assetId);
							break;
						}
						case USER_DELETED: {
							Logger.info("Asset was delete by user. Skipping asset: " + pli.assetId);
							break;
						}
						case NEXT_ITEM: {
							Logger.info("Asset is next item processing. Skipping asset: " + pli.assetId);
							break;
						}
						case CREATED: {
							Logger.info("Asset already created. Skipping asset: " + pli.assetId);
							break;
						}
						case AUTODOWNLOAD_CANCELLED: {
							Logger.info("Asset cancelled. Invalid state! Skipping asset: " + pli.assetId);
							break;
						}
					}
				}
				return false;
				// these states indicate that we had problems or were in a transient state, so downloadable asset item
				// state should be checked to determine if this is a false positive in regard to this asset
				// existing
			case CREATE_FAILED:
			case CREATE_IN_PROCESS:
			case UNINITIALIZED:
				List<IIdentifier> assets1 = CommonUtil.getSdkConfig().getRegistry().getByAssetId(pli.assetId);
				if (assets1 != null && assets1.size() > 0) {
					// if the asset has no retries, mark the playlist item as created
					if (((DownloadableAsset)assets1.get(0)).getRetryCount2() == 0) {
						CommonUtil.getSdkConfig().getScheduler().setItemState(pli, Common.PlaylistItemStatus.CREATED);
					}
					if(Logger.isLoggable(Log.INFO)) {
						Logger.info("Asset exists on device. Skipping. Skipping asset: " + pli.assetId);
					}
					return false;
				} else {
					// With no asset on the device, only UNINITIALIZED goes on to qualify.
					if((pli.status == Common.PlaylistItemStatus.CREATE_FAILED)||(pli.status == Common.PlaylistItemStatus.CREATE_IN_PROCESS)) {
						if(Logger.isLoggable(Log.INFO)) {
							Logger.info("Asset not qualified. PlaylistItem.item State: " + pli.getStatusName());
						}
						return false;
					}
				}
		}
		// asset is valid, mark it as the next item
		CommonUtil.getSdkConfig().getScheduler().setItemState(pli, Common.PlaylistItemStatus.NEXT_ITEM);
		return true;
	}

	/**
	 * Increments the pending count of this playlist and stores the new value.
	 */
	void incrementPendingCount()
	{
		// The count is raised in memory first and then written by rowId. rowId stays 0 if the
		// playlist cursor was empty.
		++pendingCount;
		ContentValues newVals = new ContentValues();
		newVals.put("pendingCount", pendingCount);
		CommonUtil.getSdkConfig().getScheduler().updateItemValues(rowId, newVals);
	}
	
	/**
	 * Given an asset ID for the completed download this iterates through the items in the playlist
	 * and returns the next one which can be processed, or null if there are no more items available.
	 * The selected item is marked as the next item; if none is found the pending count is incremented.
	 * @param lastAssetId The ID of the last completed asset
	 * @return The selected {@link PlaylistEntry} or null if none available
	 */

	public PlaylistEntry nextAsset(String lastAssetId) {
		// lastAssetId must be non-null, since equals is called on it.
		PlaylistEntry pli = null;
		PlaylistEntry tmpPli = null;
		boolean foundLast = false;

		if(Logger.isLoggable(Log.INFO)) {
			Logger.info("Looking for next asset following asset id:  " + lastAssetId);
		}

		// iterate through the items until we reach the id of the last processed asset
		Iterator<PlaylistEntry> iterator = items.iterator();
		while (iterator.hasNext()) {
			// The cast holds because loadItems only adds PlaylistItem objects.
			tmpPli = (PlaylistItem) iterator.next();

			// Example: with items A, B, C and last asset B, sequential mode checks A and then C.
			// Non-sequential mode checks only C. If lastAssetId is not in the list, non-sequential
			// mode finds nothing.
			if (isSequential()) {
				// sequential just steps through the playlist items until it finds the first eligible item
				if (!lastAssetId.equals(tmpPli.getAssetId())) {
					if (isQualified(((PlaylistItem)tmpPli))) {
						pli = tmpPli;
						break;

					}
				}
			} else {
				// non-sequential finds the position of the current item and then steps through to find the first eligible item
				if (!foundLast) {
					// we search the item collection for th asset id of the previously processed item. Once we find this entry we move forward
					// until we can find a valid item or come to the end og the collection
					if (lastAssetId.equals(tmpPli.getAssetId())) {
						// search forward in the collection for the next qualified item
						foundLast = true;
					}
					continue;
				} else {
					// we check each item to see if it is qualified
					if (isQualified(((PlaylistItem)tmpPli))) {
						// we have an item, break out
						pli = tmpPli;
						break;
					}
				}
			}
		}
		if (pli != null) {
			if(Logger.isLoggable(Log.INFO)) {
				Logger.info("Selected asset for playlist: " + lastAssetId);
			}
		} else {
			if(Logger.isLoggable(Log.INFO)) {
				Logger.info("No assets remaining on playlist: " + playlistId);
			}
			// Every call that finds no item raises the stored pending count by one.
			this.incrementPendingCount();
		}
		return pli;
	}

	/**
	 * Equality and hashCode both use playlistId alone, and must stay consistent with each other.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof AutodownloadPlaylist)
		{
			return ((AutodownloadPlaylist)obj).playlistId.equals(this.playlistId);
		}
		return false;
	}
	public String getPlaylistId() {
		return playlistId;
	}
	/**
	 * Scheduling hook for Playlist auto download. This is checked to be sure whether or not
	 * it is appropriate to create a new asset from this playlist.
	 * A playlist that is not active is never eligible.
     * @param item the playlist item
     * @return true the playlist is eligible for a download process to be started. A state of false indicates
     * the the playlist item is not eligible.
	 */
	public boolean isEligibleForDownload(PlaylistEntry item)
	{
		if(status != Common.PlaylistStatus.ACTIVE)
		{
			if(Logger.isLoggable(Log.INFO)) {
				Logger.info("Playlist not eligible for new download. In failed state.  Asset ID: " + item.getAssetId());
			}
			return false;
		}
			
		// eligible straight away if the item has a play time, or if downloadUnplayed is not set
		// and the item is not marked as played
		if ((!downloadUnplayed && !item.isPlayed()) || (item.getPlayTime() != null))
			return true;

        // check watched history
        if (checkPlayHistory) {
            // Play history is judged from the watched time of the first asset returned for this
            // asset id.
            List<IIdentifier> assets = CommonUtil.getSdkConfig().getRegistry().getByAssetId(item.getAssetId());
            if (assets != null && assets.size() > 0) {
                if (((DownloadableAsset) assets.get(0)).getWatchedTime() > 0) {
                    if(Logger.isLoggable(Log.INFO)) {
                        Logger.info("Playlist eligible for new download based upon asset history play time.  Asset ID: " + item.getAssetId());
                    }
                    return true;
                }
            }
        }

        if(Logger.isLoggable(Log.INFO)) {
            Logger.info("Playlist not eligible for new download, Asset never played.  Asset ID: " + item.getAssetId());
        }
		return false;
	}

	public boolean isSequential() {
		return sequential;
	}

	@Override
	public int hashCode()
	{
		return this.playlistId.hashCode();
	}

	public void loadItems(Cursor cursor)
	{
		// A null or empty cursor leaves the list unchanged. Items are appended, so loading the
		// same cursor twice duplicates them.
		if ((cursor != null) && (cursor.getCount() != 0))
		{

			int[] columnIndexes = PlaylistAutoDownloader.itemColumnIndexes(cursor);
			for (boolean ok = cursor.moveToFirst(); ok; ok = cursor.moveToNext())
			{
				PlaylistItem item = new PlaylistItem(this, cursor, columnIndexes);
				items.add(item);

			}
		}
	}


}
