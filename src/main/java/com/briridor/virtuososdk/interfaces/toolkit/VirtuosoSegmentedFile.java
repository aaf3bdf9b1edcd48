package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.text.TextUtils;
import com.briridor.virtuososdk.client.ISegment;
import com.briridor.virtuososdk.database.impl.provider.AssetContract;
import com.briridor.virtuososdk.database.impl.provider.FragmentContract;
import com.briridor.virtuososdk.database.impl.provider.ManifestColumns;
import com.briridor.virtuososdk.download.DownloadProfile;
import com.briridor.virtuososdk.drm.DrmRefreshWorker;
import com.briridor.virtuososdk.exceptions.AssetCreationFailedException;
import com.briridor.virtuososdk.internal.impl.manifeststream.AlternateStream;
import com.briridor.virtuososdk.internal.impl.manifeststream.AudioStream;
import com.briridor.virtuososdk.internal.impl.manifeststream.ManifestStream;
import com.briridor.virtuososdk.internal.impl.manifeststream.ManifestType;
import com.briridor.virtuososdk.internal.impl.workmanager.WorkScheduler;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.utility.CommonUtil;

import app.clock.Logger;
import app.clock.NetworkConfig;
import app.download.model.PushSessionState;
import app.download.model.SegmentRecord;
import dash.manifest.AdaptationSet;
import dash.manifest.ManifestElement;
import dash.manifest.MpdManifest;
import dash.manifest.Period;
import dash.manifest.Representation;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPOutputStream;

public class VirtuosoSegmentedFile extends VirtuosoAsset implements IEngVSegmentedFile
{

    private static class FragDescriptor {
        String url;
        long duration;
        boolean raw = false;
        boolean encrypted = false;
        String rawData;
        String encData;
        String encMethod;
        String rawTag;
        int fileType;
        String fileSubtype;
        String rawAttribs;
        int rawId;
        int rawParent;
        boolean encrypted2 = false;
        int fastplay = 0;
        int count = 0;
        long expectedSize = -1;
        int sequence = 0;
    }

    /**
     * Only getKeyUri and getFileName carry data. Every other member returns a fixed value.
     */
    static class FDWrapper implements ISegment
    {
        protected FragDescriptor descriptor;
        protected String assetId;
        @Override
        public double getOffset()
        {
            return 0;
        }
        @Override
        public String getKeyUri() {
            return descriptor.url;
        }
        @Override
        public int getId()
        {
            return 0;
        }
        @Override
        public boolean isDiscontinuous()
        {
            return false;
        }
        @Override
        public String getPath2()
        {
            return null;
        }
        @Override
        public int getSequence()
        {
            return 1;
        }
        @Override
        public String getFileName() {
            return assetId;
        }
        @Override
        public double getDuration() {
            return 0;
        }
    }
    
    public final static class SegmentedFileState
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
     * This value is read once, when the class loads. Later profile changes do not affect the page
     * size.
     */
    protected static final int defaultListCapacity = DownloadProfile.getInstance().getSegmentQueueSize();

    boolean ready = true;
    String language = "";
    byte[] cachedBytes = null;
    long bitrate = 0;
    long audioBitrate = 0;
    String resolution = null;
    long targetDuration = 0;
    long durationSeconds = -1;
    String keyUrl;
    boolean isComplete;
    int width = -1;
    int height = -1;
    List<SegmentRecord> segments = null;
    SegmentSizeStats sizeStats = new SegmentSizeStats();
    CommonUtil.AtomicDouble progress = new CommonUtil.AtomicDouble(0);
    String assetIdentifier;
    String codecs;
    boolean drmEnabled;
    String authToken;
    SegmentedFileState state2;
    PushSessionState assetManager;
    String assetType2;
    boolean hasAllLicenses2;

    VirtuosoSegmentedFile()
    {
        this(4);
    }

    private static String buildFileSelection(String type, String subType)
    {
        // The branches must stay in step with buildSelectionArgs so that placeholders and
        // arguments line up. When subType is empty, the clause falls back to fileType alone.
        if(!TextUtils.isEmpty(type) && !TextUtils.isEmpty(subType))
        {
            return "fileType=? AND fileSubtype=?";
        }
        else if(!TextUtils.isEmpty(subType))
            return "fileSubtype=?";
        else
            return "fileType=?";
    }

    private void refreshDownloadCursor(Context context, Set<Integer> ignoreErrorSegments)
    {
        if (context == null)
        {
            throw new IllegalArgumentException("Invalid Context");
        }

        ContentResolver cr = context.getContentResolver();
        if(segments.size() > 0 && Logger.isLoggable(3))
        {
            Logger.d("ERROR ERROR ERROR Download Cache should be empty!!!!!!!!!! ");
        }
        Cursor c = null;
        boolean done = false;
        int retryCount = 1;
        int rejectedCount = 0;
        try
        {
            do
            {
                // segments must be non-null before this method is called. The list is emptied on
                // every pass, so a retry never keeps rows from an earlier page.
                segments.clear();
            	// The LIMIT grows with retryCount. With a capacity of 20, the third try asks for
            	// rows 0 to 60. Lower errorType values sort first.
            	String sortOrder = "errorType ASC, segIndx ASC, " + BaseColumns._ID + " ASC LIMIT 0, "
                        + (defaultListCapacity * retryCount);
                c = cr.query(Uri.parse(FragmentContract.fragmentUri(authority) + "/parent/" + uuid), null,
                		"isRaw=0 AND fastplay!=2 AND errorType<>10 AND pending=1", null, sortOrder);

                if (null != c && c.moveToFirst())
                {
                    rejectedCount = 0;
                    int columnIndex = 0;
                    columnIndex = c.getColumnIndex(BaseColumns._ID);
                    while(true)
                    {
                        int segmentId = c.getInt(columnIndex);
                        if(ignoreErrorSegments.contains(segmentId))
                        {
                            ++rejectedCount;
                            if(Logger.isLoggable(2))
                            {
                                Logger.v("segment : " + segmentId + " for [" + uuid + "] already loaded!! discarding...");
                            }
                        }
                        else
                        {
                            VirtuosoFileSegment s = new VirtuosoFileSegment(c, this);
                            segments.add(s);
                        }
                        // The page ends when the cursor runs out or the list reaches
                        // defaultListCapacity. If every row in the page was already in
                        // ignoreErrorSegments, the query runs again with a wider LIMIT, up to 8
                        // times.
                        if(!c.moveToNext() || segments.size() >= defaultListCapacity)
                        {
                            // Every returned row was already loaded: widen the limit and query again
                            if (rejectedCount == c.getCount() && retryCount < 8)
                            {
                                ++retryCount;
                                // The cursor is closed here because the next pass replaces c, and
                                // finally only closes the last cursor.
                                c.close();
                            }
                            else
                            {
                                done = true;
                            }
                            if(Logger.isLoggable(3))
                            {
                                Logger.d("Reject count / returned on download cursor: " + rejectedCount + " / " + segments.size());
                            }
                            break;
                        }
                    }
                }
                else
                {
                	done = true;
                }
            }while(!done);
        }
        catch (Exception e)
        {
        	if (Logger.isLoggable(6))
            {
                Logger.e("problem refreshCursor for [" + uuid + "]", e);
            }
        }
        finally
        {
        	if (null != c && !c.isClosed())
            {
                c.close();
            }
        }
    }

    private String resolveUrl(String url, String base)
    {
        // Any URL that starts with "http", including https, is kept as is. A relative URL needs a
        // non-null base.
        if(url != null && !url.startsWith("http"))
        {
            String line;
            if (url.startsWith("/") || base.endsWith("/"))
            {
                line = base;
            }
            else
            {
                line = base + "/";
            }
            url = line + url;
        }
        return url;
    }
    
    private void refreshLicense()
    {
    	// When refreshes are skipped, the error status is set only if the asset has no segments
    	// yet. Otherwise the refresh worker is started for this asset key.
    	if(CommonUtil.getInstance().getSettings().skipLicenseRefresh())
        {
    		if(!hasSegments(CommonUtil.getApplicationContext()))
    		{
	    		setErrorCode(19);
				register();
    		}
        }
    	else
    	{
    		DrmRefreshWorker.triggerRefresh(CommonUtil.getApplicationContext(), getKey());
    	}
    }

    private static double updateDownloadProgress(SegmentedFileState state)
    {
        // The first positive average is cached in averageRate, and later calls return it
        // unchanged.
        if(state.averageRate.get() > 0)
            return state.averageRate.get();
        if(state.fileCount == 0)
            return 0;
        // The file fraction is scaled down by 100. With 4 files, 0.25 becomes 0.0025.
        double rate = getFileProgress(state) / 100.0;
        state.averageRate.set(rate);
        return rate;
    }

    protected static double getFileProgress(SegmentedFileState state)
    {
        // A zero fileCount returns 0 before the division by fileCount below.
        if(state.fileCount == 0)
            return 0;
        double completed = state.downloadRate.get();
        if(completed > 0)
            return completed;
        final double offset = 1.0 / state.fileCount;
        // offset is one file's share of the whole; with 4 files it is 0.25. It is applied only
        // while downloadRate still holds 0.
        completed = state.downloadRate.updateIfEqual(0,  offset);
        return completed;
    }

    private void sendLicenseUpdate(Context c, boolean didFail)
    {
        Bundle bundle = new Bundle();
        bundle.putParcelable("notification_file", this);
        bundle.putBoolean("did_fail", didFail);
        // The action name is prefixed with the provider authority, so only receivers for this
        // authority match it.
        NetworkConfig.BroadcastSender.sendBroadcastTo(
            authority + ".virtuoso.intent.action.ASSET_LICENSE_UPDATE",
            bundle,
            c,
            VirtuosoContentBox.ClientMessageReceiver.class
        );
    }


	private void replaceLocalhostPaths(MpdManifest sourceManifest) {
		// The placeholder ends with a slash and is applied at every manifest level. Adaptation
		// sets with no segmentInfo skip that step.
		String localReplace = "{{REPLACE_WITH_LOCALHOST_PATH}}/";
		sourceManifest.resolveUrl(localReplace);
		List<Period> sourcePeriods = sourceManifest.periods;
		
		for(Period period : sourcePeriods)
		{
			period.resolveUrl(localReplace);
			
			List<AdaptationSet> sourceSets = period.adaptationSets;
			for(AdaptationSet set: sourceSets)
			{
				set.resolveUrl(localReplace);
				ManifestElement seg = set.segmentInfo;
				if(seg != null)
				{
					seg.resolveUrl(localReplace);
				}
				
				List<Representation> sourceReps = set.representations;
				for(Representation rep : sourceReps)
				{
					rep.resolveUrl(localReplace);
				}
			}
		}
	}

    private void updateErrorStatus(Context context) {
	    Cursor c = null;
	    try
	    {
            c = context.getContentResolver().query(Uri.parse(AssetContract.AssetContentContract.contentUri(authority) + "/cid/" + uuid), new String[]{"_id", "errorType"}, null, null, null);
            // When no asset row is found, the status is reset to 0. An exception leaves the
            // previous value unchanged.
            if (c != null && c.moveToFirst())
            {
                downloadStatus = (int)c.getLong(c.getColumnIndex("errorType"));
            }
            else
            {
                downloadStatus = 0;
            }
	    }
	    catch (Exception e)
	    {
            if (Logger.isLoggable(6))
            {
                Logger.e("Could not update download status",e);
            }
	    }
	    finally
	    {
		    if (null != c && !c.isClosed())
		    {
			    c.close();
		    }
	    }
	}

	private int updateFastplaySegments(List<FragDescriptor> fragments)
    {
        ContentResolver cr = CommonUtil.getInstance().getContext().getContentResolver();
        int count= 0;
        String[] args;
        String selection;

        Uri uri = FragmentContract.fragmentUri(authority);
        // Set the where clause arguments
        for (FragDescriptor frag : fragments)
        {
            if(!frag.raw)
            {
                // Encrypted fragments are matched on enc_data as well as URL, so the same URL with
                // different key data updates separate rows.
                if (frag.encrypted)
                {
                    args = new String[]{uuid, frag.url, frag.encData};
                    selection = "parentUuid=? AND enc_fragment=1 AND assetUrl=? AND enc_data=?";
                }
                else
                {
                    args = new String[]{uuid, frag.url};
                    selection = "parentUuid=? AND isRaw=0 AND assetUrl=?";
                }
            }
            else if(frag.fileType == 7)
            {
                args = new String[] { uuid, frag.url };
                selection = "parentUuid=? AND isRaw=1 AND assetUrl=?";
            }
            else continue;

            ContentValues cv = new ContentValues();
            cv.put("fastplay", frag.fastplay);
            cv.put("fpBitRate", frag.count);
            if(frag.expectedSize > 0)
            {
                cv.put("expectedSize", frag.expectedSize);
            }
            int c = cr.update(uri, cv, selection, args);
            count+=c;
            if(c != 1 && Logger.isLoggable(5))
            {
                Logger.w("Fastplay segment update matched more than one segment!");
            }
        }
        // Observers are notified and a background download is scheduled only when at least one row
        // changed.
        if(count > 0)
        {
            cr.notifyChange(Uri.parse("content://" + authority + "/assets/fastplay"), null);
            WorkScheduler s = new WorkScheduler(true);
            s.scheduleDownloadInBackground();
        }
        return count;
    }



    private boolean verifyCanAdd2(ContentResolver cr)
    {
        Cursor c = null;
        boolean ret = false;
		try
		{
            c = cr.query(Uri.parse(AssetContract.AssetContentContract.contentUri(authority) + "/cid/" + uuid), new String[]{"_id", "errorType"}, null, null, null);
            int status = 0;
            if (c != null && c.moveToFirst())
            {
                status = (int) c.getLong(c.getColumnIndex("errorType"));
                if(Logger.isLoggable(3))
                {
                    Logger.d("Current asset status is: " + status);
                }

            }
            else
            {
                if (c == null)
                {
                    if (Logger.isLoggable(6))
                    {
                        Logger.e("Error in verifyCanAdd: returned cursor was null");
                    }
                }
                else
                {
                    if (Logger.isLoggable(6))
                    {
                        Logger.e("Error in verifyCanAdd: returned cursor was empty.");
                    }
                }
                return false;
            }

			// Only these stored statuses allow fragments to be added. A null or empty cursor, or
			// any exception, gives false.
			switch(status)
			{
				case 19:
				case -3:
				case -2:
				case -1:
				case 0:
				case 12:
				case 13:
				case 14:
				case 15:
				case 16:
				case 17:
					ret = true;
					break;
			}
		}
		catch (Exception e)
		{
			if (Logger.isLoggable(6))
			{
                Logger.e("error verifying HLS file instance", e);
			}
		}
		finally
		{
			if (null != c && !c.isClosed())
			{
				c.close();
			}
		}

		return(ret);
    }

    private void flushFragments(List<FragDescriptor> batch, List<FragDescriptor> fastPlayFragments, SegmentFileCallback cb) throws AssetCreationFailedException
    {
        if(batch.size() > 0)
        {
            // Plain fragments are inserted before the fastplay updates run, because those updates
            // locate rows by URL.
            if (bulkInsertFragments(batch, false, cb) != batch.size())
            {
                throw new AssetCreationFailedException(getKey(), "Could not add fastplay fragments to asset");
            }
            else
            {
                batch.clear();
            }
        }
        if(fastPlayFragments.size() > 0)
        {
            // The returned count must equal the list size exactly, or asset creation fails.
            if (updateFastplaySegments(fastPlayFragments) != fastPlayFragments.size())
            {
                throw new AssetCreationFailedException(getKey(), "Could not update fastplay assets on asset");

            }
            {
                fastPlayFragments.clear();
            }
        }
    }

    private int addMediaSegments(List<FragDescriptor> batch, List<FragDescriptor> audio, List<FragDescriptor> video, SegmentFileCallback cb) throws AssetCreationFailedException
    {
        final int videoSize = video.size();
        final int audioSize = audio.size();
        boolean isLoggable = Logger.isLoggable(3);
        if(isLoggable)
        {
            Logger.d("Adding " + (videoSize+audioSize) +  " media segments.");
        }
        // Interleave video and audio segments, aligning the shorter list to the end of the longer one
        int sizeDiff = videoSize-audioSize;
        if(sizeDiff < 0)
        {
            for(int i=0; i<audioSize; i++)
            {
                if(i < videoSize)
                    batch.add(video.get(i));
                batch.add(audio.get(i));
            }
        }
        else if(sizeDiff > 0)
        {
            // With video 5 and audio 3, sizeDiff is 2, so the order is V0 V1 V2 A0 V3 A1 V4 A2.
            for(int i=0; i<videoSize;i++)
            {
                batch.add(video.get(i));
                if(i>=sizeDiff)
                    batch.add(audio.get(i-sizeDiff));
            }
        }
        else
        {
            for(int i=0; i<videoSize;i++)
            {
                batch.add(video.get(i));
                batch.add(audio.get(i));
            }
        }
        int c = 0;
        if(batch.size() > 0)
        {
            c = bulkInsertFragments(batch, true, cb);
            if (c != batch.size())
            {
                throw new AssetCreationFailedException(getKey(), "Could not add fragments to asset");
            }
        }
        batch.clear();
        audio.clear();
        video.clear();
        return c;
    }

    private int insertRootManifest(Context context, ManifestStream s)
    {
        ContentResolver cr = context.getContentResolver();
        int type;
        String lang = null;
        // AudioStream is checked before AlternateStream. Alternates start as type 5 and become 4
        // only for subtitles.
        if(s instanceof AudioStream)
        {
            type = 3;
            lang = ((AudioStream) s).getLanguageTag();
        }
        else if(s instanceof AlternateStream)
        {
            type = 5;
            AlternateStream a = (AlternateStream) s;
            lang = a.getLanguageTag();
            if(a.getManifestType() == ManifestType.ManifestTypeSubtitles)
                type = 4;
        }
        else
        {
            type = 2;
        }

        ContentValues newManifest = new ContentValues();
        newManifest.put("uuid", uuid);
        newManifest.put("line", s.getUuid());
        newManifest.put("lang", lang);
        newManifest.put("sub_folder", s.getUuid());
        newManifest.put("type", type);

        try
        {
            if(Logger.isLoggable(3))
            {
                Logger.d("Inserting root manifest into " + uuid + " info for: "+ s.getUuid() + " type: " + type );
            }
            // A failed insert is only logged; the type is still returned to the caller.
            cr.insert(ManifestColumns.buildManifestUri(authority), newManifest);
        }
        catch(Exception e)
        {
            if (Logger.isLoggable(6))
            {
                Logger.e("Root Manifest insertion failed", e);
            }
        }
        return type;
    }

    private int bulkInsertFragments(List<FragDescriptor> aFragments, boolean doCallback, SegmentFileCallback cb)
    {
        if(aFragments == null)
        {
            throw new IllegalArgumentException("aFragments cannot be null");
        }
        Context context = CommonUtil.getInstance().getContext();
        if (context == null)
        {
            throw new IllegalArgumentException("Invalid Context");
        }
        ContentResolver cr = context.getContentResolver();
        int added = 0;
        int frags = 0;
        int video = 0;
        if(verifyCanAdd2(cr))
        {
            int total = aFragments.size();
            int maxInsertSize = Math.min(250,total);
            int currentIdx=0;
            // Key URLs are rewritten only when a callback exists and its shouldSkip() returns
            // true. Raw fragments never have their URL changed.
            final boolean shouldCheckKeys = (cb != null && cb.shouldSkip());
            ContentProviderClient cpc = null;
            // One wrapper serves every fragment in this call, and its descriptor is swapped before
            // each getSegmentKey call. A callback must not keep the ISegment it receives.
            FDWrapper wrapper = new FDWrapper();
            wrapper.assetId = uuid;
            try
            {
                cpc = cr.acquireContentProviderClient(authority);
                while(currentIdx < total)
                {
                    // subList takes an end index, not a length: maxInsertSize is the exclusive end
                    // of the current window of at most 250 rows. With 600 fragments the windows
                    // are 0-250, 250-500 and 500-600.
                    List<FragDescriptor> currentInsert = aFragments.subList(currentIdx, maxInsertSize);
                    int maxSize = currentInsert.size();
                    ContentValues[] values = new ContentValues[maxSize];
                    int videoCount = 0;
                    int frag = 0;
                    FragDescriptor frag2;
                    for (int i =0; i < currentInsert.size(); i++)
                    {
                        frag2 =  currentInsert.get(i);
                        if(!frag2.raw && shouldCheckKeys)
                        {
                            wrapper.descriptor = frag2;
                            String newUrl = cb.getSegmentKey(wrapper);
                            if(!TextUtils.isEmpty(newUrl) && !newUrl.equals(frag2.url))
                            {
                               frag2.url = newUrl;
                            }
                        }
                        values[i] = toContentValues(frag2, context, cr);

                        if (Logger.isLoggable(2))
                        {
                            Logger.v("AssetUuid" + getKey().toString() + " addSegmentDescriptors: Adding Segment Values: " + values[i].toString());
                        }
                        if (!currentInsert.get(i).raw)
                        {
                            frag++;
                            if(currentInsert.get(i).fileType == 2)
                                videoCount++;
                        }
                    }

                    int toAdd = cpc.bulkInsert(FragmentContract.fragmentUri(authority), values);
                    currentIdx += toAdd;
                    added += toAdd;
                    frags += frag;
                    video += videoCount;
                    // A short insert ends the loop by jumping currentIdx to total. Rows already
                    // inserted stay in place, and the caller sees added below the list size.
                    if (toAdd != maxSize)
                    {
                        currentIdx = total;
                        if(Logger.isLoggable(4))
                        {
                            Logger.i("Could not add fragments for asset");
                        }
                    }
                    maxInsertSize = Math.min(currentIdx+250, total);
                }
            }
            catch(Exception e)
            {
                if(Logger.isLoggable(6))
                {
                    Logger.e("failure bulk insert on fragment list", e);
                }
            }
            finally
            {
                if(cpc != null)
                {
                    cpc.release();
                }
            }
        }
        else if(Logger.isLoggable(3))
        {
            Logger.d("Failed to pass verifyCanAdd() check!");
        }

        // These counters and register() also run when verifyCanAdd2 failed or an exception stopped
        // the insert; frags and video then count only the batches that were sent.
        if(doCallback)
        {
            state2.fileCount += frags;
            state2.completedSegments += video;

            if (Logger.isLoggable(3))
            {
                Logger.d("AssetUuid" + getKey().toString() + " addSegmentDescriptors: Added total frags " + frags + " of which video are " + video);
            }
            register();
        }

        return added;
    }

    private static String[] buildSelectionArgs(String type, String subType)
    {
        // The argument order and the fallback mirror buildFileSelection. With both values empty,
        // type is still passed as the single argument.
        if(!TextUtils.isEmpty(type) && !TextUtils.isEmpty(subType))
        {
            return new String[] {type, subType};
        }
        else if(!TextUtils.isEmpty(subType))
        {
            return new String[] {subType};
        }
        else
        {
            return new String[] {type};
        }
    }

    private static byte[] gzipCompress(String data) throws IOException
    {
        // The buffer is only sized from the string length as a first guess; the stream grows as
        // needed.
        ByteArrayOutputStream byteArrayStream =  new ByteArrayOutputStream(data.length());
        GZIPOutputStream gzip = new GZIPOutputStream(byteArrayStream);
        byte[] bytes = data.getBytes();
        gzip.write(bytes);
        // close() must come before toByteArray(), because it finishes the deflate stream and
        // writes the gzip trailer.
        gzip.close();
        bytes = byteArrayStream.toByteArray();
        byteArrayStream.close();
        return bytes;
    }
}
