package com.briridor.virtuososdk.internal.impl;

import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.client.builders.AssetParams;
import com.briridor.virtuososdk.client.builders.HLSAssetBuilder;
import com.briridor.virtuososdk.client.builders.MPDAssetBuilder;
import com.briridor.virtuososdk.exceptions.AssetCreationFailedException;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.EngineAssetManager;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.SegmentedFileObserver;
import com.briridor.virtuososdk.utility.CommonUtil;
import app.clock.Logger;
import app.clock.NetworkConfig;

import java.util.List;

/**
 * Thread that creates one asset from params. Subclasses choose HLS or DASH creation, and run does
 * the whole job on this thread.
 */
public class AddAssetProcessor extends Thread {
	
	private static class HlsAddAssetProcessor extends AddAssetProcessor {

		@Override
		protected VirtuosoSegmentedFile createSegmentedFile() throws AssetCreationFailedException
		{
			// Params of the wrong type throw IllegalArgumentException, which processAsset reports
			// to the observer with code 6.
			if(!(params instanceof HLSAssetBuilder.HLSAssetParams))
				throw new IllegalArgumentException("Incorrect asset parameters for HLSAssetProcessor");
			HLSAssetBuilder.HLSAssetParams hlsParams = (HLSAssetBuilder.HLSAssetParams) params;
			// The HLS path passes keepSegments and no priority. The DASH path passes a priority
			// instead.
			return catalog.createSegmentedAsset(
					hlsParams.getAssetId(),
					hlsParams.getUrl().toString(),
					hlsParams.title,
					hlsParams.keepSegments,
					hlsParams.isAutoDownload(), 
					hlsParams.isForceRefresh(), 
					hlsParams.getMaxResolution(), 
					hlsParams.getDrmMode(), 
					hlsParams.getStartOffset(), 
					hlsParams.getEndOffset(), 
					hlsParams.getMinDuration(), 
					hlsParams.getMaxDuration(),
					hlsParams.getBitrate()
				);
		}

		private HlsAddAssetProcessor(AssetParams params, EngineAssetManager catalog, SegmentedFileObserver callback) {
			super(params, catalog, callback);
		}
	}
	
	private static class MpdAddAssetProcessor extends AddAssetProcessor {

		@Override
		protected VirtuosoSegmentedFile createSegmentedFile() throws AssetCreationFailedException
		{
			if(!(params instanceof MPDAssetBuilder.MPDAssetParams))
				throw new IllegalArgumentException("Incorrect asset parameters for HLSAssetProcessor");
			MPDAssetBuilder.MPDAssetParams mpdParams = (MPDAssetBuilder.MPDAssetParams) params;			
			return catalog.createAsset(
					mpdParams.getAssetId(),
					mpdParams.getUrl().toString(),
					mpdParams.title,
					mpdParams.isAutoDownload(), 
					mpdParams.isForceRefresh(), 
					mpdParams.getMaxResolution(), 
					mpdParams.getDrmMode(), 
					mpdParams.getPriority(),
					mpdParams.getStartOffset(), 
					mpdParams.getEndOffset(), 
					mpdParams.getMinDuration(), 
					mpdParams.getMaxDuration(),
					mpdParams.getBitrate()
			);		
		}

		private MpdAddAssetProcessor(AssetParams params, EngineAssetManager catalog, SegmentedFileObserver callback) {
			super(params, catalog, callback);
		}
	}
	
	@SuppressWarnings("serial")
	private static class DuplicateAssetException extends RuntimeException
	{
		public DuplicateAssetException(String assetId)
		{
			super(assetId + " already exists in Virtuoso catalog. Duplicate assets are not allowed");
		}
	}

	public static AddAssetProcessor createProcessor(AssetParams params, EngineAssetManager catalog, SegmentedFileObserver callback)
	{
		AddAssetProcessor processor = null;
		try {
			
			// Only HLS and MPDASH are accepted. Any other type tells the observer code 6 with no
			// file, and the method returns null instead of throwing.
			switch (params.getAssetType()) {
			case HLS:
				processor = new HlsAddAssetProcessor(params, catalog, callback);
				break;
			case MPDASH:
				processor = new MpdAddAssetProcessor(params, catalog, callback);
				break;
			default:
				throw new IllegalArgumentException("Unrecognised asset params type");
			}
		} catch (IllegalArgumentException e) {
			// report the failure to the observer instead of throwing
			if (params.segmentObserver != null)
			{
				params.segmentObserver.onParserComplete(null, 6, false);
			}
			Logger.logWarning("Failed to create asset: " + e.getMessage());
		}
		return processor;
	}

	/**
	 * Creates and starts an {@link AddAssetProcessor} on a background thread in order to create an asset in the
	 * Virtuoso catalog and return the resulting {@link VirtuosoSegmentedFile} object via the supplied callback.
	 * 
	 * @param params the parameters of the asset to be created
	 * @param catalog the interface to the Virtuoso catalog of assets
	 * @param callback the callback object to handle the completion of the task
	 * @throws IllegalArgumentException if a thread has already been started for this processor
	 */
	public static void startProcessing(AssetParams params, EngineAssetManager catalog, SegmentedFileObserver callback)
	{
		AddAssetProcessor creator;
		try {
			 creator = createProcessor(params, catalog, callback);
			 // Starting a thread twice throws IllegalThreadStateException, which is rethrown as
			 // IllegalArgumentException.
			 if (creator != null)
				 creator.start();
		} catch (IllegalThreadStateException e) {
			//Already started
			throw new IllegalArgumentException(e.getMessage());
		}

	}

	protected AssetParams params;
	protected EngineAssetManager catalog;	
	SegmentedFileObserver callback;
	
	/**
	 * Processes the asset that was defined in the params, creating it and adding it to the catalog,
	 * and notifying of its readiness via the callback method or of a failure via the params' observer
	 * 
	 * @return the created asset model object or null if it could not be created
	 */
	public IEngVSegmentedFile processAsset()
	{
		VirtuosoSegmentedFile f = null;
		try
		{
			// The duplicate check runs before creation, so a rejected asset never reaches the
			// catalog.
			verifyNotDuplicate(params);
			f = createSegmentedFile();

			// contentKey is written back to params before onFileReady, so the callback can read
			// it.
			params.contentKey = f.getKey();
			
			// add any initial ancillary files
			if (params.ancillaryFiles != null && params.ancillaryFiles.size() > 0)
			{
				f.addAncillaryFiles(params.ancillaryFiles);
			}
			
			// onFileReady is called only on success. Every handled failure goes to segmentObserver
			// instead.
			callback.onFileReady(f, params);
		}
		catch (AssetCreationFailedException e)
		{
			// f is non-null only when the failure came after the file was created. That file then
			// gets error code 21 and its queue state updated.
			if (f != null)
			{
				f.setErrorCode(21);
				catalog.updateQueueState(f, true);
			}
			if (params != null && params.segmentObserver != null)
			{
				params.segmentObserver.onParserComplete(f, 6, false);
			}
		}
		catch (DuplicateAssetException e)
		{
			if (f != null)
			{
				f.setErrorCode(21);
				catalog.updateQueueState(f, true);
			}
			if (params != null && params.segmentObserver != null)
			{
				params.segmentObserver.onParserComplete(f, 7, false);
			}
			Logger.logWarning("Failed to create asset: " + e.getMessage());
		}
		catch (IllegalArgumentException e)
		{
			if (f != null)
			{
				f.setErrorCode(21);
				catalog.updateQueueState(f, true);
			}
			if (params != null && params.segmentObserver != null)
			{
				params.segmentObserver.onParserComplete(f, 6, false);
			}
			Logger.logWarning("Failed to create asset: " + e.getMessage());
		}
		// Returns null on any handled failure. Other runtime exceptions leave run unhandled.
		return f;
	}
	
	protected void verifyNotDuplicate(AssetParams assParams)
	{

		// Debug builds skip the duplicate check entirely.
		if (NetworkConfig.isDebug())
		{
			return;
		}
		try
		{
			// A failure while reading settings is ignored and the check continues, so duplicates
			// are rejected by default.
			if (CommonUtil.getSdkSettings().duplicateAssetAllowed)
			{
				return;
			}
		}
		catch (Exception ignored)
		{

		}
		List<IIdentifier> assetsForId = catalog.getAssetsForId(assParams.getAssetId());
		// A null list counts as no existing asset. One or more assets with the same id rejects the
		// new one.
		if (assetsForId != null && assetsForId.size() > 0)
		{
			throw new DuplicateAssetException(assParams.getAssetId());
		}

	}

	@Override
	public void run()
	{
		processAsset();
	}


	private AddAssetProcessor(AssetParams params, EngineAssetManager catalog, SegmentedFileObserver callback)
	{
		super();
		this.params = params;
		this.catalog = catalog;
		this.callback = callback;
	}


	protected VirtuosoSegmentedFile createSegmentedFile() throws AssetCreationFailedException {
		throw null;
	}

}
