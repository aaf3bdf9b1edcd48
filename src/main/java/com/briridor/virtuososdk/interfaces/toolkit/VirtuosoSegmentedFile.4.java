package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import app.clock.Logger;
import app.download.model.SegmentRecord;
import app.download.model.SegmentSource;
import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.client.ISegment;
import com.briridor.virtuososdk.client.drm.ILicenseManager;
import com.briridor.virtuososdk.client.drm.LicenseManager;
import com.briridor.virtuososdk.client.drm.UUIDS;
import com.briridor.virtuososdk.database.impl.provider.FragmentContract;
import com.briridor.virtuososdk.exceptions.AssetCreationFailedException;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.utility.CommonUtil;
import dash.manifest.AdaptationSet;
import dash.manifest.AttributeReader;
import dash.manifest.Initialization;
import dash.manifest.MpdManifest;
import dash.manifest.MpdSegmentUrl;
import dash.manifest.Period;
import dash.manifest.Representation;
import dash.manifest.SegmentInfo;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class VirtuosoSegmentedFile extends VirtuosoAsset implements IEngVSegmentedFile {

    String codecs;
    boolean drmEnabled;
    boolean isComplete;
    boolean hasAllLicenses2;
    String keyUrl;
    boolean active = true;
    long bitrate = 0L;
    long audioBitrate = 0L;
    String resolution = null;
    long targetDuration = 0L;
    long durationSeconds = -1L;
    int width = -1;
    int height = -1;
    List<SegmentRecord> segments = null;
    String manifest;
    SegmentedFileState state2;
    SegmentSource segmentSource;

    /**
     * Each entry is either a manifest element stored as a tree through rawId and rawParent, or a
     * file to fetch, described by url, fileType, fileSubtype folder and sequence.
     */
    private static class FragDescriptor {
        boolean raw = false;
        int rawId;
        int rawParent;
        String rawAttribs;
        String rawData;
        String rawTag;
        String encData;
        boolean encrypted;

        int fileType;
        String fileSubtype;
        String url;
        boolean encrypted2 = false;
        int fastplay = 0;
        int count = 0;

        long duration;
        long expectedSize = -1;
        String encMethod;
        int sequence = 0;
    }

    /**
     * Turns a parsed MPD into stored entries in two passes. The first estimates expectedSize from
     * bitrates, and the second builds the element tree and the file list, storing them in batches.
     * onReady is called once, and licenses are refreshed at the end if any were queued.
     */
    @Override
    public void createFromStream(MpdManifest mpd, int maxCheckPerPeriod, int minCheckReqd, SegmentFileCallback callback) throws AssetCreationFailedException {

        expectedSize = 0;

        long targetMillis = mpd.duration;

        // Process the manifest and create a map of segments and fragments and append attributes
        List<FragDescriptor> descriptors = new ArrayList<>();
        // Video files are kept apart from the others so each list keeps its own order when handed
        // to addMediaSegments.
        List<FragDescriptor> videoDescriptors = new ArrayList<>();
        List<FragDescriptor> otherDescriptors = new ArrayList<>();

        long summedDuration = 0;
        for(Period per : mpd.periods)
        {
            summedDuration += per.duration;
        }
        // The manifest duration wins whenever it is positive; the summed period durations are used
        // only when it is zero or negative. For example, target 90000 ms with periods summing to
        // 120000 ms gives 90000, while target 0 with the same periods gives 120000.
        long longest = (summedDuration < targetMillis || (summedDuration > targetMillis && targetMillis > 0)) ? targetMillis : summedDuration;
        long maxClockDuration = longest / 1000;
        expectedSize = 0;

        // First pass, estimate the expected size from the bitrates
        for(Period per : mpd.periods)
        {
            long periodSeconds;
            // A period with zero duration is sized as if it ran for the whole clip.
            if (per.duration != 0) {
                periodSeconds = per.duration / 1000;
            } else {
                periodSeconds = maxClockDuration;
            }
            for (AdaptationSet ads : per.adaptationSets) {
                for (Representation rep : ads.representations) {
                    switch (ads.contentType) {
                        case 2:
                            // Bits per second are turned into bytes per second before scaling, and
                            // the integer division happens first. For example, 2000000 bps over 60
                            // s gives 250000 * 60 = 15000000 bytes.
                            expectedSize += (double) (rep.bandwidth / 8 * periodSeconds);
                            break;
                        case 3:
                            // Audio representations are counted at twice their bitrate-derived
                            // size.
                            expectedSize += (double) (rep.bandwidth / 8 * periodSeconds * 2L);
                            break;
                        case 5:
                            // Text is estimated at a flat 512 bytes per second, regardless of
                            // bandwidth.
                            expectedSize += (double) (periodSeconds * 512L);
                            break;
                    }
                }
            }
        }
        // This is set before the period loop adds to maxClockDuration, so later additions reach
        // only the log line at the end of the method.
        durationSeconds = maxClockDuration;

        // dummy the first entry up with the manifest data
        FragDescriptor mpdD = new FragDescriptor();
        mpdD.raw = true;
        mpdD.encrypted = false;
        mpdD.rawAttribs = mpd.attributes;
        mpdD.rawData = mpd.toXml();
        mpdD.encData = mpd.encData;
        mpdD.rawTag = mpd.tag;
        mpdD.rawId = 0;
        // The manifest root takes id 0, and every period uses 0 as its parent.
        descriptors.add(mpdD);

        boolean canCallBack = false;
        int offset = 0;
        boolean needsLicense = false;
        int vCount = 0;
        int totalSegments = 0;
        int aCount = 0, oCount = 0, tCount = 0, pCount = 0;
        long maxAudioBitRate = 0;
        long maxVideoBitRate = 0;

        //Second pass, rebuild the cnc path from the urls
        for (Period per : mpd.periods) {

            FragDescriptor perD = new FragDescriptor();
            perD.raw = true;
            perD.encrypted = false;

            perD.rawAttribs = per.attributes;
            perD.rawData = per.toXml();
            perD.encData = per.encData;
            perD.rawTag = per.tag;

            // The id is taken before the add, so it equals offset plus the index this entry gets
            // in the list. Parents must be added before their children so that child rawParent
            // values point at ids already assigned.
            perD.rawId = offset + descriptors.size();
            perD.rawParent = 0;

            descriptors.add(perD);
            // This adds milliseconds onto a value held in seconds. Because durationSeconds was
            // already taken from it, the running total only feeds the log below.
            maxClockDuration += per.duration;

            for(AdaptationSet ads : per.adaptationSets)
            {
                boolean IS_PROT = ads.isEncrypted();
                boolean IS_WIDEVINE = ads.isWidevine();
                String pssh = ads.getPssh();

                // Video files are grouped by period index alone. Other types get
                // "period/type-language", so period 1 audio in "en" becomes "1/audio-en", and
                // period 0 text with no language becomes "0/text".
                String cncGroup = "" + pCount;

                if(ads.contentType != 2)
                {
                    String type = "unknown";
                    switch(ads.contentType)
                    {
                        case 3:
                            type = "audio";
                            break;
                        case 5:
                            type = "text";
                            break;
                    }

                    String cat = TextUtils.isEmpty(ads.language) ? "" : "-" + ads.language;

                    cncGroup = pCount + "/" + type + cat;
                }

                cncGroup += "TEMPLATED_CNC_SUBFOLDER";

                FragDescriptor groupDescriptor = new FragDescriptor();
                groupDescriptor.raw = true;
                groupDescriptor.encrypted = false;

                groupDescriptor.rawAttribs = ads.attributes;
                groupDescriptor.rawData = ads.toXml();
                groupDescriptor.encData = ads.encData;
                groupDescriptor.rawTag = ads.tag;

                groupDescriptor.rawId = offset + descriptors.size();
                groupDescriptor.rawParent = perD.rawId;
                if (!TextUtils.isEmpty(cncGroup))
                    groupDescriptor.fileSubtype = cncGroup;

                descriptors.add(groupDescriptor);

                // Widevine handling needs MediaDrm, which exists only from API 18. Below that,
                // Widevine content falls through to the unsupported protection branch.
                boolean DRM_SUPPORTED = Build.VERSION.SDK_INT >= 18;

                for(Representation rep : ads.representations)
                {
                    switch(ads.contentType) {
                        case 2:
                            if (maxVideoBitRate < rep.bandwidth)
                                maxVideoBitRate = rep.bandwidth;
                            break;
                        case 3:
                            if(maxAudioBitRate < rep.bandwidth)
                                maxAudioBitRate = rep.bandwidth;
                            break;
                    }

                    FragDescriptor repDescriptor = new FragDescriptor();
                    repDescriptor.raw = true;
                    repDescriptor.encrypted = false;

                    repDescriptor.rawAttribs = rep.attributes;
                    repDescriptor.rawData = rep.toXml();
                    repDescriptor.encData = rep.encData;
                    repDescriptor.rawTag = rep.tag;

                    repDescriptor.rawId = offset + descriptors.size();
                    repDescriptor.rawParent = groupDescriptor.rawId;

                    descriptors.add(repDescriptor);

                    SegmentInfo seg = rep.segmentInfo;

                    seg.setRangeStart(rep.start);
                    seg.setRangeLength(rep.bandwidth);

                    FragDescriptor segDescriptor = new FragDescriptor();
                    segDescriptor.raw = true;
                    segDescriptor.encrypted = false;

                    segDescriptor.rawAttribs = rep.segmentInfo.attributes;
                    segDescriptor.rawData = rep.segmentInfo.render(true);
                    AttributeReader segAttributes = rep.segmentInfo;
                    segDescriptor.encData = segAttributes.encData;
                    segDescriptor.rawTag = segAttributes.tag;

                    segDescriptor.rawId = offset + descriptors.size();
                    segDescriptor.rawParent = repDescriptor.rawId;
                    descriptors.add(segDescriptor);

                    Initialization init = rep.segmentInfo.getInitialization();
                    int initParentId = -1;
                    if (init != null) {

                        FragDescriptor initDescriptor = new FragDescriptor();
                        initDescriptor.raw = true;
                        initDescriptor.encrypted = false;

                        initDescriptor.rawAttribs = init.attributes;
                        initDescriptor.rawData = init.render(true);
                        initDescriptor.encData = init.encData;
                        initDescriptor.rawTag = init.tag;

                        initDescriptor.rawId = offset + descriptors.size();
                        initDescriptor.rawParent = segDescriptor.rawId;
                        initParentId = initDescriptor.rawId;

                        descriptors.add(initDescriptor);
                    } else {
                        initParentId = -1;
                    }

                    String initUrl = rep.segmentInfo.getInitUrl();
                    if(DRM_SUPPORTED && (IS_WIDEVINE || rep.isWidevine())) {
                        drmEnabled = true;
                        keyUrl = UUIDS.WIDEVINE.toString();
                        if(Logger.isLoggable(2)) {
                            Logger.debug("Content is widevine protected AS level: " + IS_WIDEVINE);
                            Logger.debug("init url : " + initUrl);
                        }
                        // Fall back to the initialization element's url for the license request
                        String licenseUrl;
                        // When no init url is given, the initialization element's own url is used
                        // as the license url.
                        if (init != null && TextUtils.isEmpty(initUrl)) {
                            licenseUrl = init.getUrl();
                            if(Logger.isLoggable(2)) {
                                Logger.debug("Should use : " + licenseUrl);
                            }
                        } else {
                            licenseUrl = initUrl;
                        }
                        ILicenseManager lm = LicenseManager.getLicenseManager(CommonUtil.getAppContext(), this);
                        // A license entry is queued only when there is a url to use and the
                        // license manager reports bit 1 in its version. Without both, the content
                        // is still flagged as protected but nothing is fetched.
                        if(!TextUtils.isEmpty(licenseUrl) && (lm.getVersion() & 1) > 0)
                        {
                            needsLicense = true;
                            // Add resource
                            FragDescriptor licDescriptor = new FragDescriptor();
                            licDescriptor.raw = true;
                            licDescriptor.fileType = 7;
                            licDescriptor.url = licenseUrl;
                            licDescriptor.encrypted2 = false;
                            licDescriptor.rawId = -1;
                            licDescriptor.rawData = UUIDS.WIDEVINE.toString();
                            licDescriptor.sequence = oCount;
                            otherDescriptors.add(licDescriptor);
                            ++oCount;
                        }
                    } else if (IS_PROT || rep.isEncrypted()) {
                        //This is an unsupported encryption format
                        if(Logger.isLoggable(5)) {
                            Logger.warn("Content uses unsupported protection 1 drm_supported:" + DRM_SUPPORTED);
                        }
                        drmEnabled = true;
                        // This flag is stored as "unsupportedProtection" in toContentValues, so
                        // any encrypted content that is not Widevine, or is found below API 18, is
                        // marked that way. The license entry added here has no url.
                        this.isComplete = true;
                        // Add resource
                        FragDescriptor licDescriptor = new FragDescriptor();
                        licDescriptor.raw = true;
                        licDescriptor.fileType = 7;
                        licDescriptor.encrypted2 = false;
                        licDescriptor.rawId = -1;
                        licDescriptor.sequence = oCount;
                        otherDescriptors.add(licDescriptor);
                        ++oCount;
                    }

                    if (!TextUtils.isEmpty(initUrl)) {

                        if (Logger.isLoggable(2)) {
                            Logger.debug("Got Initialization URL: " + initUrl);
                        }

                        // Add resource
                        FragDescriptor fileDescriptor = new FragDescriptor();

                        fileDescriptor.fileType = 6;

                        if (rep.segmentInfo.isTemplated()) {
                            if (Logger.isLoggable(2))
                            {
                                Logger.debug("isTemplated");
                            }
                            String relativeUrl = relativeSubfolder(rep.segmentInfo.getTemplate(), initUrl);

                            fileDescriptor.fileSubtype = cncGroup + relativeUrl;
                        } else {
                            fileDescriptor.fileSubtype = cncGroup;
                        }

                        fileDescriptor.raw = false;
                        fileDescriptor.encrypted = false;
                        fileDescriptor.url = initUrl;
                        // Without an Initialization element, rawParent keeps its default of 0,
                        // which ties the init file to the manifest root.
                        if (initParentId > -1)
                            fileDescriptor.rawParent = initParentId;
                        fileDescriptor.sequence = oCount;
                        otherDescriptors.add(fileDescriptor);
                        ++oCount;
                    }

                    List<String> urls = rep.segmentInfo.getSegmentUrls(per.getDurationMillis());

                    if (!rep.segmentInfo.isSegmentList())
                    {
                        for (String url : urls) {
                            if (Logger.isLoggable(2)) {
                                Logger.debug("Got Segment URL: " + url);
                            }

                            FragDescriptor fileDescriptor = new FragDescriptor();

                            fileDescriptor.fileType = ads.contentType;

                            if (rep.segmentInfo.isTemplated()) {
                                if (Logger.isLoggable(2))
                                {
                                    Logger.debug("isTemplated");
                                }
                                String relativeUrl = relativeSubfolder(rep.segmentInfo.getTemplate(), url);

                                fileDescriptor.fileSubtype = cncGroup + relativeUrl;
                            } else {
                                fileDescriptor.fileSubtype = cncGroup;
                            }

                            fileDescriptor.raw = false;
                            fileDescriptor.encrypted = false;
                            fileDescriptor.url = url;
                            fileDescriptor.rawParent = segDescriptor.rawId;

                            switch (ads.contentType)
                            {
                                case 2:
                                    // The sequence counters are never reset. Video, audio and text
                                    // each number their files across the whole asset. Init files,
                                    // license entries and unknown types share oCount.
                                    fileDescriptor.sequence = vCount;
                                    videoDescriptors.add(fileDescriptor);
                                    ++vCount;
                                    break;
                                case 3:
                                    fileDescriptor.sequence = aCount;
                                    ++aCount;
                                    otherDescriptors.add(fileDescriptor);
                                    break;
                                case 5:
                                    fileDescriptor.sequence = tCount;
                                    ++tCount;
                                    otherDescriptors.add(fileDescriptor);
                                    break;
                                default:
                                    fileDescriptor.sequence = oCount;
                                    ++oCount;
                                    otherDescriptors.add(fileDescriptor);
                                    break;
                            }
                        }
                    } else {
                        //Segment List: every entry is recorded, each distinct url is downloaded once
                        int bountyCount = urls.size();
                        List<String> knownUrls = new ArrayList<>();
                        for (int i = 0 ; i < bountyCount ; ++i)
                        {
                            MpdSegmentUrl mpdUrl = rep.segmentInfo.getSegmentUrlAt(i);
                            String url = mpdUrl.getUrl();
                            // Add entry in descriptors of the url
                            FragDescriptor segmentDescriptor = new FragDescriptor();
                            segmentDescriptor.raw = true;
                            segmentDescriptor.encrypted = false;
                            segmentDescriptor.rawAttribs = mpdUrl.attributes;
                            segmentDescriptor.rawData = url;
                            segmentDescriptor.encData = mpdUrl.encData;
                            segmentDescriptor.rawTag = mpdUrl.tag;
                            segmentDescriptor.rawId = offset + (descriptors.size());
                            segmentDescriptor.rawParent = segDescriptor.rawId;

                            // A segment list can repeat a url, for example when entries are byte
                            // ranges of one file. Every entry still gets a raw record, but only
                            // the first occurrence of a url creates a file to download.
                            if (!knownUrls.contains(url))
                            {
                                knownUrls.add(url);
                                if (Logger.isLoggable(2)) {
                                    Logger.debug("Adding Segment URL: " + url);
                                }

                                FragDescriptor fileDescriptor = new FragDescriptor();

                                fileDescriptor.fileType = ads.contentType;

                                fileDescriptor.fileSubtype = cncGroup + relativeSubfolder(rep.segmentInfo.getTemplate(), url);

                                fileDescriptor.raw = false;
                                fileDescriptor.encrypted = false;
                                fileDescriptor.url = url;
                                fileDescriptor.rawParent = segDescriptor.rawId;

                                switch (ads.contentType)
                                {
                                    case 2:
                                        fileDescriptor.sequence = vCount;
                                        videoDescriptors.add(fileDescriptor);
                                        ++vCount;
                                        break;
                                    case 3:
                                        fileDescriptor.sequence = aCount;
                                        ++aCount;
                                        otherDescriptors.add(fileDescriptor);
                                        break;
                                    case 5:
                                        fileDescriptor.sequence = tCount;
                                        ++tCount;
                                        otherDescriptors.add(fileDescriptor);
                                        break;
                                    default:
                                        fileDescriptor.sequence = oCount;
                                        ++oCount;
                                        otherDescriptors.add(fileDescriptor);
                                        break;
                                }
                            }

                            // The raw entry is added after its file entry is queued. Its id was
                            // computed before, and file entries go to the other lists, so the id
                            // still matches its position.
                            descriptors.add(segmentDescriptor);
                        }
                    }

                    //Support widevine at the level of individual representations
                    String repPssh = rep.getPssh();
                    // The representation's pssh is stored as the url of the license entry. It
                    // applies only when Widevine is signalled at either level and the API is at
                    // least 18.
                    if(!TextUtils.isEmpty(repPssh) && DRM_SUPPORTED && (IS_WIDEVINE || rep.isWidevine())) {
                        if(Logger.isLoggable(2)) {
                            Logger.debug("Representation set pssh: " + repPssh);
                        }
                        ILicenseManager lm = LicenseManager.getLicenseManager(CommonUtil.getAppContext(), this);
                        drmEnabled = true;
                        keyUrl = UUIDS.WIDEVINE.toString();
                        if((lm.getVersion() & 1) > 0) {
                            needsLicense = true;
                            // Add resource
                            FragDescriptor licDescriptor = new FragDescriptor();
                            licDescriptor.raw = true;
                            licDescriptor.fileType = 7;
                            licDescriptor.url = repPssh;
                            licDescriptor.encrypted2 = false;
                            licDescriptor.rawId = -1;
                            licDescriptor.rawData = UUIDS.WIDEVINE.toString();
                            licDescriptor.sequence = oCount;
                            otherDescriptors.add(licDescriptor);
                            ++oCount;
                        }
                    }

                    // Flush large batches early so that a long manifest is stored in steps
                    if(descriptors.size() + videoDescriptors.size() + otherDescriptors.size() > 1000 && videoDescriptors.size() + otherDescriptors.size() >= 8)
                    {
                        totalSegments += videoDescriptors.size() + otherDescriptors.size();
                        // Ids after this point start from the advanced offset, so every later
                        // rawId depends on this return value counting exactly what was handed
                        // over.
                        offset += addMediaSegments(descriptors, videoDescriptors, otherDescriptors, callback);
                        if (!canCallBack) {
                            // After a mid-representation flush, readiness is signalled once more
                            // than 10 ids have been stored. The canCallBack flag makes sure
                            // onReady fires only once.
                            if (offset > 10){
                                callback.onReady();
                                canCallBack = true;
                            }
                        }
                    }
                } // end of rep processing

                // The adaptation set pssh is handled once per set, after all its representations,
                // and it also becomes the license entry's url.
                if(DRM_SUPPORTED && IS_WIDEVINE && !TextUtils.isEmpty(pssh)) {
                    if(Logger.isLoggable(2)) {
                        Logger.debug("Adaptation set pssh: " + pssh);
                    }
                    ILicenseManager lm = LicenseManager.getLicenseManager(CommonUtil.getAppContext(), this);
                    drmEnabled = true;
                    keyUrl = UUIDS.WIDEVINE.toString();
                    if((lm.getVersion() & 1) > 0) {
                        needsLicense = true;
                        // Add resource
                        FragDescriptor licDescriptor = new FragDescriptor();
                        licDescriptor.raw = true;
                        licDescriptor.fileType = 7;
                        licDescriptor.url = pssh;
                        licDescriptor.encrypted2 = false;
                        licDescriptor.rawId = -1;
                        licDescriptor.rawData = UUIDS.WIDEVINE.toString();
                        licDescriptor.sequence = oCount;
                        otherDescriptors.add(licDescriptor);
                        ++oCount;
                    }
                }

                // The batch is counted before it is handed over.
                totalSegments += videoDescriptors.size() + otherDescriptors.size();

                offset += addMediaSegments(descriptors, videoDescriptors, otherDescriptors, callback);

                if (!canCallBack) {
                    // After each adaptation set, readiness needs at least 8 files counted and more
                    // than 10 ids stored.
                    if (totalSegments >= 8 && offset > 10){
                        callback.onReady();
                        canCallBack = true;
                    }
                }

            } // end of as processing
            ++pCount;
        } // end of period processing

        // This is the final flush. Its return value is not needed because no more ids are assigned
        // after it.
        addMediaSegments(descriptors, videoDescriptors, otherDescriptors, callback);

        // If the thresholds were never reached, onReady still fires here, so a call that returns
        // normally always signals readiness exactly once.
        if (!canCallBack) {
            callback.onReady();
        }

        if (Logger.isLoggable(3)) {
            Logger.info("MPD TargetDuration: " + targetMillis + " , SummedDuration: " + maxClockDuration
                    + expectedSize
                    + " A/V bitrates: " + maxAudioBitRate + "/" + maxVideoBitRate);
        }
        // Tell anyone waiting that the progress has been updated.
        state2.downloadRate.update(0.0);
        // The license refresh runs once, after every descriptor has been stored, however many
        // license entries were queued.
        if (needsLicense)
        {
            refreshLicense();
        }
    }

    /**
     * @exclude
     * @return Number of component files counted as downloaded.
     */
    @Override
    public int getDownloadedCount() {
        return getCompleted();
    }

    /**
     * @exclude
     * @return ContentValues representation of this asset.
     */
    @Override
    public ContentValues toContentValues() {

        ContentValues cv = new ContentValues();

        cv.put("assetId", getFilePath());
        cv.put("currentSize", Double.valueOf(getQuality()));
        cv.put("assetUrl", getTitle());
        cv.put("description", getTag());
        cv.put("firstPlayTime", Long.valueOf(getWatchedTime()));
        cv.put("endWindow", Long.valueOf(getExpiryTime()));
        cv.put("startWindow", Long.valueOf(getLastUpdated()));
        cv.put("eap", Long.valueOf(getCreatedTime()));
        cv.put("ead", Long.valueOf(getDuration()));
        cv.put("customHeaders", getHeadersJson());
        cv.put("adSupport", Integer.valueOf(getErrorCode()));
        cv.put("subscribed", Boolean.valueOf(getHasAllLicenses()));
        cv.put("autoCreated", Boolean.valueOf(getDrmRequired()));
        cv.put("hlsdownloadEncryptionKeys", Boolean.valueOf(isDownloadComplete()));
        cv.put("hlsVersion", getBaseUrl2());
        cv.put("playlistType", getPlaylistType());
        cv.put("hlsCodecs", getSubfolderPath());
        cv.put("errorType", Integer.valueOf(state));
        cv.put("expectedSize", Double.valueOf(getScore()));
        cv.put("contentLength", Double.valueOf(getProgress()));
        cv.put("filePath", getBaseUrl());
        cv.put("uuid", getKey());
        cv.put("pending", Boolean.valueOf(isPending()));
        cv.put("contentType", Integer.valueOf(contentType));
        cv.put("subContentType", Integer.valueOf(subtype));
        cv.put("completeTime", Long.valueOf(getCompleteTime()));
        cv.put("feedUuid", getFeedUuid());
        cv.put("hlsFragmentCompletedCount", Integer.valueOf(state2.activeRequests.get()));
        cv.put("hlsVideoFragmentCompletedCount", Integer.valueOf(state2.failedCount.get()));
        cv.put("hlsFragmentCount", Integer.valueOf(state2.fileCount));
        cv.put("hlsVideoFragmentCount", Integer.valueOf(state2.completedSegments));
        cv.put("bitrate", Long.valueOf(getStartOffset()));
        cv.put("audio_bitrate", Long.valueOf(getEndOffset()));
        cv.put("resolution", getManifestUrl());
        try {
            // The manifest is normally stored gzip-compressed. On IOException the plain string is
            // stored instead, so readers must accept both forms.
            cv.put("manifest_string", gzipCompress(getManifest()));
        } catch (IOException e) {
            cv.put("manifest_string", getManifest());
        }
        cv.put("targetDuration", Long.valueOf(getTotalDuration()));
        cv.put("durationSeconds", Long.valueOf(getSegmentSize()));
        cv.put("errorCount", Long.valueOf(errorCount));
        cv.put("hlsRetryCount", Integer.valueOf(priority));
        cv.put("httpStatusCode", Integer.valueOf(httpStatusCode));
        cv.put("width", Integer.valueOf(width));
        cv.put("height", Integer.valueOf(height));
        cv.put("protected", Boolean.valueOf(drmEnabled));
        cv.put("unsupportedProtection", Boolean.valueOf(isComplete));
        cv.put("protectionUuid", keyUrl);
        cv.put("hasAllLicenses", Boolean.valueOf(hasAllLicenses2));
        cv.put("segmentErrorCount", Integer.valueOf(state2.retryCount.get()));
        cv.put("downloadPermissionCode", Integer.valueOf(errorType));
        cv.put("downloadPermissionResponse", Common.ObjectCodec.encode(permission));
        // The speed double is stored as its raw bit pattern, so it must be read back with
        // Double.longBitsToDouble.
        cv.put("activePercentOfDownloads", Long.valueOf(Double.doubleToRawLongBits(getSpeed())));
        cv.put("assetDownloadLimit", Integer.valueOf(getState()));
        cv.put("fastplay", Boolean.valueOf(isDownloaded()));
        cv.put("fastPlayReady", Boolean.valueOf(getFastPlayReady()));
        cv.put("addedToQueue", Boolean.valueOf(canDelete));

        return cv;

    }

    @Override
    public int getRetryCount()
    {
        return state2.retryCount.get();
    }

    @Override
    public ISegment findSegment(Context context, String where, String[] selectionArgs) {
        Cursor c = null;
        ISegment item = null;
        ContentResolver resolver = context.getContentResolver();

        try {
            // "LIMIT 1" rides on the sort order, so only the matching fragment with the lowest _id
            // under this parent is returned.
            c = resolver.query(Uri.parse(FragmentContract.fragmentUri(hashedKey) + "/parent/" + uuid), null, where, selectionArgs, "_id ASC LIMIT 1");

            // This returns null when nothing matches or the query throws. The cursor is closed in
            // every case.
            if( c!=null && c.getCount() > 0){
                c.moveToFirst();
                item = new VirtuosoFileSegment(c,this);
            }

        } catch (Exception e) {
            if (Logger.isLoggable(6)) {
                Logger.error("problem retrieving fragments for ["+uuid+"]", e);
            }
        }
        finally
        {
            if (c!=null && !c.isClosed())
            {
                c.close();
            }
        }

        return item;
    }

    @Override
    public void updateSegmentStatus(int newBandwidth, int newAudioBandwidth)
    {
        // Both values are stored as given, widened from int to long.
        bitrate = newBandwidth;
        audioBitrate = newAudioBandwidth;
    }

    public void updateResolution(String newRes)
    {
        if (!TextUtils.isEmpty(newRes)) {
            // Expects "WIDTHxHEIGHT". For example, "1280x720" gives width 1280 and height 720. Any
            // other number of parts leaves all three fields unchanged, and a non-numeric part
            // throws NumberFormatException.
            String[] parts = newRes.split("x");
            if (parts.length == 2) {
                width = Integer.parseInt(parts[0]);
                height = Integer.parseInt(parts[1]);
                resolution = newRes;
            }
            // This logs even when the input was not split into two parts, in which case it prints
            // the previous values.
            if (Logger.isLoggable(3)) {
                Logger.info("updated HLS asset resolution "+width+"x"+height);
            }
        }
    }
}
