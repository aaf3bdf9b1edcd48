package com.briridor.virtuososdk.autodownload;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.client.AssetNoLongerAvailableException;
import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IBackgroundProcessingManager;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.client.ISegmentedAssetFromParserObserver;
import com.briridor.virtuososdk.client.autodownload.IPlaylistAssetProvider;
import com.briridor.virtuososdk.client.autodownload.IPlaylistItem;
import com.briridor.virtuososdk.client.autodownload.VirtuosoPlaylistAssetItem;
import com.briridor.virtuososdk.client.builders.AssetParams;
import com.briridor.virtuososdk.database.impl.provider.PlaylistItemColumns;
import com.briridor.virtuososdk.database.impl.provider.PlaylistColumns;
import com.briridor.virtuososdk.download.VirtuosoEngineStatus;
import com.briridor.virtuososdk.internal.impl.AddAssetProcessor;
import com.briridor.virtuososdk.internal.interfaces.EngineAssetManager;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.SegmentedFileObserver;
import com.briridor.virtuososdk.internal.interfaces.playlist.PlaylistController;
import com.briridor.virtuososdk.internal.interfaces.playlist.PlaylistEntry;
import com.briridor.virtuososdk.internal.interfaces.playlist.PlaylistWithItems;
import com.briridor.virtuososdk.utility.AssetParamsUtil;
import com.briridor.virtuososdk.utility.CommonUtil;

import app.download.model.DownloadableAsset;
import app.download.model.PushSessionState;
import app.clock.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Class which handles processing of changed assets and downloads as they progress through the system
 */
public class PlaylistAutoDownloader implements PlaylistController {
    /** Listener passed on to asset creation */
    private final SegmentedFileObserver listener;
    /** Application context */
    private final Context context;
    private final String identifier;
    private final ContentResolver resolver;
    private final Uri uri;
    private final PushSessionState timeSource;

    /** Access to the engine */
    private EngineAssetManager engine;
    /**
     * -1 means no state-1 report has been seen yet.
     */
    long lastRunTime = -1;


    /**
     * Constructs a new processor
     * @param ctx Application Context
     * @param providerId Provider Id
     * @param listener listener passed on to asset creation
     * @param timeSource source of the pending date
     */
    public PlaylistAutoDownloader(Context ctx, String providerId, SegmentedFileObserver listener, PushSessionState timeSource) {
        this.context = ctx;
        this.identifier = providerId;
        resolver = context.getContentResolver();
        uri = ((PlaylistItemColumns.PlaylistItemUris) null).buildPlaylistItemUri(providerId);
        this.listener = listener;
        this.timeSource = timeSource;
    }


    /**
     * Convenience method to update the pending state on as asset
     * @param queue queue object which contains the asset
     * @param item the item to update
     * @param pending the new pending state to set
     * @return true if the item was successfully updated, false otherwise
     */
    private boolean updatePendingState(AutodownloadPlaylist queue, PlaylistEntry item, boolean pending) {
        ContentValues values = new ContentValues();
        // Stored as 1 or 0.
        values.put("pending", pending ? 1 : 0);
        int change = resolver.update(uri, values, "queueName=? AND assetId=?", new String[] {queue.getPlaylistId(), item.getAssetId()});
        if (change > 0) {
            // The in-memory flag follows the database only when at least one row matched queueName
            // and assetId.
            item.setFlag(pending);
        }
        return change > 0;
    }


    /**
     * Convenience method to load all playlist items for a queue
     * @param queueName name of the queue
     * @return the items
     */
    private Cursor queryItemsByQueue(String queueName) {
        return resolver.query(uri, PlaylistItemColumns.columns, "queueName=?", new String[] { queueName }, null);
    }


    /**
     * The indexes for queue columns
     * @param query Queue cursor query
     * @return the column index array
     */
    public static int[] playlistColumnIndexes(Cursor query)
    {
        // Callers read these by position, so the order must match their use. A missing column
        // yields -1.
        int[] indexes = {
                query.getColumnIndex("_id"),
                query.getColumnIndex("name"),
                query.getColumnIndex("assetHistory"),
                query.getColumnIndex("playbackRequired"),
                query.getColumnIndex("searchFromBeginning"),
                query.getColumnIndex("pendingCount"),
                query.getColumnIndex("status"),
        };
        return indexes;
    }

    /**
     * The indexes for playlist item columns
     * @param query Playlist item cursor query
     * @return the column index array
     */
    public static int[] itemColumnIndexes(Cursor query)
    {
        // Callers read these by position, so the order must match their use. A missing column
        // yields -1.
        int[] indexes = {
                query.getColumnIndex("_id"),
                query.getColumnIndex("queueName"),
                query.getColumnIndex("assetId"),
                query.getColumnIndex("assetIndex"),
                query.getColumnIndex("complete"),
                query.getColumnIndex("pending"),
                query.getColumnIndex("deleted"),
                query.getColumnIndex("itemState"),
                query.getColumnIndex("pendingDate"),
                query.getColumnIndex("playbackDate"),
                query.getColumnIndex("expired")
        };
        return indexes;
    }


    /**
     * Convenience method to find a list of assets with a given id
     * @param id the id to find
     * @return the asset, or null if not found
     */
    private DownloadableAsset findAssetById(String id) {
        // Requires setCleanupListener to have supplied the engine first. With several matches,
        // only the first is returned.
        List<IIdentifier> assets = engine.getAssetsForId(id);
        if (assets != null && assets.size() > 0 ) {
            return (DownloadableAsset)assets.get(0);
        }
        return null;
    }

    /**
     * Create an asset for a queue item
     * @param item the pending download to create
     * @param forcePlay false to restart auto download processing when creation fails
     * @return {@link AssetCreateResult }
     */
    private AssetCreateResult createAssetForItem(PendingPlaylistDownload item, boolean forcePlay) {
        IEngVSegmentedFile f = null;
        AssetCreateResult result = new AssetCreateResult();
        final CountDownLatch sync = new CountDownLatch(1);
        // Wraps the caller's segment observer so it still receives the completion.
        AssetCreateObserver observer = new AssetCreateObserver(sync, item.assetParams.segmentObserver);
        try {
            f = AddAssetProcessor.createProcessor(AssetParamsUtil.addObservers( item.assetParams, observer, item.assetParams.permissionObserver), engine, listener).processAsset();
            // Blocks with no timeout until AssetCreateObserver.complete releases the latch, so the
            // observer's fields are read only after that. If processAsset throws, the wait is
            // skipped and the observer keeps resultCode 0 with a null asset, which still lands in
            // the failure branch below.
            sync.await();
        } catch (Exception e) {
            if (Logger.isLoggable(3)) {
                Logger.debug("Exception in createAssetDownload: This exception is handled and reported for the sake of tracking.", e);
            }
            sync.countDown();
        }
        // Success needs both a zero result code and an asset. The provider is told once per
        // playlist sharing the asset, and an exception for one playlist is logged so the rest are
        // still notified.
        if (observer.resultCode == 0 && observer.asset != null) {
            IBackgroundProcessingManager m = CommonUtil.getBackgroundProcessingManager(context);
            if (m != null) {
                IPlaylistAssetProvider p = m.getPlaylistAssetProvider();
                if (p != null) {
                    for (AutodownloadPlaylist queue : item.playlists) {
                        try {
                            p.didProcessAssetForPlaylist(observer.asset, queue.getPlaylistId());
                        } catch (Exception exc) {
                            Logger.error("Error occurred in didProcessAssetForPlaylist on asset id: " + observer.asset.getAssetId() + " and playlist: " + queue.getPlaylistId() + " Exception: " + exc.getMessage());
                        }
                    }
                } else {
                    Logger.error("Playlist asset provider unavailable when trying to call didProcessAssetForPlaylist on asset id: " + observer.asset.getAssetId() );
                }
            } else {
                Logger.error("Background processing manager unavailable when trying to call didProcessAssetForPlaylist on asset id: " + observer.asset.getAssetId() );
            }
            // download started
            result.created = true;
        }
        else {
            setItemStatus(item, Common.PlaylistItemStatus.CREATE_FAILED);
            setPlaylistsStatus(item, Common.PlaylistStatus.ASSET_CREATE_FAILED);
            // The segmented file is deleted only if processAsset returned one before the failure.
            if (f != null) {
                // delete the file created.
                // This ensures we don't have zombie segmented files lingering around.
                engine.deleteAsset(f);
            }
            if (!forcePlay) {
                // A failed create with forcePlay false rescans every processing playlist.
                // setAutoDownload creates with forcePlay true, so a failure inside that scan does
                // not start another one.
                setAutoDownload(false);
            }
            result.created = false;
        }
        return result;
    }



    /**
     * Convenience method for building a pending download from a queue item
     * @param queue the queue
     * @param item the referenced item
     * @param force true if the autodownload process has been forced, false otherwise
     * @return the {@link PendingPlaylistDownload} or null if the criteria are not matched, and the process is not forced.
     */
    private PendingPlaylistDownload buildPendingDownload(AutodownloadPlaylist queue, PlaylistEntry item, boolean force) {
        // A forced run skips the eligibility check but still needs a next asset to exist.
        if (!force && !queue.isEligibleForDownload(item)) {
            return null;
        }

        // Lookup is by the current item's asset id, so the pending download refers to the asset
        // after it in this queue.
        IPlaylistItem next = queue.nextAsset(item.getAssetId());
        if (next != null) {
            return new PendingPlaylistDownload(next.getItemUrl(), queue);
        }
        return null;
    }



    /**
     * Convenience method for processing the download of the next queue item in a list of queues
     * @param items items to be downloaded next
     * @return a light weight object indicating a summarization of the result and which queues should be updated.
     */
    private ProcessResult processNextDownloads(Map<String, PendingPlaylistDownload> items) {
        ProcessResult results = new ProcessResult();

        // Null or empty input gives a result with no flags set and no pending downloads.
        if (items == null || items.size() == 0) {
            return results;
        }

        // Without the manager or provider, every entry is left untouched and callers see no
        // pending downloads.
        IBackgroundProcessingManager m = CommonUtil.getBackgroundProcessingManager(context);
        if (m == null) {
            if (Logger.isLoggable(5)) {
                Logger.warn("Could not process next playlist downloads, background processing manager unavailable");
            }
            return results;
        }
        IPlaylistAssetProvider provider = m.getPlaylistAssetProvider();
        if (provider == null) {
            if (Logger.isLoggable(5)) {
                Logger.warn("Could not process next playlist downloads, playlist provider unavailable");
            }
            return results;
        }

        // The result flags are combined across all entries. A single not-found among several
        // assets makes retryItemPlaylists and setAutoDownload repeat the lookup for the whole map.
        for (String id : items.keySet()) {
            PendingPlaylistDownload nextAssetItem = items.get(id);
            IAsset downloadableAsset = findAssetById(nextAssetItem.assetId);
            if (downloadableAsset != null) {
                if (Logger.isLoggable(4)) {
                    Logger.info("Next asset in playlist already downloaded AssetId: " + nextAssetItem.assetId);
                }
                // Asset exists
                if (downloadableAsset.getCompleteTime() > 0){
                    updateProgress(nextAssetItem.assetId, downloadableAsset.getCompleteTime());
                }
            } else {
                try {
                    VirtuosoPlaylistAssetItem asset = provider.getPlaylistAssetItem(nextAssetItem.assetId);
                    // A null item from the provider throws here and is handled by the general
                    // catch below, which marks the item CREATE_FAILED.
                    switch (asset.action) {
                        case DOWNLOAD:
                            // Add to processing list
                            // We have to set the playlist specific tracking asset ID here.
                            nextAssetItem.assetParams =  AssetParamsUtil.copyWithAssetId(asset.assetParams, nextAssetItem.playlists.get(0).getPlaylistId());
                            results.addPendingDownload(nextAssetItem);
                            break;
                        case CANCEL_DOWNLOADING:
                            if (Logger.isLoggable(4)) {
                                Logger.info("PlaylistProvider requested cancel downloading. AssetId: " + nextAssetItem.assetId);
                            }
                            results.cancelled = true;
                            setItemStatus(nextAssetItem, Common.PlaylistItemStatus.AUTODOWNLOAD_CANCELLED);
                            setPlaylistsStatus(nextAssetItem, Common.PlaylistStatus.AUTODOWNLOAD_CANCELLED);
                            if (Logger.isLoggable(4)){
                                for (AutodownloadPlaylist p : nextAssetItem.playlists){
                                    Logger.info("Playlist status changed to autodownload canceled . Playlist: " +  p.getPlaylistId());
                                }
                            }
                            break;
                        case TRY_AGAIN_LATER:
                            if (Logger.isLoggable(4)) {
                                Logger.info("PlaylistProvider requested try again later. Marking as pending AssetId: " + nextAssetItem.assetId);
                            }
                            setItemStatus(nextAssetItem, Common.PlaylistItemStatus.UNINITIALIZED);
                            // We need to try again later for this one
                            results.tryAgainLater = true;
                            break;
                        // Any action other than the three above is treated as not found.
                        default: //NOT_FOUND
                            if (Logger.isLoggable(4)) {
                                Logger.info("Request for next Asset returned Not Found. Marking Next-AssetID: Not-Found. Pending processing will repeat. AssetID " + nextAssetItem.assetId);
                            }
                            setItemStatus(nextAssetItem, Common.PlaylistItemStatus.NOT_FOUND);
                            results.notFound = true;
                            break;
                    }
                } catch (AssetNoLongerAvailableException e) {
                    if (Logger.isLoggable(4)) {
                        Logger.info("Request for next asset: " + nextAssetItem.assetId + " exception.  Error: " + e.getMessage());
                    }
                    // User throws exception for next asset.
                    // Mark next asset as 'not found'
                    setItemStatus(nextAssetItem, Common.PlaylistItemStatus.NOT_FOUND);
                    results.notFound = true;
                } catch (Exception ex) {
                    Logger.error("Exception prevents processing next asset in playlist: " + nextAssetItem.assetId + " Exception details: " + ex.getMessage());
                    // Exception in next asset creation.
                    // Mark next asset as 'create failed'
                    setItemStatus(nextAssetItem, Common.PlaylistItemStatus.CREATE_FAILED);
                    // Unexpected errors also set notFound, so callers retry them the same way as a
                    // missing asset.
                    results.notFound = true;
                }
            }

        }
        return results;
    }


    /**
     * Load all items from database
     * @return list of all items
     */
    private List<PlaylistItem> loadAllItems() {
        List<PlaylistItem> items = new ArrayList<PlaylistItem>();
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, PlaylistItemColumns.columns, PlaylistItemColumns.PlaylistItemSelections.PENDING_SELECTION, null, null);
            if (cursor != null) {
                boolean hasItem = cursor.moveToFirst();
                while (hasItem) {
                    // One playlist query and one item query run per pending row. The playlist is
                    // null if no playlist row has that name.
                    AutodownloadPlaylist q = (AutodownloadPlaylist)getPlaylist(cursor.getString(cursor.getColumnIndex("queueName")));
                    PlaylistItem item = new PlaylistItem(q, cursor, PlaylistAutoDownloader.itemColumnIndexes(cursor));
                    items.add(item);
                    hasItem = cursor.moveToNext();
                }
            }

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return items;
    }


    /**
     * Generic query for queues
     * @param where selection for the playlist table
     * @param whereArgs selection arguments
     * @return the matching playlists
     */
    private List<PlaylistWithItems> queryPlaylists(String where, String[] whereArgs) {
        List<PlaylistWithItems> queues = new ArrayList<>();
        Cursor queueItemCursor = null;
        Cursor queueCursor = null;
        try {
            queueCursor = resolver.query(((PlaylistColumns.PlaylistUris) null).buildPlaylistUri(identifier),
                    PlaylistColumns.columns, where, whereArgs, null);

            if (queueCursor != null && queueCursor.getCount() > 0) {
                boolean hasQueue = queueCursor.moveToFirst();
                while (hasQueue) {
                    try {
                        String playlistId = queueCursor.getString(queueCursor.getColumnIndex("name"));
                        queueItemCursor = queryItemsByQueue(playlistId);
                        // Both cursors are closed right after construction, so the playlist cannot
                        // read from them later.
                        AutodownloadPlaylist playlist = new AutodownloadPlaylist(playlistId, queueItemCursor, queueCursor);
                        queues.add(playlist);
                    } finally {
                        // The item cursor is closed and cleared each iteration, because the outer
                        // finally closes only the playlist cursor.
                        if (queueItemCursor != null && !queueItemCursor.isClosed()) {
                            queueItemCursor.close();
                            queueItemCursor = null;
                        }
                    }
                    hasQueue = queueCursor.moveToNext();
                }

            }
        } finally {
            if (queueCursor != null && !queueCursor.isClosed()) {
                queueCursor.close();
            }
        }
        return queues;
    }

    /**
     * Finds the playlists containing the given item and builds pending downloads for their next assets
     * @param item the item whose playlists are searched
     * @return pending downloads keyed by asset id, or null if none were found
     */
    private Map<String, PendingPlaylistDownload> findPlaylistsForAsset(PlaylistEntry item) {
        // Matches every playlist that has a row for this asset id in the assetQueue table, not
        // only the playlist of the given item.
        String query = "name IN(SELECT queueName FROM assetQueue WHERE assetId=?)";
        List<PlaylistWithItems> playlists = queryPlaylists(query, new String[] { item.getAssetId() });
        // Stays null, not empty, when no playlist yields a next asset. retryItemPlaylists reads
        // null as "not in any playlists" and reports success.
        Map<String, PendingPlaylistDownload> pendingItems = null;
        for (PlaylistWithItems playlist : playlists) {
            PendingPlaylistDownload nextAssetItem = buildPendingDownload((AutodownloadPlaylist)playlist, item, false);
            if (nextAssetItem != null) {
                if (pendingItems == null) {
                    pendingItems = new HashMap<String, PendingPlaylistDownload>();
                }
                // playlists sharing the same next asset are merged into one pending download
                PendingPlaylistDownload pendingItem = pendingItems.get(nextAssetItem.assetId);
                if (pendingItem != null) {
                    pendingItem.addPlaylists(nextAssetItem.playlists);
                } else {
                    pendingItems.put(nextAssetItem.assetId, nextAssetItem);
                }
            }
        }
        return pendingItems;
    }

    /**
     * Kicks off creation of any next downloads in playlists which were identified as processing them
     * @param items the items which should be processed
     * @param forcePlay false to restart auto download processing when creation fails
     */
    private void createNextDownloads(List<PendingPlaylistDownload> items, boolean forcePlay) {
        for (PendingPlaylistDownload item : items) {
            // Only the DOWNLOAD action fills assetParams, so entries without them are skipped and
            // keep their current state.
            if (item.assetParams == null) {
                if (Logger.isLoggable(4)) {
                    Logger.info("NextDownload with null asset params for asset id: " + item.assetId);
                }
                continue;
            }
            // set the current playlist item status to create in process.
            setItemStatus(item, Common.PlaylistItemStatus.CREATE_IN_PROCESS);
            if (Logger.isLoggable(4)) {
                Logger.info("Creating autodownload next assetId:" + item.assetId);
            }
            AssetCreateResult result = createAssetForItem(item, forcePlay);
            if (result.created) {
                if (result.timedOut) {
                    if (Logger.isLoggable(4)) {
                        Logger.info("Autodownload asset create timeout on next assetId: " + item.assetId);
                    }
                } else {
                    if (!result.queued) {
                        // mark as created so the next asset is not requested again while it downloads
                        setItemStatus(item, Common.PlaylistItemStatus.CREATED);
                        if (Logger.isLoggable(4)) {
                            Logger.info("Autodownload created and added to queue for next AssetId: " + item.assetId);
                        }
                    }
                }
            }
        }
    }



    /**
     * Set the status on a queue and update its entry in the database
     * @param playlist the queue to change
     * @param status the new status
     * @return true if the queue was successfully updated
     */
    private boolean setPlaylistStatus(AutodownloadPlaylist playlist, Common.PlaylistStatus status) {
        // The in-memory status changes even if the database update below fails.
        playlist.status = status;
        ContentValues bundle = new ContentValues();
        // Statuses are stored as enum ordinals, here and for itemState elsewhere. Reordering or
        // inserting enum constants changes the meaning of rows already saved.
        bundle.put("status", status.ordinal());
        return updateItemValues(playlist.rowId, bundle);
    }



    /**
     * Sets the status for an item in a list of queues
     * @param item the item which has changed
     * @param status  the new status
     * @return true if all queues were successfully updated
     */
    private boolean setItemStatus(PendingPlaylistDownload item, Common.PlaylistItemStatus status) {
        boolean all = true;
        for (PlaylistItem i : item.items) {
            // Every item is attempted even after a failure. The result is false if any single
            // update failed.
            if (!setItemState(i, status) && all) {
                all = false;
            }
        }
       return all;
    }


    /**
     * Sets the status for a list of queues due to a status change on an item
     * @param item the item which has changed
     * @param status the new status
     * @return true if all queues were successfully updated
     */
    private boolean setPlaylistsStatus(PendingPlaylistDownload item, Common.PlaylistStatus status) {
        boolean all = true;
        for (AutodownloadPlaylist p : item.playlists) {
            if (!setPlaylistStatus(p, status) && all) {
                all = false;
            }
        }
        return all;
    }

    /**
     * Checks if any items need to be processed
     * @return true if unprocessed assets are present
     */
    private boolean hasItems() {
        boolean hasItems = false;
        Cursor itemCursor = null;
        try {
            // Uses the same selection as loadAllItems but only checks whether any row matches.
            itemCursor = resolver.query(uri, PlaylistItemColumns.columns, PlaylistItemColumns.PlaylistItemSelections.PENDING_SELECTION, null, null);
            if (itemCursor != null && itemCursor.getCount() > 0) {
                hasItems = true;
            }
        } finally {
            if (itemCursor != null && !itemCursor.isClosed()) {
                itemCursor.close();
            }
        }
        return hasItems;
    }






    /**********************************************************************************************
     * PlaylistController Interface Implementation
     ********************************************************************************************/

    /**
     * Returns all queues whose stored status is 2
     * @return the matching queues
     */
    public List<PlaylistWithItems> getProcessingPlaylists() {
        return queryPlaylists("status=2", null);
    }

    /**
     * Returns a requested queue
     * @param value name of the queue
     * @return the queue or null if it does not exist
     */
    public PlaylistWithItems getPlaylist(String value) {
        Cursor queryCursor = null;
        Cursor itemCursor = null;
        AutodownloadPlaylist playlist = null;
        try {
            queryCursor = resolver.query(((PlaylistColumns.PlaylistUris) null).buildPlaylistUri(identifier),
                    PlaylistColumns.columns, "name=?", new String[] {value}, null);
            if (queryCursor != null && queryCursor.getCount() > 0) {
                itemCursor = queryItemsByQueue(value);
                // The playlist is built only when a playlist row with this name exists; otherwise
                // null is returned.
                playlist = new AutodownloadPlaylist(value, itemCursor, queryCursor);
            }
        } finally {

            if (itemCursor != null && !itemCursor.isClosed()) {
                itemCursor.close();
            }
            if (queryCursor != null && !queryCursor.isClosed()) {
                queryCursor.close();
            }

        }
        return playlist;
    }

    /**
     * Clear all playlists
     * @return true if any playlist was deleted
     */
    @Override
    public boolean clearAllPlaylists() {
        // Items are deleted before playlists. The return value reflects only deleted playlists, so
        // removing items alone reports false.
        int deleted = resolver.delete(((PlaylistItemColumns.PlaylistItemUris) null).buildPlaylistItemUri(identifier), null,null);
        if (Logger.isLoggable(3)){
            Logger.debug("Clearing all playlists. Deleted " + deleted + " items");
        }
        int deleted2 = resolver.delete(((PlaylistColumns.PlaylistUris) null).buildPlaylistUri(identifier), null,null);
        if (Logger.isLoggable(3)){
            Logger.debug("Clearing all playlists. Deleted " + deleted2 + " playlists");
        }
        return deleted2 > 0;
    }

    /**************************************
     * Playlist Worker initialization and Cleanup methods
     **************************************/

    /**
     * Initializes playlist processing.
     */
    @Override
    public synchronized void init() {
        // A pass over processing playlists runs before retries whenever any pending row exists.
        // Each retried item below triggers another pass.
        if (hasItems()) {
            setAutoDownload(false);
        }

        List<PlaylistItem> items = loadAllItems();
        if (items.size() > 0) {
            for (PlaylistItem item : items) {
                // retry items which are still pending
                if (item.isPending())  {
                    boolean hasPending = retryItemPlaylists(item);
                    if (hasPending) {
                        for (PlaylistItem endItem : items) {
                            if (endItem.getAssetId().equals(item.getAssetId())) {
                                // hasPending is true here, so the pending flag is cleared. The
                                // match is by asset id, so the loaded row for this asset in every
                                // playlist is cleared, not just the retried one.
                                updatePendingState(endItem.playlist, endItem, !hasPending);
                            }
                        }
                    }
                    setAutoDownload(false);
                }
            }
        }
    }


    /**
     * Resets playlist items left in the CREATE_IN_PROCESS state.<br>
     * These are reset based on whether or not the asset creation was successful.
     *
     */
    @Override
    public void stop() {
        Cursor items = null;
        try {
            items = resolver.query(uri, PlaylistItemColumns.columns,  PlaylistItemColumns.PlaylistItemSelections.ITEM_STATE_CREATING_SELECTION, null,null);
            if (items  != null && items.getCount() > 0) {
                // The count check above guarantees a first row, so the do-while body runs at least
                // once.
                items.moveToFirst();
                int col = items.getColumnIndex("assetId");
                int idCol = items.getColumnIndex("_id");
                do {
                    ContentValues vals =  new ContentValues();
                    // check if the asset exists
                    String idStr = items.getString(col);
                    int id =items.getInt(idCol);
                    Common.PlaylistItemStatus status;
                    // Any asset found under this id counts as created, whether or not it finished
                    // downloading.
                    boolean exists = (findAssetById(idStr) != null);
                    if (exists){
                        status = Common.PlaylistItemStatus.CREATED;
                    }
                    else {
                        // the asset was not created
                        status = Common.PlaylistItemStatus.CREATE_FAILED;
                    }
                    vals.put("itemState", status.ordinal());
                    // Updates the single row by its _id, leaving other rows for the same asset
                    // unchanged.
                    resolver.update(ContentUris.withAppendedId(uri, id), vals, null,null);
                }
                while(items.moveToNext());
            }

        }
        finally {
            if (items != null && !items.isClosed()) {
                items.close();
            }
        }
    }



    /**************************************
     * Playlist Worker runtime methods
     **************************************/
    /**
     * Initiates autodownload processing for all processing playlists
     * @param forcePlay not used by this method
     */
    @Override
    public void setAutoDownload(boolean forcePlay) {
        List<PlaylistWithItems> allQueues = getProcessingPlaylists();
        if (allQueues.size() == 0) {
            return;
        }
        for (PlaylistWithItems p : allQueues) {

            //we should drive off the items starting with the current and run through to the last
            // if we don't hit any failure then we mark the queue as no assets remaining
            boolean unPublished = false;
            for (PlaylistEntry item : p.getItems()) {
                if ((item.getStatus() == Common.PlaylistItemStatus.CREATE_FAILED) && !(item.isPending())) {
                    boolean bMatchDownload = false;
                    int tries = 0;
                    int maxTries = p.getItems().size();

                    // maxTries is the playlist's asset count, so a playlist of 5 assets allows at
                    // most 5 lookups for one failed item. Only a not-found result loops again;
                    // every other outcome leaves the loop or the method.
                    while ((bMatchDownload == false) && (tries < maxTries)) {
                        PendingPlaylistDownload nextAssetItem = buildPendingDownload((AutodownloadPlaylist) p, item, true);

                        if (nextAssetItem != null) {
                            //Assets should be unique so no need to check for duplicates
                            Map<String, PendingPlaylistDownload> pendingItems = new HashMap<>();
                            pendingItems.put(nextAssetItem.assetId, nextAssetItem);
                            tries++;
                            ProcessResult result = processNextDownloads(pendingItems);
                            if (result.notFound) {
                                continue;
                            }
                            // A cancel counts as a match so that the AUTODOWNLOAD_CANCELLED status
                            // set in processNextDownloads is not overwritten with
                            // NO_ASSETS_REMAINING below.
                            if (result.cancelled) {
                                bMatchDownload = true;
                                break;
                            }
                            // This returns from the whole method, so playlists after this one are
                            // not processed in this pass and their status is left unchanged.
                            if (result.tryAgainLater) {
                                return;
                            }
                            // No pending download means the asset already exists or the manager or
                            // provider was unavailable. Breaking here with no match marks the
                            // playlist NO_ASSETS_REMAINING.
                            if (result.getPendingDownloads() == null || result.getPendingDownloads().size() == 0) {
                                break;
                            }
                            // forcePlay true here keeps a failed create from calling
                            // setAutoDownload again from inside this loop.
                            createNextDownloads(result.getPendingDownloads(), true);
                            setPlaylistStatus((AutodownloadPlaylist) p, Common.PlaylistStatus.ACTIVE);
                            bMatchDownload = true;
                            break;
                        }
                        else {
                            break;
                        }
                    }
                    if (!bMatchDownload ){
                        setPlaylistStatus((AutodownloadPlaylist) p, Common.PlaylistStatus.NO_ASSETS_REMAINING);
                    }
                    // Set for every CREATE_FAILED item found, whatever happened to it. A playlist
                    // with no such item is marked NO_ASSETS_REMAINING below.
                    unPublished = true;
                }
            }
            //no failed items were found
            if (!unPublished) {
                setPlaylistStatus((AutodownloadPlaylist) p, Common.PlaylistStatus.NO_ASSETS_REMAINING);
            }
        }
    }


    /**
     * Resume playlist processing
     */
    @Override
    public void resume(){
        PlaylistWorker.startPlaylistProcessing(context, true);
    }


    /**
     * Notification when an asset in playlist, or a playback item has progressed
     * @param assetId the asset id
     * @param value value stored in the complete column
     */
    @Override
    public void updateProgress(String assetId, long value) {
        if (Logger.isLoggable(4)){
            Logger.info("updating download complete for playlist items with assetId: " + assetId);
        }
        Cursor items = null;
        try {
            items = resolver.query(uri, PlaylistItemColumns.columns, "assetId=?", new String[] { assetId}, null);
            if (items != null && items.getCount() > 0) {
                if (Logger.isLoggable(4)){
                    Logger.info("Marking " + items.getCount() + " playlist items as download complete for assetId: " + assetId);
                }
                boolean hasItem = items.moveToFirst();
                while (hasItem) {
                    long id = items.getLong(items.getColumnIndex("_id"));
                    // The stored ordinal indexes the enum directly. A value outside its range
                    // throws ArrayIndexOutOfBoundsException.
                    Common.PlaylistItemStatus state = Common.PlaylistItemStatus.values()[items.getInt(items.getColumnIndex("itemState"))];
                    items.getString(items.getColumnIndex("queueName"));
                    ContentValues vals = new ContentValues();
                    // Stores the value passed in. processNextDownloads passes the asset's
                    // completion time.
                    vals.put("complete", value);
                    if (state != Common.PlaylistItemStatus.CREATED) {
                        if (Logger.isLoggable(4)){
                            Logger.info("Found PlaylistItem not marked created. Marking as Created now. AssetId: " + assetId + " state: " + getPlaylistStatusName(state.ordinal()));
                        }
                        // mark the status as created.
                        vals.put("itemState", Common.PlaylistItemStatus.CREATED.ordinal());
                    }
                    resolver.update(ContentUris.withAppendedId(uri, id), vals, null, null);
                    hasItem = items.moveToNext();
                }

            }
        } finally {
            if (items != null && !items.isClosed()) {
                items.close();
            }

        }


    }

    /**
     * Set the engine used to look up and delete assets
     * @param engine the owning engine object
     */
    @Override
    public void setCleanupListener(EngineAssetManager engine) {
       this.engine = engine;
    }

    /**
     * Stores the playback date on all playlist items with the given asset id
     * @param id file identifier
     * @param value playback date to store
     * @return true if any item was updated
     */
    @Override
    public boolean hasProgress(String id, long value) {
        ContentValues values = new ContentValues();
        values.put("playbackDate", value);
        // Updates the row for this asset in every playlist, not one item.
        int count = resolver.update(uri, values, "assetId=?", new String[] {id});
        return count > 0;
    }

    /**
     * Updates a queue item in the database. Marks it as pending and records the timestamp. if requested
     * @param id the item id
     * @param increment true to mark the item pending and deleted, false to reset it
     * @param playbackTime values to save for playback progress or -1 if unknown
     * @param expired value stored in the expired column
     */
    @Override
    public void updateItem(String id, boolean increment, long playbackTime, boolean expired) {
        if (id == null) {
            return;
        }
        ContentValues vals = new ContentValues();
        if (increment) {
            vals.put("pending", true);
            // pendingDate comes from the push session's duration, not the system clock.
            vals.put("pendingDate", timeSource.getDuration());
            // The playbackDate value is stored times 1000; 90 is saved as 90000. Zero or -1 leaves
            // the stored playbackDate unchanged.
            if (playbackTime > 0) {
                vals.put("playbackDate", playbackTime * 1000);
            }
            vals.put("deleted", 1);
            vals.put("expired", expired);
        } else {
            // The reset branch clears state, completion and the deleted flag but leaves pending as
            // it was.
            vals.put("itemState", Common.PlaylistItemStatus.UNINITIALIZED.ordinal());
            vals.put("complete", 0);
            vals.put("deleted", 0);
        }

        // Only rows matching ASSET_CREATED_SELECTION for this id change, across every playlist of
        // this provider.
        resolver.update(((PlaylistItemColumns.PlaylistItemUris) null).buildPlaylistItemUri(identifier), vals, PlaylistItemColumns.PlaylistItemSelections.ASSET_CREATED_SELECTION,new String[] { id });
    }

    /**
     * Updates a playlist row
     * @param id the row id
     * @param values values to save
     * @return true if the item was successfully updated
     */
    @Override
    public boolean updateItemValues(int id, ContentValues values) {
        Uri single = ContentUris.withAppendedId(((PlaylistColumns.PlaylistUris) null).buildPlaylistUri(identifier),id);
        int vals = context.getContentResolver().update(single, values, null, null);
        return vals > 0;
    }

    /**
     * Set the state for an item
     * @param item the item to change
     * @param state the new state to set
     * @return true if exactly one row was updated
     */
    @Override
    public boolean setItemState(PlaylistEntry item, Common.PlaylistItemStatus state) {
        Uri pi = ContentUris.withAppendedId(((PlaylistItemColumns.PlaylistItemUris) null).buildPlaylistItemUri(identifier), item.getId());
        ContentValues values = new ContentValues();
        values.put("itemState", state.ordinal());
        int updated = context.getContentResolver().update(pi, values, null, null);
        if (updated > 0) {
            item.setStatus(state);
        }
        // The in-memory status changes whenever any row was updated, but true is returned only for
        // exactly one row.
        return (updated == 1);
    }

    /**
     * Restarts playlist processing when the engine reports state 1 more than 30 seconds after it last did
     * @param state VirtuosoEngineStatus object which holds the current status of the engine
     */
    @Override
    public void setEngineStatus(VirtuosoEngineStatus state) {
        // The first report of state 1 only records the time, because lastRunTime starts at -1. A
        // restart needs a gap over 30000 ms: reports at 0 and 45000 ms restart processing, but
        // reports at 0 and 20000 ms do not. Since every state-1 report moves lastRunTime, reports
        // that keep arriving less than 30 s apart never restart it.
        if (state.getState() == 1) {
            long now = System.currentTimeMillis();
            if (lastRunTime != -1 && (now - lastRunTime) > 30000) {
                PlaylistWorker.startPlaylistProcessing(context, false);
            }
            lastRunTime = now;
        }
    }

    /**
     * Linear scan over ordinals. Any value outside the enum gives "Unrecognised".
     */
    public String getPlaylistStatusName(int value) {
        for (Common.PlaylistStatus item : Common.PlaylistStatus.values()) {
            if (item.ordinal() == value) {
                return item.name();
            }
        }
        return "Unrecognised";
    }


    /**
     * Retry items in playlists this asset has previously been attempted in
     * @param item the item to retry
     * @return true if next downloads were created, the provider cancelled, or no playlists are found that need to process or retry this item
     */
     boolean retryItemPlaylists(PlaylistItem item) {
        boolean success = false;
        int tries = 0;
        int maxTries = 3;

        // A not-found result is retried up to 3 times. If all three are not found, or no pending
        // download comes back, the result is false.
        while ((tries < maxTries)) {
            tries++;
            Map<String, PendingPlaylistDownload> items = findPlaylistsForAsset(item);
            if (items == null) {
                if (Logger.isLoggable(4)){
                    Logger.info("Asset is not in any playlists: " + item.assetId);
                }
                success = true;
                break;
            }

            ProcessResult result = processNextDownloads(items);
            if (result.notFound) {
                continue;
            }
            if (result.cancelled) {
                success = true;
                break;
            }
            if (result.getPendingDownloads() != null && result.getPendingDownloads().size() != 0) {
                // forcePlay false means a failed create here starts a setAutoDownload pass.
                createNextDownloads(result.getPendingDownloads(), false);
                success = true;
            }
            break;
        }
        return success;
    }


    /**
     * Convenience class which houses an asset to create, including lists of all playlists which should be updated if its creation succeeds or fails
     *
     */
     private static class PendingPlaylistDownload {
        String assetId;
        AssetParams assetParams;
        ArrayList<AutodownloadPlaylist> playlists;
        ArrayList<PlaylistItem> items;

        PendingPlaylistDownload(String assetId, AutodownloadPlaylist p) {
            this.assetId = assetId;
            playlists = new ArrayList<AutodownloadPlaylist>();
            items = new ArrayList<PlaylistItem>();
            playlists.add(p);
            // The item is looked up by this download's asset id in the given playlist.
            items.add(findItem(p));
        }

        PlaylistItem findItem(AutodownloadPlaylist playlist) {
            PlaylistItem pi = null;
            for (PlaylistEntry item : playlist.items) {
                if (item.getAssetId().equals(assetId)) {
                    pi = (PlaylistItem)item;
                    break;
                }
            }
            return pi;
        }
        /**
         * Add a list of queues that will use this asset
         * @param addPlaylists The queue to add
         */
        void addPlaylists(ArrayList<AutodownloadPlaylist> addPlaylists) {
            for (AutodownloadPlaylist p : addPlaylists) {
                 // A playlist already listed is not added again, so each playlist contributes one
                 // item.
                 if (!playlists.contains(p)) {
                    playlists.add(p);
                    items.add(findItem(p));
                }
            }
        }
    }

    /**
     * Light weight return object which reports the result of processing the next item.
     */
     private static class ProcessResult {
        /**
         * True if request for next asset returned not found
         */
        boolean notFound = false;
        /**
         * True if user requested cancel on this queue
         */
        boolean cancelled = false;
        /**
         * True if a later retry was requested
         */
        boolean tryAgainLater = false;

        private ArrayList<PendingPlaylistDownload> pendingDownloads;

        /**
         * Returns the list of any assets that will require creation
         * @return the pending downloads, or null if none were added
         */
        public List<PendingPlaylistDownload> getPendingDownloads() {
            return pendingDownloads;
        }


        /**
         * Add a new item to the processing list
         * @param pending the pending download to add
         */
        public void addPendingDownload(PendingPlaylistDownload pending) {
            if (pendingDownloads == null) {
                pendingDownloads = new ArrayList<>();
            }
            pendingDownloads.add(pending);
        }

    };

    /**
     * Convenience class for capturing results of an asset create process and any timeout
     */
    private static class AssetCreateResult {
        /**
         * True if creation succeeded
         */
        boolean created;
        /**
         * True if creation was queued
         */
        boolean queued;
        /**
         * True if a queued create timed out
         */
        boolean timedOut;
    }



    /**
    * Convenience class which will report the results of the asset create
    */
    private static class AssetCreateObserver implements ISegmentedAssetFromParserObserver {
        private CountDownLatch latch;
        private ISegmentedAsset asset;
        ISegmentedAssetFromParserObserver observer;
        int resultCode;

        public AssetCreateObserver(CountDownLatch latch, ISegmentedAssetFromParserObserver observer) {
            this.latch = latch;
            this.asset = null;
            this.observer = observer;
        }

        /**
         * Records the new asset and result code, forwards them to the wrapped observer if any,
         * and releases the waiting latch
         *
         * @param theAsset   the asset or null if an error occurred
         * @param resultCode result code for the add process
         * @param errors     error flag forwarded to the wrapped observer
         */
        @Override
        public void onParserComplete(ISegmentedAsset theAsset, int resultCode, boolean errors) {
            this.asset = theAsset;
            this.resultCode = resultCode;
            if (observer != null) {
                // The wrapped observer is called before the latch is released, so it has finished
                // before the waiting thread in createAssetForItem carries on.
                observer.onParserComplete(theAsset, resultCode, errors);
            }
            // Both fields are written before countDown, and CountDownLatch makes those writes
            // visible to the thread returning from await.
            latch.countDown();
        }
    };
}
