package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import app.clock.Logger;
import app.download.model.PushSessionState;
import app.download.model.SegmentRecord;
import app.download.model.VariantInfo;
import com.briridor.virtuososdk.client.ISegment;
import com.briridor.virtuososdk.database.impl.provider.FragmentContract;
import com.briridor.virtuososdk.internal.interfaces.EngIterator;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.SegmentCursor;
import com.briridor.virtuososdk.manager.PermissionManager;
import com.briridor.virtuososdk.utility.CommonUtil;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A queueable asset whose content is split into segments, each stored as a fragment row in the provider.
 */
public class VirtuosoSegmentedFile extends VirtuosoAsset implements IEngVSegmentedFile {
	
	String assetIdentifier;
	boolean enabled = true;
	
	String language = "";
	byte[] cachedBytes = null;
	long bitrate = 0;
	long audioBitrate = 0;
	String resolution = null;
	
	CommonUtil.AtomicDouble progress = new CommonUtil.AtomicDouble(0.0);
	
	SegmentedFileState state2;
	String authToken;
	String assetType2;
	PushSessionState assetManager;

	static class VirtuosoFileSegment implements SegmentRecord {
		
		String fileName;
		String parentId;
		String assetKey;
		SegmentedFileState state;
		CommonUtil.AtomicDouble progress;
		String filePath = null;
		String assetUrl = null; 
		int segmentId = -1;
		double expectedSize = -1;
		double contentLength = -1;
		double currentSize = 0;
		boolean pending = false;
		long completeTime = -1;
		long duration = 0;
		boolean encrypted = false;
		String encData = null;
		String encMethod = null;
		String customHeaders;
		int httpStatusCode = 0;
		int errorType = 0;
		int fastplay;
		boolean isRaw;
		String rawTag;
		String rawData;
		int fileType;
		String fileSubtype;
		String mimeType;
		String rawAttribs;
		int rawId;
		int rawParent;
		boolean complete = false;
		Double lastPercentContribution = new Double(0);
		int containsAd;
		int fpBitRate;
		int segIndx;
		boolean useLegacyPath;
		PushSessionState fragmentSource;


		/**
		 * Builds a segment from the cursor's current row. Every column read here must be in the
		 * projection; SegmentQueryResult passes a null projection so all columns are present.
		 */
		VirtuosoFileSegment(Cursor cs, VirtuosoSegmentedFile parent) {
			fileName = parent.getKey();
			parentId=parent.getBaseUrl();
			assetKey=parent.hashedKey;
			this.state=parent.state2;
			this.progress=parent.currentSize;
			CommonUtil.AtomicDouble progress = parent.progress;
			assetUrl= cs.getString(cs.getColumnIndex("assetUrl"));

			filePath= cs.getString(cs.getColumnIndex("filePath"));
			segmentId = cs.getInt(cs.getColumnIndex("_id"));
			expectedSize = cs.getLong(cs.getColumnIndex("expectedSize"));
			contentLength = cs.getLong(cs.getColumnIndex("contentLength"));
			currentSize = cs.getLong(cs.getColumnIndex("currentSize"));
			errorType = (int)cs.getLong(cs.getColumnIndex("errorType"));
			pending = cs.getShort((cs.getColumnIndex("pending"))) == 1;
			duration = cs.getLong(cs.getColumnIndex("duration"));
			encrypted = cs.getShort(cs.getColumnIndex("enc_fragment")) == 1;
			encData = cs.getString(cs.getColumnIndex("enc_data"));
			encMethod = cs.getString(cs.getColumnIndex("enc_method"));
			customHeaders = cs.getString(cs.getColumnIndex("customHeaders"));
			httpStatusCode = cs.getInt(cs.getColumnIndex("httpStatusCode"));
			this.isRaw = cs.getShort(cs.getColumnIndex("isRaw"))==1;
			this.rawTag = cs.getString(cs.getColumnIndex("rawTag"));
			this.rawData = cs.getString(cs.getColumnIndex("rawData"));
			this.fileType = cs.getInt(cs.getColumnIndex("fileType"));
			this.fileSubtype = cs.getString(cs.getColumnIndex("fileSubtype"));
			this.mimeType = cs.getString(cs.getColumnIndex("mimeType"));
			this.rawAttribs = cs.getString(cs.getColumnIndex("rawAttribs"));
			this.rawId = cs.getInt(cs.getColumnIndex("rawId"));
			this.rawParent = cs.getInt(cs.getColumnIndex("rawParent"));
			// Stored as raw long bits and written back with doubleToRawLongBits in
			// toContentValues, so the value round-trips exactly.
			this.lastPercentContribution=Double.longBitsToDouble(cs.getLong(cs.getColumnIndex("lastPercentContribution")));
			containsAd = cs.getInt(cs.getColumnIndex("containsAd"));
			fastplay = cs.getInt(cs.getColumnIndex("fastplay"));
			fpBitRate = cs.getInt(cs.getColumnIndex("fpBitRate"));
			segIndx = cs.getInt(cs.getColumnIndex("segIndx"));
			// Legacy paths are used unless fileType is 9, or the parent has subtype 6 and an
			// assetType2 starting with "U". assetType2 is read only when subtype is 6, so it must
			// be non-null in that case.
			this.useLegacyPath=fileType!=9 && !(parent.subtype == 6 && parent.assetType2.startsWith("U"));
			this.fragmentSource=parent.assetManager;
		}

		/**
		 * Builds a segment that has no provider row yet: segmentId -1, unknown expectedSize, and
		 * pending only when the descriptor is not raw.
		 */
		VirtuosoFileSegment(FragDescriptor fd, VirtuosoSegmentedFile parent) {
			fileName = parent.getKey();
			parentId=parent.getBaseUrl();
			assetKey=parent.hashedKey;
			this.state=parent.state2;
			this.progress=parent.currentSize;
			CommonUtil.AtomicDouble progress = parent.progress;
			assetUrl = fd.url;
			duration = fd.duration;
			pending = !fd.raw;
			encrypted = fd.encrypted;
			encData = fd.encData;
			encMethod = fd.encMethod;
			this.isRaw = fd.raw;
			this.rawId = fd.rawId;
			this.rawTag = fd.rawTag;
			this.rawData = fd.rawData;
			this.rawAttribs = fd.rawAttribs;
			this.rawParent = fd.rawParent;
			this.fileType = fd.fileType;
			this.fileSubtype = fd.fileSubtype;
			fastplay = fd.fastplay;
			filePath = null;
			segmentId = -1;
			expectedSize = -1;
			contentLength = 0;
			currentSize = 0;
			errorType = 1;
			customHeaders = null;
			httpStatusCode = 0;
			this.mimeType = null;
			this.lastPercentContribution = 0.0;
			containsAd = 0;
			segIndx = fd.sequence;
			this.useLegacyPath=fileType!=9 && !(parent.subtype == 6 && parent.assetType2.startsWith("U"));
			this.fragmentSource=parent.assetManager;
		}
		
		/**
		 * Moves the shared progress counter by the change in size, then records the new size.
		 * Growth below 0.00001 is dropped without updating currentSize, so it is measured again
		 * from the old value next time. Example: 100 to 100.000005 is ignored, and a later
		 * 100.00002 adds the full 0.00002. Shrinking is always applied, and the counter is clamped
		 * at 0.
		 */
		private synchronized void updateCurrentSize(double size) {
			double diff = size - currentSize;
			// ignore negligible positive changes
			if(diff < (0.00001) && diff > 0) {
				return;
			}
			if (progress.addAndGet(diff) < 0) {
				progress.set(0);
			}
			currentSize = size;
		}
		
		/**
		 * Null or empty input gives an empty array. The marker has no regex metacharacters, so
		 * split treats it literally; trailing empty parts are dropped.
		 */
		static String[] splitSubfolders(String path) {
			if(!TextUtils.isEmpty(path)) {
				return path.split("TEMPLATED_CNC_SUBFOLDER");
			}
			else {
				return new String[] {};
			}
		}
		
		/**
		 * The net effect is that lastPercentContribution becomes the latest fractionOfParent
		 * value. Example: 0.02 stored and 0.05 computed gives a delta of 0.03, and 0.05 is stored.
		 */
		private void updateContribution() {
			double newper = fractionOfParent();
			double percontribution = newper - lastPercentContribution;
			if(Logger.isLoggable(2))
			{
				Logger.debug("Current Percentage contributed by segment "+segmentId+" is "+lastPercentContribution);
				Logger.debug("Current Fraction of Parent upd by segment "+segmentId+" is " +newper);
				Logger.debug("new contribution %  to Parent  by segment "+segmentId+" is " +percontribution);
			}
			lastPercentContribution = lastPercentContribution+percontribution;
			if(Logger.isLoggable(2))
			{
				Logger.debug("CNew Calc Percentage contributed by segment "+segmentId+" is "+lastPercentContribution);
				Logger.debug("applying new contribution to ongoing");
			}	
		}

		private double fraction() {
			// Returns 0 while expectedSize is unknown (-1) or 0, which avoids dividing by zero.
			// Example: 250 of 1000 gives 0.25.
			return (expectedSize > 0) ? currentSize/expectedSize: 0;
		}

		/**
		 * Joins the first two marker-separated parts with "/" and ignores any later parts.
		 * Example: "aTEMPLATED_CNC_SUBFOLDERbTEMPLATED_CNC_SUBFOLDERc" gives "a/b". Returns null
		 * for null or empty input.
		 */
		static String shortPath(String fullPath){
			String[] nameIds = splitSubfolders(fullPath);
			if (nameIds.length>1) {
				return nameIds[0] + "/" + nameIds[1];
			}
			if (nameIds.length>0) {
				return nameIds[0];
			}
			return null;
		}

		@Override
		public boolean isPlayable() {
			// Playable needs both a positive fastplay and a known expectedSize.
			return fastplay > 0 && (expectedSize > 0);        
		}

		@Override
		public double getDuration() {
			return contentLength;
		}

		@Override
		public String getSegmentUrl() {
			return encData;
		}

		@Override
		public boolean isEncrypted2() {
			return complete;
		}

		@Override
		public String getKeyUri2() {
			return encMethod;
		}

		@Override
		public String getInitUrl() {
			return rawAttribs;
		}

		@Override
		public boolean isInitialized() {
			return isRaw;
		}

		@Override
		public VariantInfo getVariant() {
			return new VariantInfo(filePath, assetUrl, segmentId, segIndx, errorType, contentLength, mimeType, fileSubtype, encrypted, fastplay, containsAd);
		}

		/**
		 * Marks the segment complete with errorType 10 and fills currentSize up to expectedSize
		 * when that size is known. It also increments activeRequests on the state shared by all
		 * segments of the file.
		 */
		@Override
		public void reset() {
			this.completeTime = fragmentSource.getOffset();
			errorType=10;
			pending=false;
			complete=true;
			if (expectedSize > -1) {
				updateCurrentSize(expectedSize);
			}
			this.state.activeRequests.incrementAndGet();
			updateContribution();
		}

		@Override
		public void setKeyId(String keyUri) {
			assetUrl=keyUri;
		}

		@Override
		public boolean isFinal() {
			return fastplay==2;
		}
		
		@Override
		public ContentValues toContentValues(boolean isFail) {
			ContentValues values = new ContentValues();
			if(isFail) {
				values.put("assetUrl", assetUrl);
				values.put("customHeaders", customHeaders);
			}
			else {
				values.put("currentSize", currentSize);
				values.put("expectedSize", expectedSize);
				values.put("contentLength", contentLength);
				values.put("errorType", errorType);
				values.put("httpStatusCode", httpStatusCode);
				values.put("filePath", filePath);
				values.put("pending", pending?1:0);
				values.put("fileType", fileType);
				values.put("fileSubtype", fileSubtype);
				values.put("mimeType", mimeType);
				values.put("lastPercentContribution", Double.doubleToRawLongBits(lastPercentContribution));
				// completeTime is written only after reset has set it, so the initial -1 does not
				// overwrite a stored time.
				if(completeTime>1)
				{
					values.put("completeTime", completeTime);
				}
				values.put("containsAd", containsAd);
				values.put("fastplay", fastplay);
				values.put("fpBitRate", fpBitRate);
			}
			return values;
		}

		@Override
		public boolean deleteLocalFile(Context ctx, boolean updateRequested) {
			if (ctx == null) {
				throw new IllegalArgumentException("Invalid Context");
			}
			int updated = 0;
			ContentResolver cr = ctx.getContentResolver();
			try {
				updated = cr.update(ContentUris.withAppendedId(FragmentContract.fragmentUri(assetKey), segmentId), this.toContentValues(updateRequested), null, null);
				if (Logger.isLoggable(3)) Logger.info("updated records " + updated);
			}
			catch (Exception e) {
				if (Logger.isLoggable(6)) Logger.error("failed updating fragment", e);			
			}
			return (updated > 0);
		}

		@Override
		public boolean isDownloaded() {
			return fastplay > 0;
		}

		@Override
		public void setDownloaded(boolean downloaded) {
			// The argument is not read; containsAd becomes 1, which isStarted reports.
			this.containsAd = 1;
		}

		@Override
		public boolean isStarted() {
			return containsAd == 1;
		}

		@Override
		public void updateFrom(Context ctx, SegmentRecord other) {
			filePath = other.getPath2();
			assetUrl  = other.getKeyUri(); 
			expectedSize  = other.getLength();
			contentLength = other.getDuration();
			currentSize = other.getOffset();
			pending = other.isDiscontinuous();
			duration = other.getDuration2();
			encrypted = other.isEncrypted();
			encData = other.getSegmentUrl();
			encMethod = other.getKeyUri2();
			httpStatusCode = other.getIndex();
			errorType = other.getSequence();
			fileType = other.getType();
			fileSubtype = other.getLocalPath();
			complete = other.isEncrypted2();
			mimeType = other.getTitle();
			segIndx = other.getSequence2();
			
			ContentValues cv = new ContentValues();
			cv.put("filePath", filePath);
			cv.put("assetUrl",assetUrl); // full asset url
			cv.put("currentSize", currentSize);
			cv.put("expectedSize", expectedSize);
			cv.put("contentLength", contentLength);
			cv.put("errorType", errorType);
			cv.put("httpStatusCode", httpStatusCode);
			cv.put("pending", pending ? 1 : 0);
			cv.put("fileType", fileType);
			cv.put("fileSubtype", fileSubtype);
			cv.put("mimeType", mimeType);
			cv.put("duration", duration);
			cv.put("enc_fragment", encrypted);
			cv.put("enc_data", encData);
			cv.put("enc_method", encMethod);
			cv.put("segIndx", segIndx);
			
			ContentResolver cr = ctx.getContentResolver();
			try {
				int updated = cr.update(ContentUris.withAppendedId(FragmentContract.fragmentUri(assetKey), segmentId), cv, null, null);
				if (updated != 1) {
					if (Logger.isLoggable(5)) Logger.warn("Failed to save fragment update on copy");
				}
			}
			catch (Exception e) {
				if (Logger.isLoggable(6)) Logger.error("failed copy fragment", e);						
			}
		}

		@Override
		public boolean isFailed() {
			return containsAd == 2;
		}

		@Override
		public int getIndex2() {
			return rawId;
		}

		@Override
		public int getAttemptCount() {
			return rawParent;
		}

		@Override
		public String getFileName2() {
			return rawData;
		}

		@Override
		public void markPending() {
			// The path builder is chosen by useLegacyPath. The result is stored in filePath
			// through setContentType.
			setContentType(useLegacyPath?
					buildSegmentPath(assetUrl, segmentId, parentId, fileSubtype, encrypted, fastplay, isStarted()):
					makeSegmentPath(assetUrl, fileSubtype, segIndx, parentId, isStarted()));
		}

		@Override
		public long getDuration2() {
			return duration;
		}

		@Override
		public String getTitle() {
			return mimeType;
		}

		@Override
		public String getLocalPath() {
			// Returns the part before the first marker. Null or empty fileSubtype is returned
			// unchanged.
			final String[] ids=splitSubfolders(fileSubtype);
			if (ids.length>0) {
				return ids[0];
			}
			return fileSubtype;
		}

		@Override
		public void setSourceUrl(String url) {
			fileName=url;
		}

		@Override
		public void setSkipped(boolean isIgnored) {
			complete=isIgnored;
		}

		@Override
		public String getContentType() {
			return rawTag;
		}

		@Override
		public boolean isEncrypted() {
			return encrypted;
		}

		@Override
		public void setPlayable(boolean isPlayable) {
			// The argument is not read; containsAd becomes 2, which isFailed reports.
			containsAd = 2;
		}

		@Override
		public String getKeyUri() {
			return assetUrl;
		}

		@Override
		public String getFileName() {
			return fileName; 
		}

		@Override
		public void setActive(boolean isActive) {
			pending = isActive;
		}

		/**
		 * When filePath is set, the size is refreshed from disk on every call. File.length() is 0
		 * for a missing file, which pulls the shared progress down.
		 */
		@Override
		public double getOffset() {
			if (!TextUtils.isEmpty(filePath)) {
				File f = new File(filePath);
				updateCurrentSize(f.length());
				return currentSize;
			}
			return currentSize;
		}

		@Override
		public double getLength() {
			return expectedSize;
		}

		@Override
		public int getId() {
			return segmentId;
		}

		@Override
		public int getType() {
			return fileType;
		}

		@Override
		public void setProgress(double offset) {
			expectedSize = offset;
		}

		@Override
		public boolean isDiscontinuous() {
			return pending;
		}

		@Override
		public Bundle getSegmentExtras() {
			// custom headers as a bundle
			return CommonUtil.jsonToBundle(customHeaders, "headers");
		}

		@Override
		public int getIndex() {
			return httpStatusCode;
		}

		@Override
		public void setDurationSecondsValue(double value) {
			updateCurrentSize(value);
			updateContribution();
		}

		/**
		 * The fraction of this segment times its weight from getFileProgress. Example: half
		 * downloaded with weight 0.01 gives 0.005 of the parent.
		 */
		public double fractionOfParent(){
			double f = fraction();
			double segmentWeight = getFileProgress(state);
			double onePercent =  updateDownloadProgress(state);
			double fractcompleted = f*segmentWeight;
			if (Logger.isLoggable(2)) {
				Logger.debug("Segment "+this.getId()+" Calculating fraction complete for Parent: segmentWeight = " + segmentWeight);
				Logger.debug("Segment "+this.getId()+" Calculating fraction complete for Parent: mCurrentSize = " + currentSize);
				Logger.debug("Segment "+this.getId()+" Calculating fraction complete for Parent: mExpectedSize = " + expectedSize);
				Logger.debug("Segment "+this.getId()+" Calculating fraction complete for Parent: 1 % of segment = " + onePercent);
				Logger.debug("Segment "+this.getId()+" Calculating fraction complete for Parent: fraction of segment = " + f);
				Logger.debug("Segment "+this.getId()+" Calculating fraction complete for Parent: fraction of parent = " + fractcompleted);
			}
			return fractcompleted;		
		}

		@Override
		public void setSize(double size) {
			contentLength = size;
		}

		@Override
		public String getChecksum() {
			return filePath;
		}

		@Override
		public void setContentType(String type) {
			filePath = type;
		}

		@Override
		public void setIndex(int startByte) {
			errorType = startByte;
		}

		@Override
		public void setAttemptCount(int attemptCount) {
			httpStatusCode = attemptCount;
		}

		@Override
		public int getSequence() {
			return errorType;
		}

		@Override
		public void setFileName(String fileName) {
			mimeType = fileName;
		}

		@Override
		public int getSequence2() {
			return segIndx;
		}

		/**
		 * Returns null unless the permission check on fileName returns exactly 1.
		 */
		@Override
		public String getPath2() {
			PermissionManager pm = new PermissionManager();
			if (pm.checkAssetPermission(fileName) != 1) {
				return null;
			}			
			return filePath;
		}
	}


	/**
	 * Pages through the parent's segments from the provider in batches of 1000 rows.
	 */
	private static class SegmentQueryResult implements SegmentCursor {
		
		private Cursor  			cursor;
		private int offset=0;		
		boolean 	hasMore = false; 
		
		private VirtuosoSegmentedFile parentFile;
		private String selection;
		private String[] selectionArgs;		
		ContentResolver resolver;
		private String authorityKey;

		
		/**
		 * Query errors are logged and leave the iterator empty, so the constructor itself does not
		 * throw.
		 */
		SegmentQueryResult(VirtuosoSegmentedFile parent, Context context, String authorityKey, String selection, String[] selectionArgs) {					
			this.parentFile = parent;
			this.selection = selection;
			this.selectionArgs = selectionArgs;
			this.authorityKey=authorityKey;
			resolver = context.getContentResolver();			
			try {
				queryBatch();
			}
			catch(Exception e) {
				Logger.error("problem retrieving fragments for ["+ parent.getKey() + "]", e);						
				hasMore = false;					
			}
		}
		/**
		 * Closes the previous batch before querying, so at most one cursor is open at a time.
		 * Ordering by segIndx and then _id keeps pages stable across queries. An empty page ends
		 * the iteration.
		 */
		private void queryBatch() {
			if(cursor!=null&&!cursor.isClosed())
			{
				cursor.close();
				cursor=null;
			}
			cursor = resolver.query(Uri.parse(FragmentContract.fragmentUri(this.authorityKey) + "/parent/" + this.parentFile.getKey()), null, selection, selectionArgs,String.format(Locale.US, "segIndx ASC, _id ASC LIMIT %1d, %2d", offset, 1000));
			offset+=1000;
			hasMore = cursor != null && cursor.getCount() > 0;				
		}

		@Override
		public void close() {
			if(cursor!=null&&!cursor.isClosed())
			{
				cursor.close();
			}

		}
		
		@Override
		public boolean hasNext() {
			return hasMore;
		}

		/**
		 * When the current batch runs out, it loads the next one and retries. It returns null and
		 * clears hasMore once a batch comes back empty, so it can return null even after hasNext
		 * returned true.
		 */
		@Override
		public ISegment next() {				
			VirtuosoFileSegment result = null;
			if (cursor != null && cursor.getCount() > 0) { 
				if (cursor.isBeforeFirst()) {
					if (cursor.moveToFirst() == false) {
						this.queryBatch();
						return next();
					}
				}
				else if (cursor.moveToNext() == false) {
					this.queryBatch();
					return next();
				}
				result = new VirtuosoFileSegment(cursor,parentFile);  
			}
			else {
				hasMore = false;
			}
			return result;
		}
		
	}
	
	/**
	 * Pages through the fragment rows reading only the columns VariantInfo needs. The order of
	 * columns must match the argument order used in next().
	 */
	private static class PlaybackInfoQueryResult implements EngIterator {
		
		private static String[] columns = new String[] {
			"filePath",
			"assetUrl",
			"_id",
			"segIndx",
			"errorType",
			"contentLength",
			"mimeType",
			"fileSubtype",
			"enc_fragment",
			"fastplay",
			"containsAd"
		};
		private Cursor  			cursor;
		private int offset=0;		
		boolean 	hasMore = false; 
		private int limit = -1;
		private int[] columnIndexes=new int[columns.length];
		
		private VirtuosoSegmentedFile parentFile;
		private String selection;
		private String[] selectionArgs;		
		ContentResolver resolver;
		private String authorityKey;

		
		PlaybackInfoQueryResult(VirtuosoSegmentedFile parent, Context context, String authorityKey, String selection, String[] selectionArgs) {					
			this.parentFile = parent;
			this.selection = selection;
			this.selectionArgs = selectionArgs;
			this.authorityKey=authorityKey;
			resolver = context.getContentResolver();			
			try {
				loadNextBatch();
			}
			catch(Exception e) {
				Logger.error("problem retrieving fragments for ["+ parent.getKey() + "]", e);						
				hasMore = false;					
			}
		}
		private void loadNextBatch() {
			if(cursor!=null&&!cursor.isClosed())
			{
				cursor.close();
				cursor=null;
			}
			// With a limit set, each batch is capped at the rows still allowed. Example: limit
			// 2500 at offset 2000 reads 500 rows; at offset 2500 the size is 0, no query runs, and
			// hasMore becomes false.
			int batchSize=(limit>0)?Math.min(1000, limit-offset):1000;
			if(batchSize>0)
			{
				String authKey = FragmentContract.fragmentUri(this.authorityKey) + "/parent/" + this.parentFile.getKey();
				cursor = resolver.query(Uri.parse(authKey), columns, selection, selectionArgs,String.format(Locale.US, "segIndx ASC, _id ASC LIMIT %1d, %2d", offset, batchSize));		
				offset+=batchSize;
			}
			else
				cursor=null;
			
			hasMore = cursor != null && cursor.getCount() > 0;
			// Column indexes are resolved once per batch instead of once per row.
			if(hasMore)
				for(int i=0;i<columns.length;i++)
				{
					columnIndexes[i]=cursor.getColumnIndex(columns[i]);
				}		
		}

		@Override
		public void close() {
			if(cursor!=null&&!cursor.isClosed())
			{
				cursor.close();
			}

		}


		/**
		 * The argument is stored as the total row cap that loadNextBatch applies.
		 */
		@Override
		public void setPosition(int limit)
		{
			this.limit=limit;
		}


		/**
		 * The argument becomes the starting offset, and a new batch is loaded at once, replacing
		 * the current cursor.
		 */
		@Override
		public void setLimit(int position) 
		{
			this.offset=position;
			loadNextBatch();
		}


		@Override
		public boolean hasNext() {
			return hasMore;
		}

		@Override
		public VariantInfo next() {				
			VariantInfo result = null;
			if (cursor != null && cursor.getCount() > 0) { 
				if (cursor.isBeforeFirst()) {
					if (cursor.moveToFirst() == false) {
						this.loadNextBatch();
						return next();
					}
				}
				else if (cursor.moveToNext() == false) {
					this.loadNextBatch();
					return next();
				}
				result = new VariantInfo(
					cursor.getString(columnIndexes[0]), 
					cursor.getString(columnIndexes[1]),
					cursor.getInt(columnIndexes[2]), 
					cursor.getInt(columnIndexes[3]), 
					cursor.getInt(columnIndexes[4]), 
					cursor.getDouble(columnIndexes[5]),
					cursor.getString(columnIndexes[6]),
					cursor.getString(columnIndexes[7]),
					cursor.getShort(columnIndexes[8])==1, 
					cursor.getInt(columnIndexes[9]), 
					cursor.getInt(columnIndexes[10]));  
			}
			else {
				hasMore = false;
			}
			return result;
		}

		/**
		 * Counts only the rows in the current batch, and returns -1 once iteration has ended.
		 */
		@Override
		public int size()
		{
			if(hasMore)
				return cursor.getCount();
			else
				return -1;
		}
		
	}
	
	private static final class IntWrapper {
		private int value=0;
	}

	long targetDuration = 0;
	long durationSeconds = -1;
	
	int width=-1;
	int height=-1;
	
	/**
	 * Counters shared by all segments of one file. The atomics allow concurrent updates; fileCount
	 * and completedSegments are plain ints.
	 */
	public static final class SegmentedFileState {
		int fileCount = 0;
		int completedSegments = 0;
        AtomicInteger activeRequests = new AtomicInteger(0);
        AtomicInteger failedCount = new AtomicInteger(0);
        AtomicInteger retryCount = new AtomicInteger(0);
        CommonUtil.AtomicDouble downloadRate = new CommonUtil.AtomicDouble();
        CommonUtil.AtomicDouble averageRate = new CommonUtil.AtomicDouble();
	}
	
	/**
	 * Exposes a descriptor's URL and an asset id as an ISegment. Every other accessor returns a
	 * fixed value.
	 */
	static class FDWrapper implements ISegment {
		
		protected FragDescriptor descriptor;
		protected String assetId;

		@Override
		public String getKeyUri() {
			return descriptor.url;
		}
		@Override
		public String getFileName() {
			return assetId;
		}
		@Override
		public double getDuration() {
			return 0;
		}
		@Override
		public double getOffset() {
			return 0;
		}
		@Override
		public int getId() {
			return 0;
		}
		@Override
		public boolean isDiscontinuous() {
			return false;
		}
		@Override
		public int getSequence() {
			return 1;
		}
		@Override
		public String getPath2() {
			return null;
		}		
	}
	
	/**
	 * Per-fragment input that the descriptor constructor copies into a new segment.
	 */
	private static class FragDescriptor {
		String url;
		long duration;
		boolean raw=false;
		boolean encrypted2=false;
		int fastplay = 0;
		int fileType;
		int count=0;
		
		int rawId;
		String rawTag;
		int rawParent;
		String fileSubtype;
		String encData;
		String encMethod;	
		String rawData;
		String rawAttribs;
		boolean encrypted;
		long expectedSize=-1;
		int sequence = 0;
	}

}
