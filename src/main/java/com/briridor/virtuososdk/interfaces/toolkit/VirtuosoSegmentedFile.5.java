package com.briridor.virtuososdk.interfaces.toolkit;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.text.TextUtils;
import app.clock.Logger;
import app.download.model.PushSessionState;
import app.download.model.SegmentRecord;
import com.briridor.virtuososdk.client.AncillaryFile;
import com.briridor.virtuososdk.client.ISegment;
import com.briridor.virtuososdk.database.impl.provider.FragmentContract;
import com.briridor.virtuososdk.download.DownloadProfile;
import com.briridor.virtuososdk.exceptions.AssetCreationFailedException;
import com.briridor.virtuososdk.internal.impl.manifeststream.ManifestStream;
import com.briridor.virtuososdk.internal.impl.manifeststream.ManifestType;
import com.briridor.virtuososdk.internal.impl.manifeststream.VideoStreamBase;
import com.briridor.virtuososdk.internal.interfaces.EngSettings;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.SegmentCursor;
import com.briridor.virtuososdk.internal.interfaces.SettingsRegistry;
import com.briridor.virtuososdk.manifestparsing.HlsParseState;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.MediaFileSigner;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Segmented asset implementing {@link IEngVSegmentedFile}.
 */
public class VirtuosoSegmentedFile extends VirtuosoAsset implements IEngVSegmentedFile {

	/**
	 * This is read once, from the default profile, when the class loads.
	 */
	protected static final int defaultListCapacity = DownloadProfile.getDefault().getMaxBatchSize();


	private static class FragDescriptor {
		String url;
		int rawParent;
		boolean encrypted;
		int rawId;
		String rawData;
		String rawTag;
		String rawAttribs;
		int fileType;
		String fileSubtype;
		boolean raw = false;
		boolean encrypted2 = false;
		int fastplay = 0;
		int count = 0;
		String encData;
		String encMethod;
		long expectedSize = -1L;
		long duration;
		int sequence = 0;
	}
	
	PushSessionState assetManager;
	
	boolean downloadComplete = true;
	String language = "";
	byte[] cachedBytes = null;
	long bitrate = 0;
	String resolution = null;
	String codecs;
	long audioBitrate = 0;
	long targetDuration = 0;
	String assetIdentifier;

	boolean isComplete;
	String keyUrl;
	boolean drmEnabled;
	int width = -1;
	int height = -1;
	String assetType2;
	boolean hasAllLicenses2;
	String authToken;
	long durationSeconds = -1;

	List<SegmentRecord> segments = null;

	SegmentSizeStats sizeStats = new SegmentSizeStats();

	SegmentedFileState state2;
// ------------------------------------------------ Utility ----------------------------------------------------------
	
	String relativeSubfolder(String base, String ref) {
		
		String subfolder = "";
		base = (TextUtils.isEmpty(base) ? "" : base);
		ref = (TextUtils.isEmpty(ref) ? "" : ref);
		
		if(Logger.isLoggable(2)) {
			Logger.verbose("base: " + base);
			Logger.verbose("ref: " + ref);
		}
		
		if(!base.equals(ref)) {
			
			if(Logger.isLoggable(2)) {
				Logger.verbose("base and ref differ");
			}
			
			//trim any query from ref
			try {
				URL ref_url = new URL(ref);
				String query = ref_url.getQuery();
				if (!TextUtils.isEmpty(query)) {
					// The minus one also drops the '?' in front of the query, so "…/d.ts?x=1"
					// becomes "…/d.ts".
					int offset = ref.lastIndexOf(ref_url.getQuery()) - 1;
					ref = ref.substring(0, offset);
				}
			} catch (MalformedURLException e) {
				// A ref that does not parse as a URL is used with its query left in place.
				Logger.warn("");
			}
	
			//find any common leading elements between base and ref
			//base.length() > 0 means that base isn't empty;  we don't need to do common-elements comparison if there's no baseURL
			if(base.length() > 0) {
	
				String[] base_elements = base.split("/");
				String[] ref_elements = ref.split("/");
	
				StringBuilder sb = new StringBuilder();
	
				// Elements are compared by position, and every equal pair is kept, not only a
				// leading run. Trailing empty elements are dropped by split, so "a/b/" and "a/b"
				// split the same way.
				for(int i = 0; i < base_elements.length && i < ref_elements.length; ++i) {
					if (base_elements[i].equals(ref_elements[i])) {
						
						if(Logger.isLoggable(2)) {
							Logger.verbose("COMMON ELEMENTS [" + i + "]: b= " + base_elements[i] + ", r= " + ref_elements[i]);
						}
						
						sb.append(base_elements[i]);
						sb.append("/");
					}
				}
	
				if(Logger.isLoggable(2)) {
					Logger.verbose("COMMON BASE: " + sb);
				}
				
				base = sb.toString();
			}
	
			//remove baseURL from ref, leaving path elements from ref that are not part of baseURL
			String without_base = ref.replace(base, "");
	
			//find the last element in the path and remove it to get just the subfolder path
			int subfolder_end_pos = without_base.lastIndexOf("/");
			// With no '/' left after removing base, the result stays "".
			if(subfolder_end_pos > -1) {
				if (Logger.isLoggable(2)) {
					Logger.verbose("without_base [" + without_base + "] has subfolder in path");
				}

				subfolder = without_base.substring(0, subfolder_end_pos);
				
				if(Logger.isLoggable(2)) {
					Logger.verbose("subfolders: " + subfolder);
				}
			}
		}
		
		return subfolder;
	}
	

// ------------------------------------------------- API -------------------------------------------------------------

	@Override
	public ISegment getSegmentAt(Context context, int index) {
		return findSegment(context, "_id=?", new String[]{Integer.toString(index)});
	}

	@Override
	public int getMaxBitrate() {
		return state2.segmentIndex.get();
	}

	/**
	 * This method is a hook for the user app to trigger the SDK redownload drm licenses
	 * for this asset.
	 *
	 * @param c the context.
	 *
	 * @return true if the attempt to download the licenses succeeded, false otherwise.
	 */
	@Override
	public boolean fetchLicenses(Context c) {

		boolean refresh = false;

		// Below API 18 nothing is reset, and the call reports failure.
		if (Build.VERSION.SDK_INT < 18) {
			if (Logger.isLoggable(3)) {
				Logger.debug("Not refreshing licenses API is less than 18");
			}
			return false;

		}
		// force state
		hasAllLicenses2 = false;

		try {
			List<ISegment> segments = getDrmSegments(c);

			for (ISegment segment : segments) {
				SegmentRecord srecord = (SegmentRecord)segment;

				// Each DRM segment is reset and its local file deleted before new licenses are
				// fetched. If this fails, it is logged and the license download is still
				// attempted.
				srecord.setIndex(1);
				srecord.deleteLocalFile(c, false);
			}

		} catch (Exception e) {
			if (Logger.isLoggable(5)) {
				Logger.warn("Could not refresh DRM licenses - failed on reseting state for asset " + getFilePath());
			}
		}
		refresh = downloadLicenses(c);

		if (!refresh && Logger.isLoggable(5)) {
			Logger.warn("Could not fetch new licenses ");
		}

		// Only a successful refresh with exactly 19 download attempts lowers the priority, stops
		// the download and removes the asset from the queue.
		if (refresh && getDownloadAttempts() == 19) {
            setPriority(1);
			CommonUtil.getSdkConfig().getEngine().stopDownload(VirtuosoSegmentedFile.this, false);
			CommonUtil.getSdkConfig().getEngine().getQueue().remove(getId());
		}

		return refresh;
	}

	@Override
	public synchronized SegmentRecord getMissingSegments(Context context, Set<Integer> ignore) {

		// The cached batch is refilled from the database only once it has been used up, or after
		// flushSegments has set it to null.
		if (segments == null || segments.isEmpty()) {
			if (segments == null) {
				segments = new ArrayList<SegmentRecord>(defaultListCapacity);
			}

			refreshDownloadCursor(context, ignore);
			// While the parser is still running and nothing is available yet, wait for it and requery
			while(segments.isEmpty() && state == -1) {

				if (Logger.isLoggable(3)) {
					Logger.fine("checking in early downloading");
				}
				try {
					if (Logger.isLoggable(2)) {
						Logger.verbose("Waiting on parsing complete to check next download segment");
					}
					// Polls every 500 ms while state is -1. An interrupt is only logged, and the
					// loop keeps waiting.
					Thread.sleep(500);
				} catch (InterruptedException e) {
					Logger.warn("Failed to delay on waiting for parsing to complete during request for next segment");
				}
				refreshDownloadCursor(context, ignore);

				updateErrorStatus(context);
			}
		}

		// Each record is removed as it is handed out, so repeated calls never return the same
		// cached entry. Null means nothing is left to download.
		return segments.isEmpty() ? null : segments.remove(0);
	}

	@Override
	public double getSpeed() {
		
		// State 10 reports 1.0, state -2 reports 0, and state -1 reports 0.001 so that parsing
		// still shows as started.
		if (10 == state) {
			return 1.0;
		}
		
		if (-2 == state) {
			return 0;
		}
		
		if (-1 == state) {
			return 0.001;
		}
	
		double multiplier;

		if (getScore() != 0) {
			multiplier = (double) (getQuality() / getScore());
		} else {
			multiplier = 0;
		}
		
		// Any ratio above zero is floored at 0.001 so it cannot round down to 0. For example,
		// 0.0004 becomes 0.001.
		if (multiplier > 0 && multiplier < 0.001) {
			multiplier = .001;
		}

		// Rounds to three decimals. For example, 0.33333 becomes 333.33, then 333, then 0.333.
		multiplier *= 1000;
		multiplier = Math.round(multiplier);
		multiplier /= 1000;

		return multiplier;
	}

	@Override
	public void deleteSegmentsWhere(Context context, String where, String [] selectArgs) {

		if (context == null) {
			throw new IllegalArgumentException("Invalid Context");
		}
		ContentResolver resolver = context.getContentResolver();
		try {

			int count = resolver.delete(Uri.parse(FragmentContract.fragmentUri(hashedKey) + "/parent/" + uuid),
					where, selectArgs);

			// The counts are re-read from the database only when rows were actually deleted.
			// Errors are logged and not rethrown.
			if (count > 0) {
				state2.fileCount = countSegments(context, "isRaw=0", null);
				state2.completedSegments = countSegments(context, "isRaw=0 AND fileType=2", null);
			}
			updateCounts();
		} catch (Exception ex) {
			if (Logger.isLoggable(6)) {
				Logger.error("failed removing segments", ex);
			}
		}
	}

	@Override
	public long getStartOffset() {
		return bitrate;
	}

	@Override
	public boolean isSegmentComplete(Context context, SegmentRecord record) {
		if(record.isEncrypted2()) {
			record.setSkipped(false);
			if(record.getType() == 2) {
				state2.failedCount.getAndIncrement();
			}
		}
		return record.deleteLocalFile(context, false);
	}

	@Override
	public List<ISegment> parseSegments(ManifestStream stream, int bitrate, List<ManifestStream> others) throws AssetCreationFailedException {

		this.bitrate = bitrate;
		// A parent of -1 marks these descriptors as having no stored root manifest.
		List<FragDescriptor> frag_descriptors = buildFragDescriptors(stream, stream.getBasePath(), -1, false);

	    if (stream.getManifestType() == ManifestType.ManifestTypeBitrate) {
	    	if (stream instanceof VideoStreamBase) {
	    		targetDuration = ((VideoStreamBase)stream).getIndex();
	    	}
			setVideoTrackInfo(stream, others);
	    }
	    return addSegmentDescriptors(frag_descriptors, false);
	}

	@Override
	public void refreshSegments(Context context) {
		ContentResolver resolver = context.getContentResolver();
		Cursor c = null;

		try {
			c = resolver.query(Uri.parse(FragmentContract.fragmentUri(CommonUtil.getClientPackage(context)) + "/parent/" + getKey()), 
					new String[] { "_id" },
					"errorType=10 AND isRaw=0 AND fileType != 10 AND fastplay < 2",
					null, 
					null);

			if (c != null) {
				int dbcompleted = c.getCount();
				
				if(Logger.isLoggable(2)) {
					Logger.verbose("setting completed to value from db. old =  " + getCompletedSegmentCount() + " dbcompleted = " + dbcompleted);
				}
				
				// The number of rows matching the query becomes the segment index. The cursor is
				// closed even when the query fails.
				setSegmentIndex(dbcompleted);
			}

		} catch(Exception ex) {			
        	Logger.warn("Failed to update completed counts: " + ex.getMessage());
        	
       	} finally {        		
			if(c != null && !c.isClosed()) {
				c.close();
			}
		}
    }

	@Override
	public void downloadSegments(ManifestStream stream, int bitrate, SegmentFileCallback callback, HlsParseState state) throws AssetCreationFailedException {

		Context context = CommonUtil.getSdkConfig().getContext();

		if (Logger.isLoggable(3)) {
			Logger.debug("AssetUuid: " + getKey().toString() + " populate HLS");
		}

		/* Build fragment descriptors for primary stream's media and keys */
		if (this.bitrate == 0) {
			this.bitrate = bitrate;
		}
		this.language = " ";

		int stream_id = insertRootManifest(context, stream);

		List<FragDescriptor> frag_descriptors = buildFragDescriptors(stream, stream.getBasePath(), stream_id, false);
	    if (stream.getManifestType() == ManifestType.ManifestTypeBitrate) {
	    	if (stream instanceof VideoStreamBase) {
	    		targetDuration = ((VideoStreamBase)stream).getIndex();
	    	}
			setVideoTrackInfo(stream, state.streams);
	    }

		if(Logger.isLoggable(3)) {
			Logger.debug("AssetUuid" + getKey().toString() + " HLS TargetDuration: " + targetDuration + " , SummedDuration: " + durationSeconds);
		}

	    //bulk insert fragment descriptors into the db
		int count = bulkInsertFragments(frag_descriptors, true, callback);
	    // A partial insert fails the whole asset creation. An empty descriptor list inserts
	    // nothing, raises no error and does not call onReady.
	    if(count != frag_descriptors.size()) {
	    	throw new AssetCreationFailedException(getKey(), "Could not add fragments to asset");
	    } else if (count > 0) {
			callback.onReady();
		}
	    if (stream.isResolved()) {
		   
		    // Licenses are refreshed here only for a resolved stream that has DRM and is not
		    // complete.
		    if (drmEnabled && !isComplete) {
		    	refreshLicense();
		    }
	    }
	    
		if(Logger.isLoggable(3)) {
			Logger.debug("expected size for " + getKey() + ": " + expectedSize);
		}

	}

	@Override
	public List<ISegment> getSegmentsWhere(Context context, String where, String [] selectArgs) {

		if (context == null) {
			throw new IllegalArgumentException("Invalid Context");
		}

		List<ISegment> segments = new ArrayList<ISegment>();

		ContentResolver resolver = context.getContentResolver();

		// Break up the result set into pages.
		int pageSize = 1000;
		int pageOffset = 0;
		Cursor c = null;
		String limit = pageOffset + ", " + pageSize;

		try {

			c = resolver.query(Uri.parse(FragmentContract.fragmentUri(hashedKey) + "/parent/" + uuid),
					null, where, selectArgs, "segIndx ASC, _id ASC LIMIT " + limit);

			while (null != c && c.getCount() > 0) {

				if (Logger.isLoggable(4)) {
					Logger.info("retrieving paged fragment results: [" + c.getCount() + ", " + limit + "]");
				}

				if(c.moveToFirst()) {
					do {
						segments.add(new VirtuosoFileSegment(c, this));
					} while(c.moveToNext());
				}

				// Get next page
				pageOffset += pageSize;
				limit = pageOffset + ", " + pageSize;
				// Each page's cursor is closed before the next query. If a query fails, the rows
				// gathered so far are still returned.
				c.close();
				c = resolver.query(Uri.parse(FragmentContract.fragmentUri(hashedKey) + "/parent/" + uuid),
						null, where, selectArgs, "segIndx ASC, _id ASC LIMIT " + limit);
			}

		} catch (Exception ex) {
			if (Logger.isLoggable(6)) {
				Logger.error("problem retrieving fragments for [" + uuid + "]", ex);
			}
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}

		return segments;
	}

	@Override
	public long getEndOffset() {
		return audioBitrate;
	}

	@Override
	public void setDuration(double duration) {
		sizeEstimate.add(duration);
	}

	@Override
	public boolean isLive() {
		return !isComplete;
	}

	public void addAncillaryFiles(List<AncillaryFile> ancillaryFiles) throws AssetCreationFailedException {
		List<FragDescriptor> frag_descriptors = new ArrayList<FragDescriptor>();
		int sequence = 0;
		for(AncillaryFile file: ancillaryFiles) {
			FragDescriptor descriptor = new FragDescriptor();
			URL url = file.url;
			// A file without a URL aborts the call before anything is inserted.
			if(url == null) {
				throw new AssetCreationFailedException("Ancillary file missing URL");
			}
			descriptor.url = url.toString();
			descriptor.fileType = 9;
			descriptor.fileSubtype = "ancillary";
			// All local paths are stored in rawTag as one comma-joined string.
			descriptor.rawTag = TextUtils.join(",", file.localPaths);
			descriptor.rawData = file.name;
		    // Files added after the asset is downloaded get fastplay 2, which getSegments filters
		    // out.
		    descriptor.fastplay = isDownloaded() ? 2 : 0;
		    descriptor.sequence = sequence++;
		    frag_descriptors.add(descriptor);
		}

	    int count = bulkInsertFragments(frag_descriptors, true, null);
		if(count != frag_descriptors.size()) {
			throw new AssetCreationFailedException(getKey(), "Could not add ancilliary fragments to asset");
		}

	}

	/**
	 * Get a database cursor for the segment records associated with this
	 * asset.
	 *
	 * @param context the context
	 * @param parentIndex the index of the parent segment to retrieve children for
	 * @param raw should be supplied as true when retrieving raw records
	 *
	 * @return a SegmentCursor over the matching records
	 */
	@Override
	public SegmentCursor getSegmentCursorAt(Context context, int parentIndex, boolean raw) {

		if (context == null) {
			throw new IllegalArgumentException("Invalid Context");
		}

		// The result is "rawParent=? AND isRaw =1" for raw records, and "rawParent=? AND isRaw=0"
		// otherwise.
		String selection = new StringBuilder().append("rawParent=? AND isRaw").append(raw ? " =1" : "=0").toString();

		return new SegmentQueryResult(this, context, hashedKey, selection, new String[]{"" + parentIndex});
	}

	 @Override
	 protected void readFromParcel(Parcel source) {

		 // Parcel reads are positional, so this order must match the order in which the fields are
		 // written. Booleans travel as ints where 1 means true.
		 super.readFromParcel(source);
		 assetIdentifier = readNullableString(source);
		 state2.fileCount = source.readInt();
		 state2.completedSegments = source.readInt();
		 state2.segmentIndex.set(source.readInt());
		 state2.failedCount.set(source.readInt());
		 bitrate = source.readLong();
		 audioBitrate = source.readLong();
		 resolution = readNullableString(source);
		 // The byte array is preceded by its length, which sizes the buffer before it is filled.
		 cachedBytes = new byte[source.readInt()];
		 source.readByteArray(cachedBytes);
		 targetDuration = source.readLong();
		 downloadComplete = (source.readInt() == 1);
		 assetType2 = readNullableString(source);
		 authToken = readNullableString(source);
		 codecs = readNullableString(source);
		 width = source.readInt();
		 height = source.readInt();
		 drmEnabled = (source.readInt() == 1);
		 isComplete = (source.readInt() == 1);
		 hasAllLicenses2 = (source.readInt() == 1);
		 keyUrl = readNullableString(source);
		 durationSeconds = source.readLong();
		 state2.retryCount.set(source.readInt());
	 }

	/**
	 * Get the count of segments found when executing a
	 * query to retrieve segment records from the database that
	 * matches the provided <code>where</code> clause and selection arguments.
	 * In contrast to {@link VirtuosoSegmentedFile#getSegmentsWhere(Context, String, String[])}
	 * no segment records are created or retained in memory.
	 */
	@Override
	 public int countSegments(Context context, String where, String[] selectArgs) {
		if (context == null) {
			throw new IllegalArgumentException("Invalid Context");
		}

		ContentResolver resolver = context.getContentResolver();

		Cursor c = null;
		int count = 0;

		try {

			c = resolver.query(Uri.parse(FragmentContract.fragmentUri(hashedKey) + "/parent/" + uuid),
					null, where, selectArgs, null);

			// A null cursor throws here. The error is logged and the count stays 0.
			count = c.getCount();

		} catch (Exception ex) {
			if (Logger.isLoggable(6)) {
				Logger.error("problem retrieving fragments for [" + uuid + "]", ex);
			}
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}

		return count;
	}

	/**
	 * @return the summed duration of the segments
	 */
	@Override
	public long getSegmentSize() {
		return durationSeconds;
	}

	@Override
	public List<ISegment> getSegments(Context context) {
		return getSegmentsWhere(context, "isRaw=0 AND fastplay!=2", null);
	}

	@Override
	public synchronized SegmentRecord getNextSegment(Context context) {
		return getMissingSegments(context, new HashSet<Integer>());
	}

	@Override
	public String getBaseUrl() {
		// The trailing '/' is stored back into the field, so later calls do not add another. Null
		// or empty is returned unchanged.
		if (!TextUtils.isEmpty(assetIdentifier) && !assetIdentifier.endsWith("/")) {
			assetIdentifier =  assetIdentifier + "/";	
		}
		return assetIdentifier;
	}

	@Override
	public boolean isDownloadComplete2() {
		return downloadComplete;
	}

	public String getSubfolderPath() {
		return codecs;
	}

	@Override
	public void setRetryCount2(int retryCount) {
		state2.failedCount.set(retryCount);
	}

	/**
	 * Get the url for this asset if one has been set
	 *
	 * @return the url of the asset. Only returns a value if previously set
	 */
	@Override
	public String getManifestUrl() {
		return resolution;
	}

	int getCompleted() {
		return state2.segmentIndex.get();
	}

	@Override
	public double getScore() {

		// Once state is 10, the measured total is the score. Otherwise the score is expectedSize,
		// unless the measured total exceeds it; then it is the total plus 2%. For example,
		// expected 100 and total 200 give 204.
		if (10 == state) {
			return sizeEstimate.getTotal();
		}

		if (expectedSize < sizeEstimate.getTotal()) {
			return sizeEstimate.getTotal() * 1.02;
		}

		return expectedSize;
	}

	@Override
	public void resetSegments() {
		state2.retryCount.set(0);
	}

	@Override
	public int getErrorCount() {
		// Each call increments the count before returning it. resetSegments sets it back to 0.
		return state2.retryCount.incrementAndGet();
	}

	@Override
	public int getMinBitrate() {
		// Subtype 4 is reported as 6, and every other subtype is passed through unchanged.
		return (subtype == 4) ? 6 : subtype;
	}

	@Override
	public void flushSegments() {
		if (segments != null) {
			segments.clear();
			// Setting the list to null makes the next getMissingSegments allocate a new list and
			// query again.
			segments = null;
		}
	}

	@Override
	public void setSegmentIndex(int newVal) {
		state2.segmentIndex.set(newVal);
	}

	@Override
	public void updateSignature(EngSettings settings, SettingsRegistry registry, Context context) {
		setSignature(MediaFileSigner.sign(this, settings, registry, context));
	}

	@Override
	public URL getUrl() throws MalformedURLException {

		// Returns null when the asset is not ready or the service authority is unset. A bad
		// resolved path throws MalformedURLException.
		if (!isReadyForPlayback()) {
			return null;
		}

		String service_baseurl;

		//get service base url
		service_baseurl = VirtuosoContentBox.getAuthority();
		if (service_baseurl == null) {
			if (Logger.isLoggable(5)) {
                Logger.warn("http service base is null");
            }
			return null;
		}

		String resolved_url = resolvePath(service_baseurl);

		return new URL(resolved_url);
	}

	@Override
	public boolean isSegmentValid(SegmentRecord fragment, Context context) {
		fragment.setSourceUrl(getKey());

		// insert or update
		ContentValues c = fragment.toContentValues(false);
		c.putAll(fragment.toContentValues(true));
		c.put("parentUuid", fragment.getParentUuid());
		c.put("duration", fragment.getDuration2());
		c.put("enc_fragment", fragment.isEncrypted());
		c.put("enc_data", fragment.getSegmentUrl());
		c.put("enc_method", fragment.getKeyUri2());
		c.put("isRaw", fragment.isInitialized());
		c.put("rawTag", fragment.getContentType());
		c.put("rawData", fragment.getFileName2());
		c.put("rawAttribs", fragment.getInitUrl());
		c.put("rawId", fragment.getIndex2());
		c.put("rawParent", fragment.getAttemptCount());
        ContentResolver resolver = context.getContentResolver();

        int count = 0;
        try {

        	// A non-negative id updates the existing row, and any other id inserts a new one.
        	if (fragment.getId() >= 0) {
        		Uri uri = FragmentContract.fragmentUri(hashedKey);
        		uri = ContentUris.withAppendedId(uri, fragment.getId());
        		count = resolver.update(uri, c, null, null);

        		if (Logger.isLoggable(3)) {
        			Logger.fine("updated records " + count);
        		}

        	} 
        	else {
        		if (resolver.insert(FragmentContract.fragmentUri(hashedKey), c) != null) {
        			count = 1;
        		}
        	}
        }
        catch (Exception ex) {
        	if (Logger.isLoggable(6)) {
        		Logger.error("failed updating fragment", ex);
        	}
        }

		// A successful update changes the counters in the same way as an insert. Rows of type 2
		// are also added to completedSegments.
		if(count > 0) {
			state2.fileCount++;
			if (fragment.getType() == 2) {
				state2.completedSegments++;
			}
        }

		return (count > 0);
	}
}
