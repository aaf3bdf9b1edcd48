package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.briridor.common.comms.internal.ServerResponse;
import com.briridor.virtuososdk.backplane.BackplaneAssetSync;
import com.briridor.virtuososdk.backplane.ScheduledRequestWorker;
import com.briridor.virtuososdk.backplane.data.AssetPermissionResponse;
import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IAssetPermission;
import com.briridor.virtuososdk.client.IAssetProvider;
import com.briridor.virtuososdk.client.IFile;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.client.IQueue;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.client.autodownload.IPlaylistManager;
import com.briridor.virtuososdk.client.builders.HLSAssetBuilder;
import com.briridor.virtuososdk.client.builders.MPDAssetBuilder;
import com.briridor.virtuososdk.client.database.Extensions;
import com.briridor.virtuososdk.cleanup.AssetCleanupTask;
import com.briridor.virtuososdk.database.impl.provider.AdVideoColumns;
import com.briridor.virtuososdk.download.DownloadEngine;
import com.briridor.virtuososdk.exceptions.AssetCreationFailedException;
import com.briridor.virtuososdk.internal.impl.AddAssetProcessor;
import com.briridor.virtuososdk.internal.interfaces.BaseEvent;
import com.briridor.virtuososdk.internal.interfaces.EngQueue;
import com.briridor.virtuososdk.internal.interfaces.EngServerSettings;
import com.briridor.virtuososdk.internal.interfaces.EngSettings;
import com.briridor.virtuososdk.internal.interfaces.EngineAssetManager;
import com.briridor.virtuososdk.internal.interfaces.IEngVFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.SegmentedFileObserver;
import com.briridor.virtuososdk.internal.interfaces.SettingsRegistry;
import com.briridor.virtuososdk.internal.interfaces.playlist.PlaylistController;
import com.briridor.virtuososdk.manager.ExpiryWorker;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.MediaFileSigner;

import app.download.model.DownloadableAsset;
import app.download.model.PushSessionState;
import app.clock.Logger;
import app.drm.DrmStatus.DownloadState;
import app.clock.StorageManager;
import app.storage.EventStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 *	<p>
 *	The ContentAssetManager manages an interface
 *	to the content provider which stores the information on the assets
 *	with which the SDK is operating. The authority for the content provider is passed in,
 *	so the behavior is controlled externally without any dependency on the provider itself.
 *	<p>
 *
 */
public class ContentAssetManager implements EngineAssetManager
{
	/**
	 * Root of every URI this class and its inner classes build; authorityUrl prefixes it with the
	 * content scheme.
	 */
	private final String authority;
	private final Context context;
	/**
	 * Single queue instance; getQueue and getQueue2 both hand it out, and pauseAsset and
	 * resumeAsset write through its setErrorType.
	 */
	private final ContentQueue queue;
	private final DownloadedAssetProvider downloadedProvider;
	private final DeferredAssetProvider deferredProvider;
	private final EventStore eventReporter;
	private final EngServerSettings settings;
	private final EngSettings deviceInfo;
	private final SettingsRegistry fileStore;
	/**
	 * Passed to AddAssetProcessor by both createMpdAsset and createHlsAsset.
	 */
	private SegmentedFileObserver assetStateListener;
	private BaseEvent downloadObserver;
	/**
	 * Its getOffset() supplies the timestamps written as modifyTime and creationTime on insert and
	 * as modifyTime in containsAsset.
	 */
	private final PushSessionState clock;
	/**
	 * Returned by getPlaylistManager and told about each asset before deleteAsset requests its
	 * removal.
	 */
	private PlaylistController playlistManager;

	/**
	 * Create an asset manager. The authority parameter is the authority for the
	 * asset manager content provider.
	 * @param context The context
	 * @param authority The authority
	 * @param eng	The eng
	 * @param asset_settings	The settings
	 * @param fileStore		The file store
	 * @param reporter	The reporter
	 * @param listener	The segmented file observer
	 * @param downloadObserver	The observer
	 * @param playlistController The playlist controller
	 * @param clock The clock
	 */
	public ContentAssetManager(@NonNull Context context, @NonNull String authority,
							   @NonNull EngSettings eng,
							   @NonNull EngServerSettings asset_settings,
							   @NonNull SettingsRegistry fileStore,
							   @NonNull EventStore reporter,
							   @NonNull SegmentedFileObserver listener,
							   @NonNull BaseEvent downloadObserver,
							   @NonNull PlaylistController playlistController,
							   @NonNull PushSessionState clock)
	{
		super();

		this.authority = authority;
		this.context = context;
		// ContentQueue's constructor only stores its two arguments, so building it before the
		// remaining fields are assigned reads none of them.
		this.queue = new ContentQueue(this, reporter);
		this.downloadedProvider = new DownloadedAssetProvider();
		this.deferredProvider = new DeferredAssetProvider();
		this.eventReporter = reporter;
		this.settings = asset_settings;
		this.deviceInfo = eng;
		this.fileStore = fileStore;
		this.assetStateListener = listener;
		this.downloadObserver = downloadObserver;
		this.clock = clock;
		this.playlistManager = playlistController;
		// Registers this manager as the controller's cleanup listener; it runs last, after every
		// field has been assigned.
		playlistController.setCleanupListener(this);
	}

	/**
	 * Utility to create authority string
	 * @param authority which application
	 * @return URL string
	 */
	final static String authorityUrl(final String authority)
	{
		return "content://" + authority;
	}

	/**
	 * Get the asset update URI
	 * @return URI
	 */
	final private Uri assetUpdateUri()
	{
		// Callers append the row id with ContentUris.withAppendedId, giving for example
		// ".../assets/update/42".
		return Uri.parse(authorityUrl(this.authority) + "/assets/update");
	}

	/**
	 * Get the asset delete URI
	 * @return URI
	 */
	final private Uri assetDeleteUri()
	{
		return Uri.parse(authorityUrl(this.authority) + "/assets/delete");
	}

	/**
	 * Get the asset expire URI
	 * @return URI
	 */
	final private Uri assetExpireUri()
	{
		return Uri.parse(authorityUrl(this.authority) + "/assets/expire");
	}

	/**
	 * Get the content URI
	 * @return URI
	 */
	final private Uri contentUri()
	{
		// Target of the insert in insertAsset; getUri exposes the same URI, while getContentUri
		// points at "/assets/root".
		return Uri.parse(ContentAssetManager.authorityUrl(this.authority) + "/content");
	}

	/**
	 * Get the update content URI
	 * @return URI
	 */
	final private Uri internalUpdateUri()
	{
		return Uri.parse(authorityUrl(this.authority) + "/internal/update");
	}

	/**
	 * Get the parser update URI
	 * @param authority which application
	 * @return URI
	 */
	final static Uri parserUpdateUri(final String authority)
	{
		return Uri.parse(authorityUrl(authority) + "/internal/parserupdate");
	}

	/**
	 * Get the silent update URI
	 * @return URI
	 */
	final private Uri silentUpdateUri()
	{
		// Used by updateQueueState when silent is true and by applyPermissionResult when the asset
		// is not permitted to queue.
		return Uri.parse(authorityUrl(authority) + "/internal/silentupdate");
	}

	/**
	 * Insert a new asset into the DB
	 * @param asset The asset you wish to insert
	 * @return always false
	 * @throws AssetCreationFailedException if the database insert fails
	 */
	private boolean insertAsset(DownloadableAsset asset) throws AssetCreationFailedException
	{
		// Callers in this class ignore the returned value; the useful outputs are the id set on
		// the asset and the thrown exception.
		boolean found = false;

		//generate local filename asset
		String localDir = MediaFileSigner.buildLocalPath(asset,deviceInfo,fileStore, context);

        // Type codes 4 and 1 match the contentType values that identifierFromCursor maps to
        // segmented and file identifiers; other types get no local path.
        if (asset.getType() == 4)
        {
            //special handling of paused state and file name for HLS
            ((IEngVSegmentedFile)asset).setManifestUrl(localDir);
            // The asset's folder is made with it: the parser writes the generated manifest there, and the
            // integrity scan drops an asset whose folder is gone.
            StorageManager.ensureDirectory(new File(localDir));
            // A status of -3 is not among the values pauseAsset accepts, so a freshly inserted
            // type-4 asset cannot be paused until its status changes.
            asset.setDownloadAttempts(-3);
            asset.setPaused(false);
        }
		else if (asset.getType() == 1)
        {
            ((IEngVFile)asset).setTempPath(localDir);
        }

		// One clock reading serves as the default playback value below and as both modifyTime and
		// creationTime, so the three match on a new row.
		long modifyTime = clock.getOffset();
		// Each -1 check below replaces an unset value with a default: here the clock offset is
		// stored through setPlaybackPosition.
		if(asset.getLastUpdated() == -1)
		{
			asset.setPlaybackPosition(modifyTime);
		}
		
		// An unset expiry time becomes Long.MAX_VALUE through setDeadline.
		if(asset.getExpiryTime() == -1)
		{
			asset.setDeadline(Long.MAX_VALUE);
		}
		
		// An unset duration takes the server settings' expiry window.
		if(asset.getDuration()==-1)
		{
			//Lifetime
			asset.setExpiry(settings.getExpiryWindow());
		}
	
		// An unset creation time makes the asset take the server settings' default file size.
		if(asset.getCreatedTime() == -1)
		{
			asset.setFileSize(settings.getDefaultFileSize());
		}

		// Built after the defaults are applied so they reach the row; the two puts that follow
		// overwrite any modifyTime or creationTime the asset itself supplied.
		ContentValues cv = toContentValues(asset);
		cv.put("modifyTime", modifyTime);
        cv.put("creationTime", modifyTime);

        if (Logger.isLoggable(3))
        {
            Logger.debug("inserting into db:  " + asset.getKey());
        }
        
		// The provider returns null when the insert fails, which becomes
		// AssetCreationFailedException.
		Uri uri = context.getContentResolver().insert(contentUri(), cv);

		if (uri == null)
		{
			throw new AssetCreationFailedException("DB creation error");
		}

		int id = Integer.parseInt(uri.getPathSegments().get(1));
		// The expiry worker is scheduled once the row exists, then the new id is stored on the
		// caller's asset object.
		ExpiryWorker.runExpiryForProcess(context);
		asset.setId(id);
		return found;
	}

	/**
	 * Request a delete of the asset through the content provider
	 * @param context The context
	 * @param target The target
	 * @param reason The reason
	 */
	private void requestDelete(Context context, int target, int reason)
	{
		if (Logger.isLoggable(4)) Logger.info("requesting delete on " + target);
		final ContentValues vals = new ContentValues();
		vals.put("delete_reason", reason);
		// An update, not ContentResolver.delete, is sent to the delete path with the reason
		// column; addAsset passes 0 and deleteAsset passes 1.
		context.getContentResolver().update(ContentUris.withAppendedId(assetDeleteUri(),target), vals, null, null);
	}

	private ContentValues toContentValues(@Nullable IAsset asset)
	{
		// A DownloadableAsset produces its own full column set; any other IAsset is mapped field
		// by field from the interface getters below.
		if(asset instanceof DownloadableAsset)
		{
			return ((DownloadableAsset)asset).toContentValues();
		}
		ContentValues cv = new ContentValues();
		if(asset != null)
		{
			// Columns are filled from the getters exactly as paired here; a null asset yields an
			// empty ContentValues.
			cv.put("firstPlayTime", asset.getWatchedTime());
			cv.put("description", asset.getTag());
			cv.put("startWindow", asset.getLastUpdated());
			cv.put("ead", asset.getDuration());
			cv.put("eap", asset.getCreatedTime());
			cv.put("endWindow", asset.getExpiryTime());
			cv.put("customHeaders",CommonUtil.bundleToJson(asset.getExtras(), "headers"));
			cv.put( "assetDownloadLimit", asset.getState());
			if(asset instanceof ISegmentedAsset)
			{
				// Segmented assets add their offsets, manifest URL, duration, variant count and
				// the isDownloaded flag as the fastplay column.
				ISegmentedAsset f = (ISegmentedAsset)asset;
				cv.put("bitrate", f.getStartOffset());
				cv.put("audio_bitrate",f.getEndOffset());
				cv.put("resolution", f.getManifestUrl());
				cv.put("targetDuration", f.getTotalDuration());
				cv.put("hlsFragmentCount", f.getVariantCount());
				cv.put( "assetDownloadLimit", asset.getState());
				cv.put( "fastplay", f.isDownloaded() );
			}
			else
			{
				boolean isFile = asset instanceof IFile;
			}
		}

		return cv;
	}

	/**
	 * Perform a paged query of the content provider
	 *
	 * @param provider the {@link IAssetProvider} parameter allows us to perform the same query on all sorts of provider
	 * @param sortOrder the sort order, or empty for ordering by id
	 * @return the identifiers found
	 */
	private List<IIdentifier> queryPaged(IAssetProvider provider, String sortOrder)
	{
		List<IIdentifier> list = new ArrayList<>();

		Cursor c = null;
		String filterData = sortOrder;

		// SQLite accepts a LIMIT clause appended to the ORDER BY text, so paging rides on the sort
		// order; a null or empty order becomes "_id ASC LIMIT 0, 250".
		if(TextUtils.isEmpty(sortOrder))
		{
			filterData = "_id ASC" + " LIMIT ";
		}
		else
		{
			filterData += " LIMIT ";
		}


		int offset = 0;
		// Fixed page size of 250 rows; offset grows by that amount per page.
		int limit = 250;
		String limitPaging = "" + offset + ", " + limit;
		String dataSort = filterData + limitPaging;


		try
		{
			c = provider.queryAssets(null, null, null, dataSort);

			// Paging stops at the first null or empty page. For 600 matching rows the queries use
			// offsets 0, 250, 500 and 750, returning 250, 250, 100 and 0 rows, so four queries run
			// and 600 identifiers are collected.
			while(c != null && c.getCount() > 0)
			{
				Logger.logWithTag(IAssetProvider.class.getName(), "retrieving paged results: [" + c.getCount() + ", " + limitPaging + "]");
				if(c.moveToFirst())
				{
					do
					{
						// Rows whose contentType is neither 1 nor 4 add a null entry, so callers
						// taking the first element may receive null.
						list.add(identifierFromCursor(c));
					} while(c.moveToNext());
				}

				offset += limit;
				limitPaging = offset + ", " + limit;
				dataSort = filterData + limitPaging;

				// Each page's cursor is closed before the next query replaces the reference.
				c.close();

				// Providers built on EmptyAssetProvider override only queryAssets, which is the
				// single method called here.
				c = provider.queryAssets(null, null, null, dataSort);
			}

		}
		catch(Exception e)
		{
			//cursor issue in getting cursor page
			if(Logger.isLoggable(3)) Logger.debug("Exception is gracefully handled.  Logging for tracking purposes.", e);
		}
		finally
		{
			// Covers the final cursor and any cursor left open when an exception ended the loop;
			// the identifiers gathered before the exception are still returned.
			if(c != null && !c.isClosed())
			{
				c.close();
			}
		}

		return list;
	}

    /**
	 * Build an identifier from the current cursor row
	 */
	private static IIdentifier identifierFromCursor(@NonNull Cursor c)
	{
		IIdentifier id = null;
		// Throws IllegalArgumentException when the cursor has no contentType column, so
		// projections used with this method must include it.
		int columnIndex = c.getColumnIndexOrThrow("contentType");
		int typeValue = c.getInt(columnIndex);
		// Type 1 rows go to fromFileCursor and type 4 rows to fromSegmentedCursor; any other value
		// is logged and null is returned.
		switch(typeValue)
		{
			case 1 :
				id = IdentifierFactory.fromFileCursor(c);
				break;
			case 4 :
				id = IdentifierFactory.fromSegmentedCursor(c);
				break;
			default :
				Logger.error("Unknown identifier type " + typeValue);
		}

		return id;
	}

	/**
	 * Update a single asset row; returns true if any row was changed.
	 */
	private boolean applyUpdate(Uri uri, ContentValues vals)
	{
		int i = 0;
		try
		{
			// Any exception from the provider is logged at debug level and leaves the count at
			// zero.
			i = context.getContentResolver().update(uri, vals, null, null);
		}
		catch (Exception e)
		{
			// Gracefully handle cursor exception.
			if (Logger.isLoggable(3)) Logger.debug("Exception is gracefully handled.  Logging for tracking purposes.", e);
		}

		// True only when at least one row changed; zero rows and exceptions both give false.
		return i <= 0 ? false : true;
	}

	/*
	 * Following section is almost entirely EngineAssetManager interface
	 */

	@Override
	public IPlaylistManager getPlaylistManager() {
		// Returns the controller given at construction, which is also registered for cleanup
		// callbacks.
		return playlistManager;
	}

	/**
	 * Deletes all assets on a background thread.
	 *
	 * {@inheritDoc}
	 */

	@Override
	public void deleteAllAssets(final boolean switchingUser, final boolean clearPlaybackPositions)
	{
		// The method returns as soon as the thread starts; observers learn of progress only
		// through the two notifications sent on the flush URIs.
		Thread deleteAll = new Thread(
			new Runnable()
			{

				@Override
				public void run()
				{
					// Notify that the flush is starting
					context.getContentResolver().notifyChange(Uri.parse(ContentAssetManager.authorityUrl(authority) + "/downloads/flush"), null);

					// Both flags are handed to the cleanup task unchanged; reset passes false for
					// both.
					AssetCleanupTask task = new AssetCleanupTask(switchingUser, clearPlaybackPositions, deviceInfo);
					task.configure(context,authority);
					task.execute();

					// Notify that the flush is complete
					context.getContentResolver().notifyChange(Uri.parse(ContentAssetManager.authorityUrl(authority) + "/downloads/flush_complete"), null);
				}

			}
		,"virtuosoDelete");

		deleteAll.start();
	}

	@Override
	public void pauseAsset(@Nullable IAsset asset)
	{
		if (asset != null)
		{
			int status = asset.getDownloadAttempts();

			// Only these six status values lead to a pause; the queue writes 9 as the error type,
			// the same value resumeAsset requires before acting.
			if ((status == -1) || (status == 15) || (status == 1) || (status == 2) || (status == 12)
					|| (status == 13))
			{
				queue.setErrorType(asset.getId(), 9);
			}
			else
			{
				// Any other status is only logged; nothing is written.
				if (Logger.isLoggable(4)) Logger.info("Pause download called on asset in invalid state " + DownloadState.statusName(asset.getDownloadAttempts()));
			}
		}
	}

	@Override
	public Cursor queryAssets(String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		final Uri uri = getContentUri();
		final ContentResolver resolver = context.getContentResolver();
		final Cursor managedCursor = resolver.query(uri, projection, selection, selectionArgs, sortOrder);
		// A null cursor from the resolver makes this line throw NullPointerException.
		managedCursor.setNotificationUri(resolver, uri);
		return managedCursor;
	}

	@Override
	public boolean containsAsset(@Nullable IAsset item)
	{
		// Writes the asset's editable metadata to its update path and returns whether a row
		// changed; a null item or zero changed rows gives false.
		if (item != null)
		{
			final ContentValues vals = new ContentValues();
			vals.put("modifyTime", this.clock.getOffset());
			vals.put("description", item.getTag());
			vals.put("endWindow", item.getExpiryTime());
			vals.put("startWindow", item.getLastUpdated());
            vals.put("eap", item.getCreatedTime());
            vals.put("ead", item.getDuration());
			vals.put("customHeaders", CommonUtil.bundleToJson(item.getExtras(),"headers"));
			vals.put("assetDownloadLimit", item.getState());
			vals.put("adSupport",item.getErrorCode());


			boolean ret = applyUpdate(ContentUris.withAppendedId(assetUpdateUri(),item.getId()), vals);
			if (ret)
			{

				// The expiry worker runs only after a successful update, since the expiry-related
				// columns may have changed.
				ExpiryWorker.runExpiryForProcess(context);
			}
			return ret;
		}
		return false;
	}

	@Override
	public void resumeAsset(@Nullable IAsset asset)
	{
		if (asset != null)
		{
			int status = asset.getDownloadAttempts();

			// Only status 9, the value pauseAsset writes, is resumed.
			if (status == 9)
			{
				int newStatus = 0;

				// A positive quality or a permitted stored permission gives status 1, otherwise
				// 15; e.g. quality 0.0 with a null permission resolves to 15.
				double prob = asset.getQuality();
				boolean permitted = prob > 0.0 || (asset.getPermission() != null && asset.getPermission().isPermitted());
				newStatus = permitted ? 1 : 15;

				queue.setErrorType(asset.getId(), newStatus);
			}
			else
			{
				if (Logger.isLoggable(4)) Logger.info("Resume download called on asset which is not in paused state : " + DownloadState.statusName(asset.getDownloadAttempts()));
			}
		}
	}

	@Override
	public int getPendingCount()
	{
		int count = 0;
		Cursor cursor = null;

		try
		{
			// Counts rows with fastplay set but not yet ready, using "/assets/root";
			// getBlockedFastPlay runs the same selection on the queue URI.
			cursor = context.getContentResolver().query(getContentUri(), new String[]{ "_id" }, "fastplay =1 AND fastPlayReady=0", null, null);
			if (cursor != null)
				count = cursor.getCount();
		}
		finally
		{
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}

		return count;
	}

	@NonNull
	@Override
	public List<String> getAssetIds(boolean includeDuplicates)
	{
		final List<String> tmpList = new ArrayList<>();

		// When the feature check fails the method returns an empty list without querying.
		if (!CommonUtil.isEnabledFor(settings, deviceInfo))
		{
			return tmpList;
		}

		Cursor cursor = null;
		int assetIdSlot = -1;
		int responseSlot = -1;
		try
		{
			// Only rows with errorType greater than -2 are considered.
			cursor = context.getContentResolver().query(Uri.parse(authorityUrl(authority) + "/content"), new String[]{ "assetId", "downloadPermissionResponse" }, "errorType >-2", null, null);
			if (cursor != null)
			{
				assetIdSlot = cursor.getColumnIndex("assetId");
				responseSlot = cursor.getColumnIndex("downloadPermissionResponse");
				while (cursor.moveToNext())
				{
					String assetId = cursor.getString(assetIdSlot);
					// The stored permission response is decoded from a base64 column; a permitted
					// response includes the id, a refused one drops it, and a row without a
					// response includes it.
					final IAssetPermission abr = (IAssetPermission) Extensions.AssetCursorWrapper.retrieveBase64Object(cursor, responseSlot);

					if (abr != null)
					{
						if (abr.isPermitted())
						{
							// With includeDuplicates false each id is kept once, checked with
							// List.contains, so the cost grows with the square of the row count.
							if (!includeDuplicates)
							{
								if (!tmpList.contains(assetId))
								{
									tmpList.add(assetId);
								}
							}
							else
							{
								tmpList.add(assetId);
							}
						}
					}
					else
					{
						tmpList.add(assetId);
					}
				}
			}
		}
		finally
		{
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}

		return tmpList;
	}

	@NonNull
	@Override
	public List<String> getAllAssetIds(boolean includeDuplicates)
	{
		final List<String> tmpList = new ArrayList<>();

		Cursor cursor = null;
		try
		{
			// Same errorType filter as getAssetIds, but without the feature check or any
			// permission filtering.
			cursor = context.getContentResolver().query(Uri.parse(authorityUrl(authority) + "/content"), new String[]{ "assetId" }, "errorType >-2", null, null);
			if (cursor != null)
			{
				int assetIdSlot = cursor.getColumnIndex("assetId");
				while (cursor.moveToNext())
				{
					String assetId = cursor.getString(assetIdSlot);
					if (!includeDuplicates)
					{
						if (!tmpList.contains(assetId))
						{
							tmpList.add(assetId);
						}
					}
					else
					{
						tmpList.add(assetId);
					}
				}
			}
		}
		finally
		{
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}

		return tmpList;
	}

	@Nullable
	@Override
	public IIdentifier findAssetById(@NonNull String assetId)
	{
		// Pages through the rows under "/content/cid/<assetId>"; the null sort order means "_id
		// ASC", so the first element is the matching row with the lowest _id.
		List<IIdentifier> list = queryPaged(new EmptyAssetProvider()
		{
			@Override
			public Cursor queryAssets(String[] projection, String selection, String[] selectionArgs, String sortOrder)
			{
				return context.getContentResolver().query(Uri.parse(authorityUrl(authority) + "/content/cid/" + assetId), projection, selection, selectionArgs, sortOrder);
			}
		}, null);

		IIdentifier response = null;

		if (!list.isEmpty())
		{
			response = list.get(0);
		}

		return response;
	}

	@Override
	public Cursor queryAll()
	{
		return queryAssets(null, null, null, null);
	}

	@Override
	public void reset()
	{
		// Same as deleteAllAssets(false, false), so the reset runs on a background thread and
		// returns at once.
		this.deleteAllAssets(false, false);
	}

	@Override
	public void createMpdAsset(final MPDAssetBuilder.MPDAssetParams params)
	{
		// MPD and HLS creation share one processor; only the parameter type differs.
		AddAssetProcessor.startProcessing(params, this, this.assetStateListener);
	}

	@Override
	public void createHlsAsset(final HLSAssetBuilder.HLSAssetParams params)
	{
		AddAssetProcessor.startProcessing(params, this, this.assetStateListener);
	}

	@Override
	public IIdentifier get(int id)
	{
		final int finalId = id;
		// Looks up one row by its numeric row id under "/content/<id>" and returns the first
		// identifier, or null when none is found.
		List<IIdentifier> list = queryPaged(new EmptyAssetProvider()
		{
			@Override
			public Cursor queryAssets(String[] projection, String selection, String[] selectionArgs, String sortOrder)
			{
				return context.getContentResolver().query(ContentUris.withAppendedId(Uri.parse(ContentAssetManager.authorityUrl(authority) + "/content"), finalId), projection, selection, selectionArgs, sortOrder);
			}
		}, null);

		IIdentifier response = null;

		if (!list.isEmpty())
		{
			response = list.get(0);
		}

		return response;
	}

	@Override
	public boolean isPlayable(DownloadableAsset asset)
	{
		boolean ret = false;
		final ContentValues vals = new ContentValues();
		// Only the first-play time is written; a successful write triggers an expiry run as in
		// containsAsset.
		vals.put("firstPlayTime", asset.getWatchedTime());
		ret = applyUpdate(ContentUris.withAppendedId(assetUpdateUri(),asset.getId()), vals);
		if (ret)
		{
			ExpiryWorker.runExpiryForProcess(context);
		}
		return ret;
	}

	@Override
	public boolean isQueued(DownloadableAsset asset)
	{
		// Sends the asset's full column set to the parser update path.
		return applyUpdate(ContentUris.withAppendedId(parserUpdateUri(authority), asset.getId()), asset.toContentValues());
	}

	@Override
	public boolean updateQueueState(DownloadableAsset asset, boolean silent)
	{
		// Both paths receive the full column set; only the URI, silent or internal, changes.
		return applyUpdate(ContentUris.withAppendedId(silent ? silentUpdateUri() : internalUpdateUri(), asset.getId()), asset.toContentValues());
	}

	@Override
	public long getStorageUsed()
	{
		// Takes the byte total summed by getFreeSpaceRatio, converts it to megabytes and truncates
		// it to a long.
		return (long) CommonUtil.fromBytesToMb(getFreeSpaceRatio());
	}

	@Override
	public final Uri getContentUri()
	{
		// Query root for queryAssets and queryFiltered; it differs from getUri, which points at
		// "/content".
		return Uri.parse(authorityUrl(authority) + "/assets/root");
	}

	@Override
	public Uri getUri()
	{
		return contentUri();
	}

	/*
	 * Base provider whose queries return nothing; callers override queryAssets
	 */
	static class EmptyAssetProvider implements IAssetProvider
	{
		/**
		 * Every method returns null; queryPaged treats a null cursor as the end, so an instance
		 * whose queryAssets is not overridden yields an empty list.
		 */
		EmptyAssetProvider() {}

		@Override public Cursor queryAssets(String[] projection, String selection, String[] selectionArgs, String sortOrder) { return null; }

		@Override public Cursor queryAll() { return null; }
		@Override public Uri getContentUri() { return null; }
		@Override public Cursor queryFiltered(String[] projection, String selection, String[] selectionArgs) { return null; }
	}

	/*
	 * Following section is IAssetProvider for deferred assets
	 */
	public final class DeferredAssetProvider implements IAssetProvider
	{
		/**
		 * Queries "/assets/deferred"; getAssetProvider returns this instance.
		 */
		@Override
		public Cursor queryAssets(String[] projection, String selection, String[] selectionArgs, String sortOrder)
		{
			final Uri uri = getContentUri();
			final ContentResolver res = context.getContentResolver();
			final Cursor managedCursor = res.query(uri, projection, selection, selectionArgs, sortOrder);
			// A null cursor from the resolver makes this line throw NullPointerException.
			managedCursor.setNotificationUri(res, uri);
			return managedCursor;
		}
		@Override
		public Cursor queryAll() 
		{
			return queryAssets(null, null, null, null);
		}
		@Override
		public final Uri getContentUri()
		{
			return Uri.parse(ContentAssetManager.authorityUrl(authority) + "/assets/deferred");
		}
		@Override
		public Cursor queryFiltered(String[] projection, String selection, String[] selectionArgs)
		{
			return queryAssets(projection, selection, selectionArgs, null);
		}
		
	}
	
	/*
	 * Following section is IAssetProvider for downloaded assets
	 */
	public final class DownloadedAssetProvider implements IAssetProvider
	{
		/**
		 * Queries "/assets/downloaded"; getAssetRepository returns this instance.
		 */
		@Override
		public Cursor queryAssets(String[] projection, String selection, String[] selectionArgs, String sortOrder)
		{
			final Uri uri = getContentUri();
			final ContentResolver res = context.getContentResolver();
			final Cursor managedCursor = res.query(uri, projection, selection, selectionArgs, sortOrder);
			managedCursor.setNotificationUri(res, uri);
			return managedCursor;
		}
		@Override
		public Cursor queryAll() 
		{
			return queryAssets(null, null, null, null);
		}
		@Override
		public final Uri getContentUri()
		{
			return Uri.parse(ContentAssetManager.authorityUrl(authority) + "/assets/downloaded");
		}
		@Override
		public Cursor queryFiltered(String[] projection, String selection, String[] selectionArgs)
		{
			return queryAssets(projection, selection, selectionArgs, null);
		}
		
	}

	/**
	 * Create an HLS asset and insert it into database
	 *
	 * @throws AssetCreationFailedException if the database insert fails
	 */
	@Override
	public VirtuosoSegmentedFile createSegmentedAsset(@NonNull String title,
											   @Nullable String url,
											   @Nullable String tag,
											   boolean drmEnabled,
											   boolean encrypted,
											   boolean cellEnabled,
											   int priority,
											   int minBitrate,
											   long expiry,
											   long fileSize,
											   long deadline,
                								   long lifetime,
												   int downloadPermitted)
			throws AssetCreationFailedException
	{
		// Builds the file through the HLS factory, applies the arguments, then inserts it so the
		// returned object already carries its row id.
		VirtuosoSegmentedFile asset = VirtuosoSegmentedFile.createHlsFile(title, tag, drmEnabled, encrypted);

		if (url != null) {
			asset.setUrl(url);
		}

		asset.setAllowCellular(cellEnabled);
		asset.setPriority(priority);
		asset.setExpiry(expiry);
		asset.setFileSize(fileSize);
		// Arguments reach the setters as written here: deadline goes to setPlaybackPosition and
		// lifetime to setDeadline.
		asset.setPlaybackPosition(deadline);
		asset.setDeadline(lifetime);
		asset.setPermissionCode(downloadPermitted);
		// When cellular use is allowed the event store's removeDownload is called with the new
		// asset's id and uuid before the insert.
		if (cellEnabled)
		{
			eventReporter.removeDownload(asset.assetId, asset.uuid);
		}


		asset.minBitrate = minBitrate;
		// This fixed header is set only on assets made here, not in createAsset.
		asset.setHeader("VOD", "U3");

		// Insert into database straight away

		insertAsset(asset);

		// Return the asset - this does not mean it
		// is queued - just added to the local file
		// system
		return asset;
	}


	/**
	 * Create a segmented asset and insert it into database
	 *
	 * @throws AssetCreationFailedException if the database insert fails
	 */
	@Override
	public VirtuosoSegmentedFile createAsset(@NonNull String title,
									  @Nullable String url,
									  @Nullable String tag,
									  boolean drmEnabled,
									  boolean cellEnabled,
									  int priority,
									  int minBitrate,
									  int maxBitrate,
									  long expiry,
									  long fileSize,
									  long deadline,
									  long lifetime,
									  int downloadPermitted)
			throws AssetCreationFailedException
	{
		// Same flow as createSegmentedAsset but through the segmented-file factory, with a maximum
		// bitrate and without the extra header.
		VirtuosoSegmentedFile asset = VirtuosoSegmentedFile.createSegmentedFile(title, tag, drmEnabled);

		if (url != null) {
			asset.setUrl(url);
		}

		asset.setAllowCellular(cellEnabled);
		asset.setPriority(priority);
		asset.minBitrate = minBitrate;
		asset.maxBitrate = maxBitrate;
		asset.setExpiry(expiry);
		asset.setFileSize(fileSize);
		asset.setPlaybackPosition(deadline);
		asset.setDeadline(lifetime);
		asset.setPermissionCode(downloadPermitted);

		if (cellEnabled)
		{
			eventReporter.removeDownload(asset.assetId, asset.uuid);
		}

		// Insert into database straight away

		insertAsset(asset);

		// Return the asset - this does not mean it
		// is queued - just added to the local file
		// system
		return asset;
	}


	/*
	 * Contained queue
	 */
	public final class ContentQueue implements EngQueue
	{
		private final EngineAssetManager manager;
		/**
		 * Used by applyPermissionResult and resetMaxErrors; the parameter is nullable, but
		 * applyPermissionResult calls removeAsset on it after a permitted queue.
		 */
		private final EventStore reporter;

		public ContentQueue(@NonNull EngineAssetManager am, @Nullable EventStore reporter)
		{
			this.manager = am;
			this.reporter = reporter;
		}

		private final Uri queueAddUri()
		{
			return Uri.parse(ContentAssetManager.authorityUrl(authority) +
					"/queue/add" + queueSuffix());
		}

		private final Uri parseCompleteUri()
		{
			return Uri.parse(ContentAssetManager.authorityUrl(authority) +
					"/internal/parsecomplete"
							);
		}

		private final Uri silentDownloaderUri()
		{
			return Uri.parse(ContentAssetManager.authorityUrl(authority) +
					"/internal/downloadersilentupdate"
							);
		}

		private final Uri downloaderUpdateUri()
		{
			return Uri.parse(ContentAssetManager.authorityUrl(authority) +
					"/internal/downloaderupdate"
							);
		}

		private final Uri downloadCompleteUri()
		{
			return Uri.parse(ContentAssetManager.authorityUrl(authority) +
					"/download/complete" + queueSuffix()
							);
		}

		private final Uri downloadErrorUri()
		{
			return Uri.parse(ContentAssetManager.authorityUrl(authority) +
					"/download/error" + queueSuffix()
							);
		}

		private final Uri maxErrorUri()
		{
			return Uri.parse(ContentAssetManager.authorityUrl(authority) +
					"/download/maxerror" + queueSuffix()
							);
		}

		private final Uri nextDownloadUri()
		{
			return Uri.parse(ContentAssetManager.authorityUrl(authority) +
					"/download/next" + queueSuffix()
							);
		}

		private final Uri queuePauseUri()
		{
			return Uri.parse(ContentAssetManager.authorityUrl(authority) +
					"/queue/pause"
							);
		}

		private final Uri resetUriWithSuffix(String suffix)
		{
			return Uri.parse(ContentAssetManager.authorityUrl(authority) +
					"/queue/reset" + suffix
							);
		}

		private final Uri resetUri()
		{
			return Uri.parse(ContentAssetManager.authorityUrl(authority) +
					"/queue/reset" + queueSuffix()
							);
		}

		@Override
		@NonNull
		public final Uri getQueueUri()
		{
			return Uri.parse(ContentAssetManager.authorityUrl(authority) + "/content");
		}

		@Override
		public void requestPermission(@NonNull IAsset asset, @Nullable IQueue.IQueuedAssetPermissionObserver o, boolean isUserInitiated)
		{
			// Always queues at the end, position Integer.MAX_VALUE, and passes the caller's flag
			// through to decide whether the server is asked.
			queueAtPosition(asset, Integer.MAX_VALUE, o, isUserInitiated);
		}

		@Override
		public int getMaxErrored()
		{
			int count = 0;
			Cursor cursor = null;

			try
			{
				// Counts queued rows with errorCount above 2, which includes rows given errorCount
				// 3 by applyPermissionResult.
				cursor = context.getContentResolver().query(getContentUri(), new String[]{ "_id" }, "errorCount>2", null, null);
				if (cursor != null)
					count = cursor.getCount();
			}
			finally
			{
				if (cursor != null && !cursor.isClosed())
					cursor.close();
			}

			return count;
		}

		@Override
		public int getMaxErroredMac()
		{
			int count = 0;
			Cursor cursor = null;

			try
			{
				// Counts queued rows whose stored download permission code is -64.
				cursor = context.getContentResolver().query(getContentUri(), new String[]{ "_id" }, "downloadPermissionCode=-64", null, null);
				if (cursor != null)
					count = cursor.getCount();
			}
			finally
			{
				if (cursor != null && !cursor.isClosed())
					cursor.close();
			}

			return count;
		}

		@Override
		public boolean isEnqueued(@NonNull DownloadableAsset asset)
		{
			Uri uri = null;
			// The error count from getMaxSize selects the path: at or above
			// DownloadEngine.MAX_REPETITIVE_NETWORK_ERRORS the max-error path, otherwise the
			// ordinary error path.
			if (asset.getMaxSize() >= DownloadEngine.MAX_REPETITIVE_NETWORK_ERRORS)
			{
				uri = maxErrorUri();
			}
			else
			{
				uri = downloadErrorUri();
			}
			return applyUpdate(ContentUris.withAppendedId(uri, asset.getId()), toContentValues(asset));
		}

		@Override
		public void clearQueue()
		{
			try
			{
				// The four queue-wide operations share the reset path with different suffixes:
				// "mda" here, "mac" for pause, "perm" for resume and "mad" for refresh; failures
				// are only logged.
				context.getContentResolver().update(resetUriWithSuffix("mda"), new ContentValues(), null, null);
			}
			catch (Exception e)
			{
				// Gracefully handle cursor exceptions
				if (Logger.isLoggable(3))
				{
					Logger.debug("Exception is gracefully handled.  Logging for tracking.", e);
				}
			}
		}

		@Override
		public int getBlockedFastPlay()
		{
			int count = 0;
			Cursor cursor = null;

			try
			{
				cursor = context.getContentResolver().query(getContentUri(), new String[]{ "_id" }, "fastplay =1 AND fastPlayReady=0", null, null);
				if (cursor != null)
					count = cursor.getCount();
			}
			finally
			{
				if (cursor != null && !cursor.isClosed())
					cursor.close();
			}

			return count;
		}

		@Override
		public int getAssetState(int assetId)
		{
			int retVal = -1;
			Cursor cursor = null;

			try
			{
				// Returns the contentState column of the row under "/content/<id>", or -1 when
				// there is no row or the query fails.
				cursor = context.getContentResolver().query(ContentUris.withAppendedId(Uri.parse(ContentAssetManager.authorityUrl(authority) + "/content"), assetId), new String[]{ "contentState" }, null, null, null);
				if (cursor != null && cursor.moveToFirst())
				{
					retVal = cursor.getInt(0);
					cursor.close();
				}
			}
			catch (Exception e)
			{
				Logger.error("Problem retrieving state", e);
			}
			finally
			{
				if (cursor != null && !cursor.isClosed())
					cursor.close();
			}

			return retVal;
		}

		@Override
		public final Uri getAssetsUri()
		{
			return Uri.parse(ContentAssetManager.authorityUrl(authority) + "/queue/observerchange");
		}

		@Override
		public Cursor queryAssets(String[] projection, String selection, String[] selectionArgs, String sortOrder)
		{
			final Uri uri = getContentUri();
			final ContentResolver res = context.getContentResolver();

			final Cursor managedCursor = res.query(uri, projection, selection, selectionArgs, sortOrder);
			managedCursor.setNotificationUri(res, uri);
			return managedCursor;
		}

		@Override
		public Cursor queryAll()
		{
			return queryAssets(null, null, null, null);
		}

		@NonNull
		@Override
		public final Uri getContentUri()
		{
			// The queue's own query root; getQueueUri returns "/content" instead, which
			// resetMaxErrors uses to look up a single row.
			return Uri.parse(ContentAssetManager.authorityUrl(authority) + "/queue/queuedAssets");
		}


		@Override
		public List<IIdentifier> getIdentifiers()
		{
			// Pages through the internal queued-assets path in queue order, 250 rows at a time.
			return queryPaged(new EmptyAssetProvider()
			{
				@Override
				public Cursor queryAssets(String[] projection, String selection, String[] selectionArgs, String sortOrder)
				{
					return context.getContentResolver().query(queuedAssetsInternalUri(), projection, selection, selectionArgs, sortOrder);
				}
			}, "queuePosition ASC");
		}


		@Override
		public  void enqueue(@NonNull IAsset asset)
		{
			int count = 0;
			ContentValues vals = toContentValues(asset);
			// Marks parsing complete; on success the row is read back so the caller's object takes
			// the status, completion flag and retry count the provider set. The copy-back casts
			// require a DownloadableAsset.
			count = context.getContentResolver().update(ContentUris.withAppendedId(parseCompleteUri(), asset.getId()), vals, null, null);
			if (count > 0)
			{
				DownloadableAsset asset_copy = (DownloadableAsset) ContentAssetManager.this.get(asset.getId());
				DownloadableAsset dl_asset = (DownloadableAsset)asset;
				dl_asset.setDownloadAttempts(asset_copy.getDownloadAttempts());
				if (Logger.isLoggable(3)) Logger.debug("After marking parse complete, download status : " + asset_copy.getDownloadAttempts());
				dl_asset.setPaused(asset_copy.isComplete());
				dl_asset.setRetryCount(asset_copy.getRetryCount());
			}
			else
			{
				Logger.warning("Could not set parse complete on asset: " + asset.getId());
			}
		}

		@Override
		public boolean isPermitted(@NonNull DownloadableAsset asset)
		{
			// Sends the asset's column set to the download-complete path; the result is whether a
			// row changed.
			return applyUpdate(ContentUris.withAppendedId(downloadCompleteUri(), asset.getId()), toContentValues(asset));
		}

		@Override
		public void remove(int assetId)
		{
			// Removal is a delete on the queue-add path of the row, with the same rpq suffix.
			context.getContentResolver().delete(ContentUris.withAppendedId(queueAddUri(), assetId), null, null);
		}

		@Override
		public void pauseQueue()
		{
			try
			{
				context.getContentResolver().update(resetUriWithSuffix("mac"), new ContentValues(), null, null);
			}
			catch (Exception e)
			{
				// Gracefully handle cursor exceptions
				if (Logger.isLoggable(3))
				{
					Logger.debug("Exception is gracefully handled.  Logging for tracking.", e);
				}
			}

		}

		@Override
		public void enqueueAtEnd(@NonNull IAsset asset)
		{
			// Appends at the end with no observer; enqueueAtPosition always asks the server,
			// passing true.
			enqueueAtPosition(asset, Integer.MAX_VALUE, null);
		}

		@Override
		public void resumeQueue()
		{
			try
			{
				context.getContentResolver().update(resetUriWithSuffix("perm"), new ContentValues(), null, null);
			}
			catch (Exception e)
			{
				// Gracefully handle cursor exceptions
				if (Logger.isLoggable(3))
				{
					Logger.debug("Exception is gracefully handled.  Logging for tracking.", e);
				}
			}
		}

		@Override
		public int getMaxErroredMda()
		{
			int count = 0;
			Cursor cursor = null;

			try
			{
				cursor = context.getContentResolver().query(getContentUri(), new String[]{ "_id" }, "downloadPermissionCode=-61", null, null);
				if (cursor != null)
					count = cursor.getCount();
			}
			finally
			{
				if (cursor != null && !cursor.isClosed())
					cursor.close();
			}

			return count;
		}

		@Override
		public boolean updateItem(@NonNull DownloadableAsset asset, boolean chainPermission)
		{
			// The flag picks the silent downloader path over the ordinary one; both receive the
			// full column set.
			return applyUpdate(ContentUris.withAppendedId(chainPermission ? silentDownloaderUri() : downloaderUpdateUri(), asset.getId()), asset.toContentValues());
		}

		/**
		 * Adds asset at position.
		 *
		 * @param asset Asset to add
		 * @param pos Position to add asset at
		 */
		public void enqueueAtPosition(@NonNull IAsset asset, int pos, @Nullable IQueue.IQueuedAssetPermissionObserver observer)
		{
			queueAtPosition(asset, pos, observer, true);
		}

		@Nullable
		@Override
		public IIdentifier getCurrentIdentifier()
		{
			IIdentifier id = null;
			Cursor cursor = null;

			try
			{
				// Takes the first row of the next-download path in queue order; null when there is
				// none or the query throws.
				cursor = context.getContentResolver().query(nextDownloadUri(), null, null, null, "queuePosition ASC");
				if (cursor != null && cursor.moveToFirst())
				{
					id = identifierFromCursor(cursor);
				}
			}
			catch (Exception e)
			{
				// Gracefully handle cursor exceptions
				if (Logger.isLoggable(3))
				{
					Logger.debug("Exception is gracefully handled.  Logging for tracking.", e);
				}
			}
			finally
			{
				if (cursor != null && !cursor.isClosed())
					cursor.close();
			}

			return id;
		}

		private final String queueSuffix() {
			// Appended to the add, complete, error, max-error, next and per-asset reset paths.
			return settings.isRpqEnabled() ? "rpq" : "";
		}

		public void queueAtPosition(@Nullable IAsset asset, int pos, @Nullable IQueue.IQueuedAssetPermissionObserver o, boolean observerInitiated)
		{
			// A null asset is refused, and the observer, if any, gets not queued, not queueable
			// and code -1.
			if (asset == null)
			{
				Logger.warning("AddAt called with null asset");
				if (o != null) {
					o.onPermissionResult(false, false, asset, -1);
				}
				return;
			}

			// Assets for which isDownloaded is true are refused the same way.
			if (asset.isDownloaded())
			{
				Logger.warning("AddAt called with an asset configured for fastplay");
				if (o != null) {
					o.onPermissionResult(false, false, asset, -1);
				}
				return;
			}
			
			// The permission check runs on the looper; wait for its result
			FutureTask<IAssetPermission> result = new FutureTask<IAssetPermission>(new PermissionRequest((DownloadableAsset)asset, observerInitiated));
			// get() blocks the calling thread until the looper has run the request; an exception
			// from either step is printed and the observer is not called.
			CommonUtil.postToLooper(result);
			
			try 
			{
				applyPermissionResult(asset, pos, result.get().getPermissionCode(), o);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		private void applyPermissionResult(@NonNull IAsset asset, int pos, int permissionCode, IQueue.IQueuedAssetPermissionObserver o)
		{
			// Codes -1, 0, 13, 14 and 17 allow queueing; Integer.MAX_VALUE does too, but only
			// while rpq is disabled.
			boolean didQueue = isPermittedCode(permissionCode);
			ContentValues values = toContentValues(asset);
			DownloadableAsset dlAsset = (DownloadableAsset) asset;

			// A failure count of -1 leaves the permission columns unwritten in the permitted
			// branch.
			int queueErrorStatus = dlAsset.getFailureCount();

			if (didQueue)
			{
				values.put("queuePosition", pos);

				if (queueErrorStatus != -1)
				{
					values.put("downloadPermissionCode", queueErrorStatus);

					// For example a value of -62 stores -62 as the permission code, the asset's
					// status as errorType and 3 as errorCount, so both getMaxErroredMad and
					// getMaxErrored count the row.
					if (queueErrorStatus != 0)
					{
						// Permitted but with an error code: record the asset's status as the error type
						values.put("errorType", asset.getDownloadAttempts());

						// These codes mark the asset as having reached the retry limit
						if (queueErrorStatus == -62 ||
								queueErrorStatus == -300 ||
								queueErrorStatus == -64)

							values.put("errorCount", 3);
					}

					values.put("downloadPermissionResponse", dlAsset.getLocalPath());
				}
				// Permitted rows are marked pending; the refused branch writes false.
				values.put("pending", true);

				// The queue position travels in the values; on success the row is read back as in
				// enqueue so the caller's object reflects the provider's changes.
				int affectedCount = context.getContentResolver().update(ContentUris.withAppendedId(queueAddUri(), asset.getId()), values, null, null);
				if (affectedCount > 0)
				{
					DownloadableAsset asset_copy = (DownloadableAsset) ContentAssetManager.this.get(asset.getId());
					dlAsset.setDownloadAttempts(asset_copy.getDownloadAttempts());
					dlAsset.setPaused(asset_copy.isComplete());
					dlAsset.setRetryCount(asset_copy.getRetryCount());
				}

				// The expiry worker runs and the event store's removeAsset is called even when no
				// row changed.
				ExpiryWorker.runExpiryForProcess(context);

				reporter.removeAsset(asset.getFilePath(), asset.getKey());
			}
			else
			{
				// If we're not permitted to queue then update the download permission code and download permission response
				values.put("downloadPermissionCode", queueErrorStatus);
				values.put("downloadPermissionResponse", dlAsset.getLocalPath());
				values.put("pending", false);

				// Refusal is recorded through the silent path, and anything other than exactly one
				// changed row is logged.
				int affectedCount = context.getContentResolver().update(ContentUris.withAppendedId(silentUpdateUri(), asset.getId()), values, null, null);
				if (affectedCount != 1)
				{
					Logger.warning("Could not update asset after permissions prevented queuing: " + asset.getKey());
				}
			}

			if (Logger.isLoggable(3))
			{
				IAssetPermission response = asset.getPermission();
				if (response != null)
				{
					// Code 16 on the stored response uses that response's own name; otherwise the
					// name is looked up from the code being applied.
					String permissionReason = response.getPermissionCode() == 16 ? response.getPermissionName() : IAssetPermission.PermissionCode.getName(permissionCode);
					Logger.debug("Permission check: response " + (didQueue ? "" : "not ") + "permitted. Download permission: " + permissionReason + ". Response: " + response);
				}
			}

			if (o != null)
			{
				// Both flags come from the same code, e.g. 13 gives queued true but queueable
				// false, while 0 gives true for both.
				o.onPermissionResult(didQueue, isQueueableCode(permissionCode), asset, permissionCode);
			}
		}

		private boolean isQueueableCode(int permissionCode)
		{
			// Only -1 and 0 count as queueable, a subset of the permitted codes; Integer.MAX_VALUE
			// counts only while rpq is disabled.
			switch (permissionCode) {
				case -1:
				case 0:
					return true;
				default:
					// an unset code only counts when rpq is not enabled
					return permissionCode == Integer.MAX_VALUE && !settings.isRpqEnabled();
			}
		}

		private boolean isPermittedCode(int permissionCode)
		{
			switch (permissionCode) {
				case -1:
				case 0:
				case 13:
				case 14:
				case 17:
					return true;
				default:
					// an unset code only counts when rpq is not enabled
					return permissionCode == Integer.MAX_VALUE && !settings.isRpqEnabled();
			}
		}

		private final Uri queuedAssetsInternalUri()
		{
			return Uri.parse(authorityUrl(authority) + "/internal/queue/queuedAssets");
		}

		// Requests download permission for an asset being queued
		private final class PermissionRequest implements Callable<IAssetPermission>
		{
			private final DownloadableAsset asset;
			private final boolean forceRequest;

			PermissionRequest(DownloadableAsset asset, boolean forceRequest)
			{
				this.asset = asset;
				this.forceRequest = forceRequest;
			}

			@Override
			public IAssetPermission call() throws Exception
			{
				// Evaluated first; when the asset may not download under the current settings no
				// server request is made.
				boolean cellBlocked = !CommonUtil.checkDownloadAllowed(asset, settings, deviceInfo);
				
				AssetPermissionResponse permission;

				// The server is asked only when the download is allowed and the request is forced
				// or rpq is enabled.
				if (!cellBlocked && (forceRequest || settings.isRpqEnabled()))
				{
					new Bundle();
					// Both scheduled requests are run before the lock is taken.
					ScheduledRequestWorker.runDownloadEndPermissionNow(context);
					ScheduledRequestWorker.runDownloadRemovedNow(context);

					try
					{
						// The "PERM" lock is held around the server call and released in the
						// finally block, including after the return below.
						ScheduledRequestWorker.acquireSyncLock(context, "PERM");

						// Ask the backplane for permission to start the download
						ServerResponse resp = BackplaneAssetSync.requestDownloadStart(context, asset.getFilePath(), asset.getKey(), asset.getState());
						permission = new AssetPermissionResponse(resp);

						asset.setPermission(permission);
						// The result code is always stored as the error code, but as the segment
						// count only when the response permits.
						asset.setErrorCode(permission.getResultCode());
						if (permission.isPermitted())
						{
							// The result code from the response is applied only when the response
							// permits the download.
							asset.setSegmentCount(permission.getResultCode());
						}
						// Returns the permission object just stored on the asset.
						return asset.getPermission();
					}
					catch (Exception e)
					{
						Logger.warning("Invalid response in permission start request on queuing: " + e.getMessage());
						// On any failure the asset gets segment count 15 and a permission built
						// from -10000, which the method returns.
						asset.setSegmentCount(15);
						permission = new AssetPermissionResponse(-10000);
						asset.setPermission(permission);
					}
					finally
					{
						ScheduledRequestWorker.releaseSyncLock(context, "PERM");
					}
				}
				else if (!cellBlocked)
				{
					// Allowed but not requested: a permission built from -10000 without contacting
					// the server.
					permission = new AssetPermissionResponse(-10000);
					asset.setPermission(permission);
				}
				else
				{
					// Blocked by the download check: a permission built from -10010.
					permission = new AssetPermissionResponse(-10010);
					asset.setPermission(permission);
				}
				
				return permission;
			}
		}
		
		public void setErrorType(int assetId, int queueErrorCode)
		{
			ContentValues vals = new ContentValues();
			vals.put("errorType", queueErrorCode);
			// Writes only errorType to the pause path of the row; pauseAsset and resumeAsset both
			// go through here.
			context.getContentResolver().update(ContentUris.withAppendedId(queuePauseUri(), assetId), vals, null, null);
		}
		
		@Override
		public int size()
		{
			int count = 0;
			Cursor cursor = null;

			try
			{
				// Counts every row under the queued-assets path; an exception is logged and 0 is
				// returned.
				cursor = context.getContentResolver().query(getContentUri(), new String[]{ "_id" }, null, null, null);
				if (cursor != null)
				{
					count = cursor.getCount();
				}
			}
			catch (Exception e)
			{
				Logger.warning("Database issue getting cursor in queue.size()", e);
			}
			finally
			{
				if (cursor != null && !cursor.isClosed())
				{
					cursor.close();
				}
			}

			return count;
		}

		@Override
		public Cursor queryFiltered(String[] projection, String selection, String[] selectionArgs)
		{
			return queryAssets(projection, selection, selectionArgs, null);
		}

		@Override
		public void refreshQueue()
		{
			try
			{
				context.getContentResolver().update(resetUriWithSuffix("mad"), new ContentValues(), null, null);
			}
			catch (Exception e)
			{
				// Gracefully handle cursor exceptions
				if (Logger.isLoggable(3))
				{
					Logger.debug("Exception is gracefully handled.  Logging for tracking.", e);
				}
			}
		}

		@Override
		public int getMaxErroredMad()
		{
			int count = 0;
			Cursor cursor = null;

			try
			{
				// Counts queued rows whose stored download permission code is -62.
				cursor = context.getContentResolver().query(getContentUri(), new String[]{ "_id" }, "downloadPermissionCode=-62", null, null);
				if (cursor != null)
					count = cursor.getCount();
			}
			finally
			{
				if (cursor != null && !cursor.isClosed())
					cursor.close();
			}

			return count;
		}

		@Override
		public boolean resetMaxErrors(int assetId)
		{

			boolean success = true;
			Cursor cursor = null;

			try
			{
				// A row missing from "/content/<id>" is still reset, and success then means the
				// reset changed exactly one row.
				cursor = context.getContentResolver().query(ContentUris.withAppendedId(this.getQueueUri(), assetId), null, null, null, null);
				if (cursor == null || !cursor.moveToFirst())
				{
					int affectedRows = context.getContentResolver().update(ContentUris.withAppendedId(resetUri(), assetId), new ContentValues(), null, null);
					success = (affectedRows == 1);
				}
				else
				{
					final DownloadableAsset asset = (DownloadableAsset) identifierFromCursor(cursor);
					cursor.close();

					// An error count of 3 or more marks the asset as at the limit, which decides
					// whether the reset is reported.
					boolean isMaxErr = (asset.getMaxSize() >= 3L) ? true : false;
					int affectedRows = context.getContentResolver().update(ContentUris.withAppendedId(resetUri(), assetId), new ContentValues(), null, null);
					success = (affectedRows == 1);

					if (success && isMaxErr)
					{
						try
						{
							if (Logger.isLoggable(3))
							{
								Logger.debug("Reporting max errors reset log event.");
							}
							// The event store is told only when the reset changed one row and the
							// asset was at the limit.
							reporter.markFailed(asset.getFilePath(), asset.getKey());
						}
						catch (Exception e)
						{
							// A failed report does not undo the reset
							if (Logger.isLoggable(3))
							{
								Logger.debug("Exception is gracefully handled.  Logging for tracking.", e);
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				// Gracefully handle cursor exceptions
				if (Logger.isLoggable(3))
				{
					Logger.debug("Exception is gracefully handled.  Logging for tracking.", e);
				}
				// Any failure outside the reporting step makes the method return false.
				success = false;
			}
			finally
			{
				if (cursor != null && !cursor.isClosed())
				{
					cursor.close();
				}
			}

			return success;
		}

	}

	@Override
	public EngQueue getQueue2()
	{
		// getQueue2 and getQueue return the same queue instance.
		return queue;
	}

	@Override
	public IQueue getQueue()
	{
		// Same instance as getQueue2.
		return queue;
	}
	
	@Override
	public IAssetProvider getAssetRepository()
	{
		return downloadedProvider;
	}
	@Override
	public IAssetProvider getAssetProvider()
	{
		return deferredProvider;
	}

	@Override
	public boolean isAllowedInBackground()
	{
		Cursor c = null;
		int count = 0;

		try
		{
			// Returns true when the ad-video next-content path has at least one row.
			c = context.getContentResolver().query(AdVideoColumns.AdVideoUris.getNextContentUri(authority), new String[]{ "_id" }, null, null, null);
			if (c != null)

				count = c.getCount();
		}
		finally
		{
			if (c != null && !c.isClosed())
			{
				c.close();
			}
		}



		return count > 0 ? true : false;
	}


	@Override
	public void expire(int id)
	{
		ContentValues vals = new ContentValues();
		// Sends an empty update to the expire path of the row.
		context.getContentResolver().update(ContentUris.withAppendedId(assetExpireUri(),id), vals, null, null);
	}

	@Override
	public void addAsset(IAsset asset)
	{
		if (asset == null)
		{
			return;
		}

		// A non-null asset gets a delete request with reason 0; a null asset is ignored.
		requestDelete(context, asset.getId(), 0);
	}

	@Override
	public void deleteAsset(@NonNull IAsset asset)
	{
		// the asset's downloaded playlist items wait (pending) for the next asset of their playlists
		playlistManager.updateItem(asset.getAssetId(), true, asset.getWatchedTime(), false);
		// Reason 1 distinguishes this request from addAsset's reason 0 in the delete_reason
		// column.
		requestDelete(context, asset.getId(), 1);
	}

	@Override
	public Cursor queryFiltered(String[] projection, String selection, String[] selectionArgs)
	{
		return queryAssets(projection, selection, selectionArgs, null);
	}

	@Override
	public List<IIdentifier> getAssetsForId(@NonNull String id)
	{
		List<IIdentifier> output = null;

		output = queryPaged(new EmptyAssetProvider()
		{
			@Override
			public Cursor queryAssets(String[] projection, String selection, String[] selectionArgs, String sortOrder)
			{
				// The id is bound as a selection argument and pages are ordered by creation time,
				// so the oldest matching row comes first.
				return context.getContentResolver().query(Uri.parse(ContentAssetManager.authorityUrl(authority) + "/content"), projection, "assetId=?", new String[]{ id }, sortOrder);
			}
		}, "creationTime ASC");

		return output;
	}

	@Override
	public double getFreeSpaceRatio()
	{
		double usage = 0;

		Cursor cursor = null;
		try
		{
			// Sums currentSize over every row of "/assets/root"; e.g. rows of 100 and 250 give
			// 350.0. An exception is logged and the partial sum is returned.
			cursor = queryFiltered(new String[]{ "currentSize" }, null, null);
			if (cursor != null && cursor.moveToFirst())
			{
				do
				{
					usage += cursor.getLong(0);
				} while (cursor.moveToNext());
			}
		}
		catch (Exception e)
		{
			Logger.error("Caught exception while fetching total disk usage size: " + e);
		}
		finally
		{
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}

		return usage;
	}

}
