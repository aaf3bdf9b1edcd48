/*
 * Presents a wrapped asset cursor under a projection chosen by the caller. The constructor walks
 * the wrapped cursor's columns once. It fills projectionMap (projection slot to cursor index),
 * columnMap (name to both indexes), numericColumns, and one ColumnInfo for each column needing
 * special handling. Getters translate a projection index through mapColumn, except for two
 * computed columns: computeProgress derives activePercentOfDownloads, and getString builds the
 * projected playlist column into a path. Helper reads call super with a cursor index, which
 * reaches the wrapped cursor directly and bypasses the mapping. fillWindow copies rows through
 * these same getters into a CursorWindow for cross-process readers.
 */
package com.briridor.virtuososdk.database.impl.provider;

import android.annotation.SuppressLint;
import android.database.CrossProcessCursor;
import android.database.Cursor;
import android.database.CursorWindow;
import android.database.CursorWrapper;
import android.text.TextUtils;

import com.briridor.virtuososdk.di.SdkHolder;
import com.briridor.virtuososdk.manager.PermissionManager;
import com.briridor.virtuososdk.utility.CommonUtil;

import app.clock.Logger;

import java.io.File;
import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/*
 * Wraps an existing cursor. Two primary tasks: mapping the cursor columns to the requested
 * projection columns and acting like a CursorWindow, using the cursor.
 * 
 * Data is returned as it is stored in the database, except for a few computed values
 * (for example the playlist path and the active download percentage).
 */
@SuppressLint("DefaultLocale")
public class AssetCursor extends CursorWrapper implements CrossProcessCursor {
	// cursor column name to its projection and cursor positions
	protected final Map<String, ColumnInfo> columnMap = new HashMap<String, ColumnInfo>();
	
	/** Mapping from projection element to cursor column */
	protected final int[][] projectionMap;
		
	// The requested projection
	protected final String[] columnNames;
	
	// projection columns that fillWindow stores as long values
	protected final Set<Integer> numericColumns;
	
	// ColumnInfo structs for specific columns that require working on
	protected final ColumnInfo filePathInfo;
	/**
	 * The ead, eap, endWindow, completeTime and firstPlayTime indexes are the wrapped-cursor
	 * inputs that isFileInWindow hands to PermissionManager.computeExpiry. startWindowInfo gives
	 * the start of the window.
	 */
	protected final ColumnInfo eadInfo;
	protected final ColumnInfo eapInfo;
	protected final ColumnInfo startWindowInfo;
	protected final ColumnInfo endWindowInfo;
	protected final ColumnInfo firstPlayTimeInfo;
	protected final ColumnInfo completeTimeInfo;
    protected final ColumnInfo contentTypeInfo;
    protected final ColumnInfo playlistInfo;
    protected final ColumnInfo assetUrlInfo;
    /**
     * currentSize, expectedSize and contentLength are read by computeProgress for content type 1.
     */
    protected final ColumnInfo currentSizeInfo;
    protected final ColumnInfo hlsFragmentCompletedInfo;
    protected final ColumnInfo expectedSizeInfo;
    protected final ColumnInfo hlsFragmentCountInfo;
    protected final ColumnInfo errorTypeInfo;
    protected final ColumnInfo audioBitrateInfo;
    protected final ColumnInfo uuidInfo;
    protected final ColumnInfo subContentTypeInfo;
    /**
     * Its projection index is what fillWindow, getDouble and getFloat compare against to switch to
     * the computed progress value.
     */
    protected final ColumnInfo activePercentInfo;
    protected final ColumnInfo contentLengthInfo;
    protected final ColumnInfo assetDownloadLimitInfo;
    
	/* 
	 * Basic column definition.
	 */
	protected final class ColumnInfo {
		/**
		 * Index in the wrapped cursor, or -1 when that cursor has no such column.
		 */
		private int cursorIndex;
		/**
		 * In columnMap entries this is -1 when the column is not projected. The special-column
		 * fields instead fall back to the cursor index, and keep -1 only when the column is
		 * absent.
		 */
		private int projectionIndex;
		
		public ColumnInfo(int projectionIndex, int cursorIndex) {
				this.cursorIndex = cursorIndex;
				this.projectionIndex = projectionIndex;	
		}
		public int getCursorIndex() {
			return this.cursorIndex;
		}
		
	}
	
	
	/**
	 * This static method will return the full set of internal
	 * columnNames supported by the cursor class
	 */
	public static final String[] allColumnNames() {
		// Includes "playlist" and "queuePosition", which AssetContract.columnNames does not list.
		return new String[] {
				"_id",
				"contentType",
                "uuid",
                "assetUrl",
                "assetId",
                "contentLength",
                "mimeType",
                "creationTime",
                "modifyTime",
                "completeTime",
                "httpStatusCode",
                "hlsFragmentCount",
                "hlsFragmentCompletedCount",
                "bitrate",
                "audio_bitrate",
                "resolution",
                "targetDuration",
                "filePath",
                "playlist",
                "errorType",
                "errorCount",
                "autoCreated",
                "subscribed",
                "feedUuid",
                "hlsdownloadEncryptionKeys",
                "queuePosition",
                "eap",
                "ead",
                "description",
                "startWindow",
                "endWindow",
                "firstPlayTime",
                "customHeaders",
                "currentSize",
                "expectedSize",
                "subContentType",
                "unsupportedProtection",
                "protected",
                "hasAllLicenses",
                "protectionUuid",
                "durationSeconds",
                "downloadPermissionResponse",
                "activePercentOfDownloads",
                "assetDownloadLimit",
                "fastplay",
                "fastPlayReady",
                "hlsVersion"
       };
	}
	
	/**
	 * Returns a fraction for type 1 and a stored double for type 4; every other type, and type 1
	 * without a positive size, gives 0.0. Example: currentSize 250 with expectedSize 1000 gives
	 * 0.25.
	 */
	private double computeProgress(int type)
	{
		if (type == 1)
		{
			// The expectedSize value is tried first. A value of 0 or below falls back to
			// contentLength, so with expectedSize 0 and contentLength 400, a currentSize of 100
			// gives 0.25.
			float contentLength = (float) super.getLong(expectedSizeInfo.cursorIndex);
			if (contentLength <= 0)
			{
				contentLength = (float) super.getLong(contentLengthInfo.cursorIndex);
			}
			if ( contentLength > 0)
			{
				// progress from the current size and the expected (or content) size
				float progress = (float) super.getLong(currentSizeInfo.cursorIndex);
				// Float division keeps the fraction; long division would turn 250/1000 into 0.
				return progress / contentLength;
			}	
		}
		else if (type == 4 && activePercentInfo.getCursorIndex() > -1)
		{
			// The stored long is handed to setRawBits and read back as a double. getLongValue
			// returns the raw cursor long for this column, not a mapped or converted one.
			CommonUtil.AtomicDouble out = new CommonUtil.AtomicDouble();
			out.setRawBits(getLongValue(activePercentInfo.projectionIndex, type));
			return out.doubleValue();
		}
		// Also reached for type 4 when the wrapped cursor has no activePercentOfDownloads column.
		return 0.0;
	}
	
	/**
	 * The cursor is responsible for providing a custom implementation of the fillWindow method.
	 */
	@Override
	public void fillWindow(int position, CursorWindow window) {
        // position equal to getCount passes this check; the window is then cleared and no row is
        // added.
        if (position < 0 || position > getCount()) {
            return;
        }
        window.acquireReference();
        try {
            // Stepping to one before the start makes the first moveToNext land exactly on
            // position.
            moveToPosition(position - 1);
            window.clear();
            // The put calls below take the absolute cursor row from getPosition(). CursorWindow
            // subtracts the start position, so this line has to match the first row placed.
            window.setStartPosition(position);
            int columnNum = getColumnCount();
            // The window width is the projection width, not the wrapped cursor's width.
            window.setNumColumns(columnNum);
            // allocRow returns false once the window has no room, which ends filling.
            while (moveToNext() && window.allocRow()) {
                for (int i = 0; i < columnNum; i++) {
                	boolean success = false;
                	// Computed from the row's content type, so the window holds the progress value
                	// rather than the stored raw bits.
                	if (activePercentInfo.projectionIndex == i)
        			{
                		int type = super.getInt(contentTypeInfo.cursorIndex);
        				success = window.putDouble(computeProgress(type), getPosition(), i);
        			}
                	else if (numericColumns.contains(i)) {
                		// Listed numeric columns go in as longs. A size such as 5000000000 keeps
                		// its type instead of becoming text.
                		success = window.putLong(getLong(i), getPosition(), i);
                	} else {
	                    String field = getString(i);
	                    if (field != null) {
	                    	success = window.putString(field, getPosition(), i);
	                    } else {
	                    	success = window.putNull(getPosition(), i);
	                    }
                	}
                    // A failed put frees the partly written row and stops writing that row's
                    // remaining columns.
                    if (!success) {
                        window.freeLastRow();
                        break;
                    }
                }
            }
        } catch (IllegalStateException e) {
            // the window is left with the rows filled so far
        } finally {
        	// Balances the acquireReference above, even when an exception ends the fill early.
        	window.releaseReference();
        }
	}

	/** Mapping for projection */
	protected int mapColumn(int column) {
		// Slots whose projection name the wrapped cursor lacks keep the default 0. An index
		// outside the projection throws ArrayIndexOutOfBoundsException.
		return projectionMap[column][0];
	}
	
	/**
	 * Constructor
	 * 
	 * - maps the cursor columns to the projection
	 * @param cursor current cursor
	 * @param projection columnNames we would like to read
	 */
	public AssetCursor(Cursor cursor, String[] projection) {
		super(cursor);
		// A projection.length by 1 int array, zero filled.
		projectionMap = (int[][]) Array.newInstance(int.class, projection.length, 1);
		columnNames = projection;	
		numericColumns = new HashSet<Integer>();
		
		// Every special column starts at -1 and stays so when the wrapped cursor lacks it.
		filePathInfo = new ColumnInfo(-1, -1);
		eadInfo = new ColumnInfo(-1,-1);
		eapInfo = new ColumnInfo(-1,-1);
		startWindowInfo = new ColumnInfo(-1,-1);
		endWindowInfo = new ColumnInfo(-1,-1);
		firstPlayTimeInfo = new ColumnInfo(-1,-1);
		completeTimeInfo = new ColumnInfo(-1, -1);
		contentTypeInfo = new ColumnInfo(-1, -1);
		playlistInfo = new ColumnInfo(-1,-1);
		assetUrlInfo = new ColumnInfo(-1,-1);
		currentSizeInfo = new ColumnInfo(-1,-1);
		hlsFragmentCompletedInfo = new ColumnInfo(-1,-1);
		expectedSizeInfo = new ColumnInfo(-1,-1);
		hlsFragmentCountInfo = new ColumnInfo(-1,-1);
		errorTypeInfo = new ColumnInfo(-1,-1);
		audioBitrateInfo = new ColumnInfo(-1,-1);
		uuidInfo = new ColumnInfo(-1,-1);
		subContentTypeInfo = new ColumnInfo(-1,-1);
		activePercentInfo = new ColumnInfo(-1, -1);
		contentLengthInfo = new ColumnInfo(-1, -1);
		assetDownloadLimitInfo = new ColumnInfo(-1, -1);
		List<String> projectionList = Arrays.asList(projection);

		for (String columnName : cursor.getColumnNames()) {
			// indexOf returns the first match, so a name repeated in the projection maps only its
			// first slot; the later slots stay at 0.
			int projectionPosition = projectionList.indexOf(columnName);
			int cursorPosition = cursor.getColumnIndex(columnName);
			// Keyed by the wrapped cursor's name. lookupColumn therefore returns -1 for projected
			// names the wrapped cursor lacks.
			columnMap.put(columnName, new ColumnInfo(projectionPosition, cursorPosition));
			if (projectionPosition >= 0) {
				projectionMap[projectionPosition][0] = cursorPosition;
			}
			if (columnName.equals("filePath")) {
				filePathInfo.cursorIndex = cursorPosition;
				// Falling back to the cursor index lets getLongValue and computeProgress still
				// find a value for a column that is not projected.
				filePathInfo.projectionIndex = projectionPosition != -1 ? projectionPosition : cursorPosition;	
			}
			else if (columnName.equals("ead")) {
				eadInfo.cursorIndex = cursorPosition;
				eadInfo.projectionIndex = projectionPosition != -1 ? projectionPosition : cursorPosition;
			}
			else if (columnName.equals("eap")) {
				eapInfo.cursorIndex = cursorPosition;
				eapInfo.projectionIndex = projectionPosition != -1 ? projectionPosition : cursorPosition;
			}
			else if (columnName.equals("startWindow")) {
				startWindowInfo.cursorIndex = cursorPosition;
				startWindowInfo.projectionIndex = projectionPosition != -1 ? projectionPosition : cursorPosition;
			}
			else if (columnName.equals("endWindow")) {
				endWindowInfo.cursorIndex = cursorPosition;
				endWindowInfo.projectionIndex = projectionPosition != -1 ? projectionPosition : cursorPosition;
			}
			else if (columnName.equals("firstPlayTime")) {
				firstPlayTimeInfo.cursorIndex = cursorPosition;
				firstPlayTimeInfo.projectionIndex = projectionPosition != -1 ? projectionPosition : cursorPosition;
			}
			else if (columnName.equals("completeTime")) {
				completeTimeInfo.cursorIndex = cursorPosition;
				completeTimeInfo.projectionIndex = projectionPosition != -1 ? projectionPosition : cursorPosition;
			}
			else if (columnName.equals("contentType")) {
				contentTypeInfo.cursorIndex = cursorPosition;
				contentTypeInfo.projectionIndex = projectionPosition != -1 ? projectionPosition : cursorPosition;
			}
			else if (columnName.equals("playlist")) {
				playlistInfo.cursorIndex = cursorPosition;
				playlistInfo.projectionIndex = projectionPosition != -1 ? projectionPosition : cursorPosition;
			}
			else if (columnName.equals("assetUrl")) {
				assetUrlInfo.cursorIndex = cursorPosition;
				assetUrlInfo.projectionIndex = projectionPosition != -1 ? projectionPosition : cursorPosition;
			}
			else if (columnName.equals("uuid")) {
				uuidInfo.cursorIndex = cursorPosition;
				uuidInfo.projectionIndex = projectionPosition != -1 ? projectionPosition : cursorPosition;
			}
			else if (columnName.equals("audio_bitrate")) {
				audioBitrateInfo.cursorIndex = cursorPosition;
				audioBitrateInfo.projectionIndex = projectionPosition != -1 ? projectionPosition : cursorPosition;
			}
			else if (columnName.equals("currentSize")) {
				currentSizeInfo.cursorIndex = cursorPosition;
				currentSizeInfo.projectionIndex = projectionPosition != -1 ? projectionPosition : cursorPosition;
				// numericColumns holds projection positions, so only projected columns can be
				// added.
				if (projectionPosition != -1)
					numericColumns.add(projectionPosition);
			}
			else if (columnName.equals("expectedSize")) {
				expectedSizeInfo.cursorIndex = cursorPosition;
				expectedSizeInfo.projectionIndex = projectionPosition != -1 ? projectionPosition : cursorPosition;
				if (projectionPosition != -1)
					numericColumns.add(projectionPosition);
			}
			else if (columnName.equals("hlsFragmentCompletedCount")) {
				hlsFragmentCompletedInfo.cursorIndex = cursorPosition;
				hlsFragmentCompletedInfo.projectionIndex = projectionPosition != -1 ? projectionPosition : cursorPosition;
				if (projectionPosition != -1)
					numericColumns.add(projectionPosition);
			}
			else if (columnName.equals("hlsFragmentCount")) {
				hlsFragmentCountInfo.cursorIndex = cursorPosition;
				hlsFragmentCountInfo.projectionIndex = projectionPosition != -1 ? projectionPosition : cursorPosition;
				if (projectionPosition != -1)
					numericColumns.add(projectionPosition);
			}
			else if (columnName.equals("errorType")) {
				errorTypeInfo.cursorIndex = cursorPosition;
				errorTypeInfo.projectionIndex = projectionPosition != -1 ? projectionPosition : cursorPosition;
				if (projectionPosition != -1)
					numericColumns.add(projectionPosition);
			}
			else if (columnName.equals("subContentType")) {
				subContentTypeInfo.cursorIndex = cursorPosition;
				subContentTypeInfo.projectionIndex = projectionPosition != -1 ? projectionPosition : cursorPosition;
			}
			else if (columnName.equals("activePercentOfDownloads")) {
				activePercentInfo.cursorIndex = cursorPosition;
				activePercentInfo.projectionIndex = projectionPosition != -1 ? projectionPosition : cursorPosition;
			}
			else if (columnName.equals("contentLength"))
			{
				contentLengthInfo.cursorIndex = cursorPosition;
				contentLengthInfo.projectionIndex = projectionPosition != -1 ? projectionPosition : cursorPosition;
				if (projectionPosition != -1)
					numericColumns.add(projectionPosition);
			}
			else if (columnName.equals("assetDownloadLimit"))
			{
				assetDownloadLimitInfo.cursorIndex = cursorPosition;
				assetDownloadLimitInfo.projectionIndex = projectionPosition != -1 ? projectionPosition : cursorPosition;
				if (projectionPosition != -1)
					numericColumns.add(projectionPosition);
			}
			else if (columnName.equals("errorCount"))
			{
				// errorCount, queuePosition and durationSeconds are only marked numeric; they get
				// no ColumnInfo.
				if (projectionPosition != -1)
					numericColumns.add(projectionPosition);
			}
			else if (columnName.equals("queuePosition"))
			{
				if (projectionPosition != -1)
					numericColumns.add(projectionPosition);
			}
			else if (columnName.equals("durationSeconds"))
			{
				if (projectionPosition != -1)
					numericColumns.add(projectionPosition);
			}

		}	
	}
	
	@Override
	public byte[] getBlob(int columnIndex) {
		// Reads the stored bytes through the projection mapping.
		int c = mapColumn(columnIndex);
		return super.getBlob(c);
	}

	@Override
	public int getColumnCount() {
		// Matches the projection, so fillWindow and callers see only the requested columns.
		return columnNames.length;
	}

	@Override
	public int getColumnIndex(String columnName) {
		// Returns the projection position from columnMap, or -1 when the wrapped cursor lacks the
		// name or the projection omits it.
		return lookupColumn(columnName);
	}

	@Override
	public int getColumnIndexOrThrow(String columnName)
			throws IllegalArgumentException {
		// Same lookup as getColumnIndex; only the -1 result is turned into an exception.
		final int index = getColumnIndex(columnName);
		if (index == -1) {
			throw new IllegalArgumentException("Invalid Column " + columnName);
		}
		return index;
	}

	@Override
	public String getColumnName(int columnIndex) {
		// Out-of-range indexes return null instead of throwing.
		if (columnIndex < 0 || columnIndex >= columnNames.length) {
			return null;
		}
		return columnNames[columnIndex];
	}

	@Override
	public String[] getColumnNames() {
		// The same array that was passed to the constructor.
		return columnNames;
	}

	@Override
	public double getDouble(int columnIndex) {
		// currentSize is routed through getLong, so it reads the mapped long value rather than the
		// stored double.
		if (columnIndex == currentSizeInfo.projectionIndex) {
			return getLong(columnIndex);
		}
		else if (columnIndex == activePercentInfo.projectionIndex)
		{
			// The row's content type picks the formula in computeProgress.
			int type = super.getInt(contentTypeInfo.cursorIndex);
			return computeProgress( type );
		}
		int c = mapColumn(columnIndex);
		return super.getDouble(c);
	}

	@Override
	public float getFloat(int columnIndex) {
		if (columnIndex == currentSizeInfo.projectionIndex) {
			// Converted from the mapped long, like getDouble.
			return getLong(columnIndex);
		}
		else if (columnIndex == activePercentInfo.projectionIndex)
		{
			int type = super.getInt(contentTypeInfo.cursorIndex);
			return (float) computeProgress( type );
		}
		int c = mapColumn(columnIndex);
		return super.getFloat(c);
	}

	@Override
	public int getInt(int columnIndex) {
		if (columnIndex == currentSizeInfo.projectionIndex) {
			// A narrowing cast: 5000000000 bytes becomes 705032704.
			return (int) getLong(columnIndex);
		}
		int c = mapColumn(columnIndex);
		return super.getInt(c);
	}

	@Override
	public long getLong(int columnIndex) {
		// Reads the row's content type on every call and passes it to getLongValue.
		int type = super.getInt(contentTypeInfo.cursorIndex);
		return getLongValue(columnIndex, type);
	}
	
	public long getLongValue(int columnIndex, int type) {
		// The activePercentOfDownloads column is read from its own cursor index and bypasses
		// projectionMap.
		if (columnIndex == activePercentInfo.projectionIndex) {
			return super.getLong(activePercentInfo.cursorIndex);
		}
		int c = mapColumn(columnIndex);
		return super.getLong(c);
	}
	
	@Override
	public short getShort(int columnIndex) {
		if (columnIndex == currentSizeInfo.projectionIndex) {
			// A narrowing cast: 70000 becomes 4464.
			return (short) getLong(columnIndex);
		}
		int c = mapColumn(columnIndex);
		return super.getShort(c);
	}

	@Override
	public String getString(int columnIndex) {
		int c = mapColumn(columnIndex);
		// For the playlist column this stored value is the file name the path is built from.
		final String fileName = super.getString(c);
		// Matches only when "playlist" is both in the wrapped cursor and in the projection,
		// because lookupColumn returns -1 otherwise.
		if (lookupColumn("playlist") == columnIndex) {
			/*
			 * The playlist path is built from the stored value, the sub content type,
			 * the uuid and the hls version.
			 */
			final int type = super.getInt(subContentTypeInfo.cursorIndex);
			// The audio bitrate is read only for the verbose log below.
			final long audioBitrate = super.getLong(audioBitrateInfo.cursorIndex);
			final String assetId = super.getString(uuidInfo.cursorIndex);
			// super.getColumnIndex resolves against the wrapped cursor, not the projection.
			String hlsVersionStr = super.getString(super.getColumnIndex("hlsVersion"));
			boolean oldSchemeManifest = true;
			// Only a version string starting with "U" clears oldSchemeManifest. A null or other
			// version keeps true.
			if (hlsVersionStr != null && hlsVersionStr.startsWith("U"))
			{
				oldSchemeManifest = false;
			}
			
			if (Logger.isLoggable(2))
			{
				Logger.verbose("Getting playlist for file: " + fileName);
				Logger.verbose("Asset Id is: " + assetId + " and audio bitrate for file is: " + audioBitrate);
			}
			String manifestString = "";
		
			// Sub content type 4 always passes 6 and true, whatever the stored hls version.
			if (type == 4) {
				manifestString = CommonUtil.buildPlaylistPath("", fileName, assetId, 6, true);
			} else {
				manifestString = CommonUtil.buildPlaylistPath("", fileName, assetId, type, oldSchemeManifest);
			}
			
			if (Logger.isLoggable(3))
				Logger.debug(this.getClass().getName(), "Generated dynamic manifest URL: " + manifestString);
			// The built path replaces the stored value; other columns return the stored string
			// unchanged.
			return manifestString;
		}

		return fileName;
	}

	@Override
	public boolean isNull(int columnIndex) {
		// Reports nullness of the stored value, so for playlist and activePercentOfDownloads it
		// reflects the stored column, not the computed result.
		int c = mapColumn(columnIndex);
		return super.isNull(c);
	}

	/* Underlying lookup */
	protected int lookupColumn(String columnName) {
		// A name missing from the wrapped cursor gives null here and therefore -1.
		final ColumnInfo ci = columnMap.get(columnName);
		if (ci != null) {
			return ci.projectionIndex;
		}
		return -1;
	}

	/** Checks whether the file path or playlist column may be used: the asset has to be within its playback window,
	 * and a non-empty file path has to exist on storage. Other valid columns are always allowed. */
	protected boolean isFileInWindow(int columnIndex)
	{
		// The upper bound is the wrapped cursor's column count, while the index compared is a
		// projection index.
		if (columnIndex == -1 || 
				columnIndex >= super.getColumnCount())
			return false;
		
		// Both names resolve to their projection positions; an unprojected name gives -1, which
		// was already rejected above.
		if (columnIndex == lookupColumn("filePath") || 
				columnIndex == lookupColumn("playlist")) { 

			// The file is allowed when its within the playback window.
			SdkHolder holder = new SdkHolder();
			// The expiry comes from the stored ead, eap, endWindow, completeTime and firstPlayTime
			// values.
			final long ct = super.getLong(completeTimeInfo.cursorIndex);
			final long eap = PermissionManager.computeExpiry(super.getLong(eadInfo.cursorIndex), super.getLong(eapInfo.cursorIndex), 
					super.getLong(endWindowInfo.cursorIndex), 
					ct, 
					super.getLong(firstPlayTimeInfo.cursorIndex));

			// The current time comes from the SDK core.
			final long n = holder.getCore().getCurrentTime();
			final long s = super.getLong(startWindowInfo.cursorIndex);

			// The start is inclusive and the expiry exclusive. With start 100 and expiry 200, a
			// time of 100 passes and a time of 200 fails.
			if (s > n || eap <= n)
			{
				if (Logger.isLoggable(4))
				{
					Logger.info("File outside of window e: %s, n: %s, s: %s", eap, n, s);
				}
				return false;
			}

			if (columnIndex == lookupColumn("filePath"))
			{	
				final String path =   super.getString(filePathInfo.cursorIndex);
				// An empty or null stored path counts as present; any other path must exist on
				// storage.
				return  TextUtils.isEmpty(path) ? true : (new File(path)).exists();	
			} else {
				return true;
			}

		} else {
			// other column types, just return true
			return true;
		}
		
	}
	
	@Override
	public CursorWindow getWindow() {
		// Returning null means there is no pre-filled window, so cross-process readers build one
		// through fillWindow.
		return null;
	}

	@Override
	public boolean onMove(int oldPosition, int newPosition) {
		// Returning true accepts every move without extra work.
		return true;
	}
	
}
