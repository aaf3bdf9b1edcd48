package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.briridor.virtuososdk.ads.AdImpression;
import com.briridor.virtuososdk.ads.AdImpressionSender;
import com.briridor.virtuososdk.ads.dai.ServerDaiPackage;
import com.briridor.virtuososdk.ads.vast.VastAdPackage;
import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.ads.IServerDAIPackage;
import com.briridor.virtuososdk.client.ads.IVideoAdPackage;
import com.briridor.virtuososdk.database.impl.provider.VastAdColumns;
import com.briridor.virtuososdk.internal.interfaces.BaseEvent;
import com.briridor.virtuososdk.utility.CommonUtil;
import app.clock.Logger;

/**
 * Asset Ad Provider implementation.
 * Provides the logic for detecting the ad types that are included in an asset
 * and the creation of the asset ad package based on the type.
 */
public class AssetAdProvider implements BaseEvent {

	/**
	 * Key used to build the ad content URI and to tag each impression. It is set once, in the
	 * constructor.
	 */
	private String clientKey;
	
	/** The Context. */
	private Context context;
	
	/** The content resolver. */
	private ContentResolver contentResolver;
	
	/** The ad manager for sending ad events. */
	private AdImpressionSender adManager = null;
	
	/** Whether ads are enabled, loaded lazily from the SDK settings. */
	private Boolean adsEnabled = null;
	

	/**
	 * Instantiates a new asset ad provider.
	 *
	 * @param ctx the context
	 * @param clientKey the client key
	 */
	public AssetAdProvider(Context ctx, String clientKey) {
		this.clientKey = clientKey;
		this.context = ctx;
		contentResolver = context.getContentResolver();
	}


	/**
	 * Load ads enabled status from SDK settings
	 */
	private void loadAdsEnabled()
	{
		// The setting is read once per provider, so later changes to the SDK setting do not reach
		// this instance.
		if (adsEnabled == null)
		{
			adsEnabled = CommonUtil.getSdkSettings().adSupportEnabled;
		}
	}
	
	@Override
	public void addAdRequest(int assetId, int adId) {

		loadAdsEnabled();
		if (!adsEnabled)
		{
			return;
		}
		// The sender is created on the first impression, so none exists while ads are disabled.
		if (adManager == null)
		{
			adManager = new AdImpressionSender(context);
		}
		AdImpression impression = new AdImpression(assetId, adId, contentResolver, clientKey);
		adManager.enqueue(impression);
	}

	@Override
	public IVideoAdPackage getVastAdPackage(IAsset asset) {
		
		loadAdsEnabled();
		if (!adsEnabled)
		{
			return null;
		}
		
		VastAdPackage pack = null;
		
		// Only an asset whose error code is 2 gets a VAST package. Any other value returns null.
		if (asset.getErrorCode() == 2)
		{
			Cursor cr = null;
			try {
				// Rows exclude inactive ads and come in seq order. The package is built from the
				// open cursor, which finally always closes.
				cr = contentResolver.query(VastAdColumns.VastAdUris.getContentUri(clientKey),
						VastAdColumns.columns,
						"assetid=? AND inactive=0",
						new String[]{Integer.toString(asset.getId())},
						"seq ASC");
				if(cr != null)
				{
					// An empty result leaves pack null rather than returning an empty package.
					if(cr.getCount() > 0)
					{
						pack = new VastAdPackage(asset.getId(), cr);
					}	
				}
			}
			catch(Exception e)
			{
				// Query or parse failures are logged, and the method returns null instead of
				// throwing.
				Logger.logError("Issue fetching ads for asset: " + e.getMessage(), e);
			}
			finally
			{
				if(cr != null && !cr.isClosed())
					cr.close();
			}
		}
		
		return pack;
	}

	
	@Override
	public IServerDAIPackage getServerDaiPackage(IAsset asset) {
		
		loadAdsEnabled();
		if (!adsEnabled)
		{
			return null;
		}
		
		ServerDaiPackage pack = null;
		
		// Server DAI uses error code 1 and orders the rows by startTime instead of seq.
		if (asset.getErrorCode() == 1)
		{
			Cursor cr = null;
			try {
				cr = contentResolver.query(VastAdColumns.VastAdUris.getContentUri(clientKey),
						VastAdColumns.columns,
						"assetid=? AND inactive=0",
						new String[]{Integer.toString(asset.getId())},
						"startTime ASC");
				if(cr != null)
				{
					if(cr.getCount() > 0)
					{
						pack = new ServerDaiPackage(asset.getId(), cr, this, false);
					}	
				}
			}
			catch(Exception e)
			{
				Logger.logError("Issue fetching ads for asset: " + e.getMessage(), e);
			}
			finally
			{
				if(cr != null && !cr.isClosed())
					cr.close();
			}
			
		}
		
		return pack;
	}

}
