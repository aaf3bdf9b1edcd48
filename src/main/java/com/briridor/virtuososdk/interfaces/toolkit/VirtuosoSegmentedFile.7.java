package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.text.TextUtils;
import app.clock.Logger;
import app.core.SdkCore;
import com.briridor.virtuososdk.database.impl.provider.FragmentContract;
import com.briridor.virtuososdk.di.SdkHolder;
import com.briridor.virtuososdk.internal.impl.manifeststream.ManifestStream;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.utility.CommonUtil;

import java.util.HashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

public class VirtuosoSegmentedFile extends VirtuosoAsset implements IEngVSegmentedFile {

    /**
     * Per-asset size estimator. Per-type counts are kept between calls and refreshed from the
     * content provider no more often than the refresh interval.
     */
    static class SegmentSizeStats {
        private long lastEstimateTime = 0l;
        private final Semaphore calcLock = new Semaphore(1, true);
        private HashMap<Integer, SizeData> sizeDataByType;
        // Estimated size of entire asset
        double estimatedSize;
        // Update interval for calcs
        long refreshIntervalMs = -1l;
        private boolean usingEstimate = false;
        int extraChecks = 0;

        /**
         * Returns the current estimated size based on the content tables
         * @return double
         */
        public double estimateSize(VirtuosoSegmentedFile parent)
        {
            if (refreshIntervalMs < 0l)
            {
                // Loaded lazily. A negative configured value makes this reload on every call.
                refreshIntervalMs = CommonUtil.getSdkConfig().getSettings().getRefreshIntervalMs();
            }
            // initial estimate is static value
            if(estimatedSize <= 0)
            {
                // Seed the estimate from the expected size until a calculation succeeds.
                estimatedSize = parent.expectedSize;
            }
            // the estimate update is based on the progress so far in terms of the progress%, i.e.:
            double progressPercentage = parent.currentSize.get()/parent.expectedSize;
            // and the current bitrate config compared to max possible bitrate.
            double desiredBitratePercentage = (double)parent.getMaxBitrate()/(double)parent.getVariantCount();
            long update = 0l;
            if(lastEstimateTime != 0) {
                // Cutoff time for a stale estimate. Uses 10000 ms when the configured interval is
                // zero or negative.
                update = System.currentTimeMillis() - (refreshIntervalMs <= 0 ? 10000L : refreshIntervalMs);
            }
            // generally use the time interval defined in the config, but if at > 95% and using lowest bitrate and refresh
            // has been delayed 10 times, lets continue calculating and provide new estimate even if that means it contracts
            if((lastEstimateTime == 0) || (lastEstimateTime < update) ||
                    (progressPercentage > .95 && desiredBitratePercentage < .6 && ++extraChecks > 10) || progressPercentage > 1.0 )
            {
                // sempahore handles the case where the timeout is exceeded but calculation is 
                // already in progress on another thread
                if(calcLock.tryAcquire())
                {
                	extraChecks = 0;
                    Cursor refreshCursor = null;
                    Context context = CommonUtil.getAppContext();
                    ContentResolver resolver = context.getContentResolver();
                    try
                    {
                    	// retrieve the file counts by file type
                    	refreshCursor = resolver.query(Uri.parse(FragmentContract.countsUri(CommonUtil.getClientPackage(context))+parent.getKey()), null, null,null, null);
                    	if(refreshCursor != null && refreshCursor.moveToFirst())
                    	{
                    		if(sizeDataByType == null)
                    		{
                    			sizeDataByType = new HashMap<Integer, SizeData>();
                    		}
                    		do {
                        		SizeData data = sizeDataByType.get(refreshCursor.getInt(0));
                        		if (data == null) {
                        			data = new SizeData(refreshCursor.getInt(0), refreshCursor.getInt(1));
                        		} else {
                        			// Clear the previous query's counts but keep the entry, so its
                        			// last estimatedSize survives.
                        			data.reset();
                        			data.total = refreshCursor.getInt(1);
                        		}
                        		sizeDataByType.put(data.fileType, data);
                        	} while(refreshCursor.moveToNext());
                    	}
                    }catch(Exception e)
                    {
                        if(Logger.isLoggable(android.util.Log.ERROR))
                        {
                            Logger.error("problem refreshCursor for [" + parent.getKey() + "]", e);
                        }
                    } finally {
                    	if(refreshCursor != null && !refreshCursor.isClosed()) {
                    		refreshCursor.close();
                    	}
                    	// No count rows have ever been read, so release the lock and return the
                    	// expected size without smoothing. The map is kept between calls, so this
                    	// exit only happens until the first successful count query.
                    	if(sizeDataByType == null)
                    	{
                    		calcLock.release();
                    		return parent.expectedSize;
                    	}
                    }
                    
                    try
                    {
                        refreshCursor = resolver.query(Uri.parse(FragmentContract.sizeInfoUri(CommonUtil.getClientPackage(context))+parent.getKey()), null, null, null, null);
                        if(refreshCursor != null && refreshCursor.moveToFirst())
                        {
                        	do {
                        		int fileType = refreshCursor.getInt(0);
                        		SizeData data = sizeDataByType.get(fileType);

                        		// Rows with 10 in column 1 supply completed count, average and
                        		// current size. Rows with 2 supply the extended average and
                        		// in-progress count. Other values leave the entry unchanged.
                        		if (refreshCursor.getInt(1) == 10) {
                        			data.completed = refreshCursor.getInt(2);
                        			data.averageSize = refreshCursor.getDouble(3);
                        			data.currentSize = refreshCursor.getDouble(5);
                        		} else if (refreshCursor.getInt(1) == 2) {
                        			data.extendedAverage = refreshCursor.getDouble(4);
                        			data.inProgress = refreshCursor.getInt(2);
                        		}                        		
                        		sizeDataByType.put(fileType, data);
                        	} while(refreshCursor.moveToNext());
                        }
                    }catch(Exception e)
                    {
                        if(Logger.isLoggable(android.util.Log.ERROR))
                        {
                            Logger.error("problem refreshCursor for [" + parent.getKey() + "]", e);
                        }
                    } finally {
                    	if(refreshCursor != null && !refreshCursor.isClosed()) {
                    		refreshCursor.close();
                    	}
                    }

                    if(sizeDataByType != null && !sizeDataByType.isEmpty()) {
	                    if(Logger.isLoggable(android.util.Log.DEBUG)) {
	                        Logger.debug("starting size calc ++++++++++++++++++++++++++++++++ ");
	                    }

	                    boolean missingType = false;
	                    double tempEstimate = 0.0;
	                    for (SizeData data : sizeDataByType.values()) {
	                    	double size = data.calculateSize();
	                    	// At or below one byte counts as a type with no usable size.
	                    	if (size <= 1.0) missingType = true;
	                    	tempEstimate += size;
	                    }
	                    
	                    // A type at or below one byte means the total is incomplete. Before any
	                    // estimate is in use, it is accepted only if trusted. Once one is in use,
	                    // an untrusted result may grow the estimate but never shrink it. A zero
	                    // result keeps the old estimate and its timestamp, so the next call tries
	                    // again.
	                    if (missingType) {
	                    	if (!usingEstimate) {
	                        	usingEstimate = isEstimateTrusted(parent);
	                        	if (!usingEstimate) {
	                        		if(Logger.isLoggable(android.util.Log.DEBUG)) {
	        	                        Logger.debug("not using estimate, missing type(s)");
	        	                    }
	                        		tempEstimate = 0;
	                        	}
	                        } else if (!isEstimateTrusted(parent)) {
	                        	if (tempEstimate < estimatedSize) {
	                        		tempEstimate = 0;
	                        	}
	                        }
	                    }

	                    if (tempEstimate > 0) {
	                    	if(Logger.isLoggable(android.util.Log.DEBUG)) {
	                            Logger.debug("size result " + tempEstimate);
	                        }
	                    	estimatedSize = tempEstimate;
	                    	// The timestamp advances only when an estimate is accepted.
	                    	lastEstimateTime = System.currentTimeMillis();
	                    	usingEstimate = true;
	                    }

	                    if(Logger.isLoggable(android.util.Log.DEBUG)) {
	                        Logger.debug("ending size calc ----------------------------------- ");
	                    }
                    }

                    calcLock.release();
                }
                else
                {
                    return parent.expectedSize;
                }
            }
            // estimate compared to original estimate - if even more than 50% different smooth a little to dampen 
            // jagged responses
            double sizeRelativeToLastEstimate = estimatedSize/parent.expectedSize;
            // This runs on every call, even without recalculation, and stores the result back.
            // Each call moves the estimate halfway toward the expected size until the ratio is
            // within 0.6 to 1.5. With expected 100, 200 becomes 150 and 50 becomes 75.
            if(sizeRelativeToLastEstimate > 1.5 || sizeRelativeToLastEstimate < .6)
            {
                estimatedSize = estimatedSize - ((estimatedSize - parent.expectedSize)/2);
                if(Logger.isLoggable(android.util.Log.DEBUG))
                {
                    Logger.debug("smoothing new estimated size due to change in size from previous estimate with ratio: " + sizeRelativeToLastEstimate);
                }
            }
            return estimatedSize;
        }

        public boolean isEstimateTrusted(VirtuosoSegmentedFile parent) {
        	int reasonNot = 0;
        	boolean result = true;

        	int segCount = parent.state2.fileCount;
        	double progressPercentage = parent.currentSize.get()/parent.expectedSize;
        	for (SizeData data : sizeDataByType.values()) {
        		// skip types that already have an estimated size
        		if (data.estimatedSize > 1.0) continue;

        		int fType = 0;
        		switch (data.fileType) {
        			case 4:
        			case 5:
		        		fType = 1;
		        		break;
		        	case 2:
		        	case 3:
		        		fType = 2;
		        		break;
		        	case 9:
		        		fType = 4;
		        		break;
		        }

        		if (fType > 0) {
        			// Types 4 and 5 form group 1, types 2 and 3 group 2, and type 9 group 4. Other
        			// types are ignored. Group 4 is never trusted. Groups 1 and 2 are trusted if
        			// under 10% of the segment count, under 25% once progress passes 75%, or
        			// whenever progress passes 98%. For example, 30 of 200 segments (0.15) at 80%
        			// progress is trusted.
        			if (fType < 3 && (fType <= 2 || data.total != 1)) {
      					float proportion = ((float)data.total/segCount);
    					if (proportion < .1
    							|| (progressPercentage > .75 && proportion < .25)
    							|| progressPercentage > .98) {
    						if(Logger.isLoggable(android.util.Log.DEBUG)) {
    							Logger.debug("trusting estimate as current complete % high");
    						}
    						result = true;
    					} else {
    						if(Logger.isLoggable(android.util.Log.DEBUG)) {
    							Logger.debug("Not trusting estimate on proportion / percentage: " + proportion + " / " + progressPercentage);
    						}
    						result = false;
    					}
        			} else {
        				result = false;
        			}
        			
        			reasonNot++;
        		}
        	}
       		// not trusted when more than one type was active
        	return reasonNot <= 1 ? result : false;
        }

        /**
         * Counts and byte sizes for one file type, as read from the count and size queries.
         */
        class SizeData {
        	public SizeData(int fType, int tot) {
        		super();
        		fileType = fType;
        		total = tot;
        	}

        	int fileType;
       		int total;
       		int completed;
       		int inProgress;

       		double averageSize;
       		double extendedAverage;
       		double currentSize;

       		double estimatedSize;

       		public void reset() {
       			total = 0;
       			completed = 0;
       			inProgress = 0;

       			averageSize = 0;
       			currentSize = 0;
       			extendedAverage = 0;
       		}

  			public double calculateSize() {
       			double calc = currentSize;
       			double sizePerSegment = averageSize;
       			// Pending segments use the average, and in-progress ones the extended average. For
       			// example, total 10, completed 6, in progress 2, average 100, extended 120,
       			// current 600 gives 600 + 2×100 + 2×120 = 1040. With exactly one pending, only the
       			// extended average is used, even if zero.
       			int sizeCountNeeded = total - completed - inProgress;

       			if (sizeCountNeeded > 0) {
               		if (sizeCountNeeded == 1) {
               			calc += extendedAverage;
               		} else if (sizePerSegment > 0) {
               			calc += sizeCountNeeded * sizePerSegment;
               		} else if (extendedAverage > 0.0) {
               			calc += sizeCountNeeded * extendedAverage;
               		}
               	}

               	if (inProgress > 0 && extendedAverage > 0) {
               		calc += inProgress * extendedAverage;
               	}

               	if(Logger.isLoggable(android.util.Log.DEBUG)) {
                    Logger.verbose(" calculated size: "+Math.max(calc, 0.0)+" for filetype: " + fileType);
                }
               	
               	// Clamped at zero. The stored value persists across reset() and lets
               	// isEstimateTrusted skip this type.
               	estimatedSize = Math.max(calc, 0.0);

               	return estimatedSize;
       		}

       		@Override
       		public String toString() {
       			return new String(
       					"FT: " + fileType +
        				" tot: " + total + " " +
        				"comp: " + completed + " " +
        				"avg: " + averageSize + " " +
        				"avgEx: " + extendedAverage + " " +
        				"cur: " + currentSize);
       		}
        }
    }

	/**
	 * Does nothing for this type.
	 */
	@Override
	public void registerSegments(Context aContext, ManifestStream aStream){
	}

	/**
     * Defines the state of this object
     * during its lifecycle. 
     */
    public static final class SegmentedFileState 
    {

        int fileCount = 0;
       
        int completedSegments = 0;

        AtomicInteger activeRequests = new AtomicInteger(0);
        
        AtomicInteger failedCount = new AtomicInteger(0);
        
        AtomicInteger retryCount = new AtomicInteger(0);
        
        CommonUtil.AtomicDouble downloadRate = new CommonUtil.AtomicDouble();
     
        CommonUtil.AtomicDouble averageRate = new CommonUtil.AtomicDouble();
        
    }

    /**
     * Construct a segmented file object
     */
	private VirtuosoSegmentedFile(int aSubtype)
	{
		super(4, aSubtype);
		expectedSize = 0.0;
		contentLength = -1.0;
		this.currentSize.set(0.0);
		mAuthToken = "VOD";
        assetType = "3";
        state2 = new SegmentedFileState();
        assetManager = new SdkHolder().getCore();
	}
	
	/**
     * Makes a Segmented file object
     * @param  aAssetId - unique id of the asset
     * @param aTitle - optional title
  	 * @param aSubtype subcontent type for the file
     */
	private VirtuosoSegmentedFile(String aAssetId, String aTitle, int aSubtype)
    {
	    this(aSubtype);

        // A null or empty id is rejected before any field is set.
        if (TextUtils.isEmpty(aAssetId))
        {
            throw new IllegalArgumentException("aAssetId must be provided");
        }

        assetId = aAssetId;
        mTitle = aTitle;
        needsAssetId = false;
        // Overrides the value set by the delegated constructor.
        assetType = "2";
        // Replaces the state already created by the delegated constructor.
        state2 = new SegmentedFileState();
    }

	byte[] cachedBytes = null;
    boolean needsAssetId = true;
    String mAuthToken;
    String assetType;
    SegmentedFileState state2;
    SdkCore assetManager;

    /**
     * Construct from parcel
     * @param bundle
     */
    public VirtuosoSegmentedFile(Parcel bundle) {
        // State must exist before readFromParcel runs.
        state2 = new SegmentedFileState();
        readFromParcel(bundle);
        assetManager = new SdkHolder().getCore();

    }

	/**
     * Construct from database cursor
     * @param c
     */
    VirtuosoSegmentedFile(Cursor c) {
        // The subtype is read from the cursor before the remaining columns are loaded.
        this(c.getInt(c.getColumnIndex("subContentType")));
        state2 = new SegmentedFileState();
        loadFromCursor(c);
    }
	
	/**
     * Descriptor for fragment information.
     */
    private static class FragDescriptor 
    {
        
        String url;
        String encMethod;
        String encData;
        String rawTag;
        String rawData;
        String fileSubtype;
        String rawAttribs;

        long duration;
        int fileType;
        int rawId;
        int rawParentId;
        
        boolean raw = false;
        boolean encrypted = false;
        boolean fastplay = false;

        int count = 0;
        long expectedSize = -1;

        int sequence = 0;
        int position = 0;
    }

}
