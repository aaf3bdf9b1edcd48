package com.briridor.virtuososdk.database.impl.provider;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

import app.clock.Logger;

import com.briridor.virtuososdk.utility.CommonUtil;

/**
 * Store of values backed by a content provider.
 * <p>This class uses an internal content observer to be notified of any changes to the provider
 * content, on which the values are reloaded.</p>
 * <p>Changes are held as pending values in memory until they are persisted to the provider.</p>
 */
abstract class ProviderBackedStore {
	protected ContentValues loadedValues;
	protected ContentValues pendingValues;
	protected final String authority;
	protected final Context context;
	protected ProviderChangeObserver observer;
	protected boolean loaded;

	abstract void loadContent();
	abstract void populateDefaults();

	/**
	 * Base constructor
	 * @param context - the app context
	 * @param authority - the authority of the content
	 */
	public ProviderBackedStore(Context context, String authority)
	{
		super();
		loadedValues = new ContentValues();
		pendingValues = new ContentValues();
		observer = null;
		loaded = false;
		this.authority = authority;
		// Falls back to the application context when none is given, so context is never null after
		// construction.
		this.context = (context == null) ? CommonUtil.getAppContext() : context;
	}

	abstract String[] projection();
	abstract Uri contentUri(String authority);

	private static class ProviderChangeObserver extends ContentObserver {
		private Context context;
		private WeakReference<ProviderBackedStore> storeRef;
		private Handler handler;

		/**
		 * Constructor
		 * @param context - the app context
		 * @param store - the store attached to the observer
		 * @param cr - the resolver used to register for changes
		 * @param uri - the content uri to register for changes
		 */
		public ProviderChangeObserver(Context context, ProviderBackedStore store, ContentResolver cr, Uri uri)
		{
			// With a null handler, onChange runs on the thread that delivers the notification. The
			// reload is posted to the main looper instead.
			super(null);
			this.context = context;
			this.storeRef = new WeakReference<ProviderBackedStore>(store);
			handler = new Handler(Looper.getMainLooper());
			// Descendants are included, so a change to any path below uri also triggers a reload.
			cr.registerContentObserver(uri, true, this);
		}

		/**
		 * removes this observer from the content resolver
		 */
		public void unregister()
		{
			try
			{
				context.getContentResolver().unregisterContentObserver(this);
			}
			catch(Exception e)
			{

			}
		}

		@Override
		public void onChange(boolean selfChange)
		{
			// reload() synchronizes on the store, so a posted reload cannot interleave with
			// persist().
			final ProviderBackedStore target = storeRef.get();
			if (target == null)
			{
				unregister();
				return;
			}
			handler.post(new Runnable() {
				@Override
				public void run() {
					target.reload();
				}
			});
		}
	}

	/**
	 * Whether the values are loaded from the provider
	 */
	protected synchronized boolean isLoaded()
	{
		// Loading is lazy. An exception from loadContent is only logged, so a later call tries
		// again while loaded stays false.
		if (!loaded)
		{
			try
			{
				loadContent();
			}
			catch(Exception e)
			{
				Logger.log(ProviderBackedStore.class.getName(), "isLoaded: Error loading content");
			}
		}
		// Reports false when loading ran but produced no values.
		return (loaded && loadedValues != null && loadedValues.size() > 0);
	}

	/**
	 * (re)loads the values from the provider and sets an observer to alert us to changes from external actions
	 */
	protected void reload()
	{
		int sdk_version = Build.VERSION.SDK_INT;

		synchronized (this)
		{
			ContentResolver cr = context.getContentResolver();
			Uri uri = contentUri(authority);
			ContentProviderClient provider = null;
			Cursor cursor = null;
			try
			{
				provider = cr.acquireContentProviderClient(uri);
				if (provider != null)
				{
					try {
						cursor = provider.query(uri, projection(), null, null, null);
						if (cursor != null && cursor.getCount() > 0) {
							// Only the first row is read, because the store holds a single record.
							cursor.moveToFirst();
							loadedValues.clear();
							DatabaseUtils.cursorRowToContentValues(cursor, loadedValues);
						} else {
							// With no row yet, defaults are populated and persisted. That inserts
							// a row whenever loadedValues has no _id.
							populateDefaults();
							persist(context);
						}
						// Replace any previous observer with a new one
						ProviderChangeObserver newObserver = new ProviderChangeObserver(context, this, cr, uri);
						if (observer != null) {
							observer.unregister();
							observer = null;
						}
						observer = newObserver;
						loaded = true;
					}
					finally
					{
						if (cursor != null) cursor.close();
					}
				}
			}
			catch(Exception e)
			{
				if (Logger.isLoggable(3)) Logger.e(SettingsStore.class.getName(), "load exception: ", e);
			}
			finally
			{
				if (provider != null)
				{
					// close() is used from API 24 (N) onward. Older releases only offer release().
					if (sdk_version >= Build.VERSION_CODES.N)
					{
						provider.close();
					}
					else
					{
						provider.release();
					}
				}
			}
		}
	}

	/**
	 * Persist updates to the provider
	 */
	protected boolean persist(Context context)
	{
		synchronized(this)
		{
			int sdk_version = Build.VERSION.SDK_INT;

			// With nothing pending, this counts as success and the provider is not touched.
			if (pendingValues.size() <= 0) return true;

			boolean success = false;
			ContentResolver cr = context.getContentResolver();
			ContentProviderClient provider = null;
			Uri uri = contentUri(authority);
			// Pending values are merged first, so reads see them even if the write fails. They
			// stay pending until a write succeeds.
			loadedValues.putAll(pendingValues);

			try
			{
				provider = cr.acquireContentProviderClient(uri);
				if (provider != null) {
					if (!loadedValues.containsKey("_id"))
					{
						// Perform an INSERT.
						Uri inserted = provider.insert(uri, loadedValues);
						if (inserted == null) Logger.log(SettingsStore.class.getName(), "Failed to insert settings, null id");
						String path = inserted.getLastPathSegment();
						loadedValues.put("_id", Integer.parseInt(path));
						success = true;
					} else {
						// Perform an UPDATE!
						String whereClause = "_id=" + loadedValues.getAsInteger("_id");
						// Only the pending columns are sent, targeted at the stored _id.
						int numUpdated = provider.update(uri, pendingValues,
								whereClause,
								null);
						if (numUpdated > 0) {
							success = true;
						}
					}
					if (success)
					{
						// Pending values are cleared only on success, so a failed write is retried
						// by the next persist.
						pendingValues.clear();
					}
				}
			}
			catch(Exception e)
			{
				Logger.log(ProviderBackedStore.class.getSimpleName(), "Failed to persist values: ", e );
			}
			finally
			{
				if (provider != null)
				{
					if (sdk_version >= Build.VERSION_CODES.N) {
						provider.close();
					}
					else
					{
						provider.release();
					}
				}
			}
			return success;
		}
	}

	@Override
	protected void finalize() throws Throwable
	{
		if (observer != null)
		{
			observer.unregister();
			observer = null;
		}
		super.finalize();
	}
}
