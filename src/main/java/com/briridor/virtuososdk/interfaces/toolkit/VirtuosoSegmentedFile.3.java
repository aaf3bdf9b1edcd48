package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import com.briridor.virtuososdk.client.drm.ILicenseManager;
import com.briridor.virtuososdk.client.drm.LicenseManager;
import com.briridor.virtuososdk.client.drm.UUIDS;
import com.briridor.virtuososdk.drm.DrmRefreshWorker;
import com.briridor.virtuososdk.exceptions.AssetCreationFailedException;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.utility.CommonUtil;

import app.clock.Logger;
import app.download.model.PushSessionState;
import app.info.url.UrlResolver;
import dash.manifest.AdaptationSet;
import dash.manifest.Initialization;
import dash.manifest.MpdManifest;
import dash.manifest.MpdSegmentUrl;
import dash.manifest.Period;
import dash.manifest.Representation;
import dash.manifest.SegmentInfo;
import i.y;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Asset backed by a segmented DASH download: it builds the fragment lists and the local fastplay
 * manifest from an MPD and keeps the segment count totals.
 */
public class VirtuosoSegmentedFile extends VirtuosoAsset implements IEngVSegmentedFile {

    /**
     * The counters that several download requests update at once are atomics; fileCount and
     * completedSegments are plain ints and are only raised in deleteSegments.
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

    SegmentedFileState state2;

    PushSessionState assetManager;
    String keyUrl;

    /**
     * Drm enabled.
     */
    boolean drmEnabled;
    boolean isComplete;

    String resolution = null;
    int width = -1;
    int height = -1;


    /**
     * Compares mpd with baseMpd period by period. A representation with no equal one in baseMpd is
     * new: its fragments go to fragList and are downloaded. A matched one goes to initList and is
     * recorded as already present.
     */
    @Override
    public void createFromManifest(MpdManifest mpd, MpdManifest baseMpd, int segmentBatchSize, int segmentOffset, int segmentLimit, SegmentFileCallback callback)
            throws AssetCreationFailedException {

        List<Period> periods = mpd.periods;

        if (periods== null || periods.isEmpty()) {
            if (Logger.isLoggable(5)) {
                Logger.warn("MPD fastplay requested but no periods in manifest");
            }
            return;
        }

        boolean drm_suported = true;
        boolean replace_paths = false;
        boolean add_baseurl = false;
        boolean set_license_headers = false;
        // initList holds fragments that are not downloaded; fragList holds fragments to fetch,
        // including the raw license requests.
        List<FragDescriptor> initList = new ArrayList<>();
        List<FragDescriptor> fragList = new ArrayList<>();

        for (int iperiod = 0; iperiod < mpd.periods.size(); iperiod++) {
            Period period = mpd.periods.get(iperiod);
            // Periods are paired by index, so baseMpd needs at least as many periods as mpd, or
            // get() throws.
            Period base_period = baseMpd.periods.get(iperiod);

            for (AdaptationSet as : period.adaptationSets) {
                AdaptationSet base_as = null;
                for (Iterator iterator = base_period.adaptationSets.iterator(); iterator.hasNext(); ) {
                    AdaptationSet test_as = (AdaptationSet) iterator.next();

                    // Matching uses equals(), so whatever AdaptationSet.equals compares decides
                    // whether a set counts as new.
                    if (test_as.equals(as)) {
                        base_as = test_as;
                        break;
                    }
                }

                boolean templated_as = as.hasUnsupportedProtection();
                boolean widevine = as.isWidevineProtected();

                String psset_cont = as.getPssh();

                // The folder starts with the period index, then a type folder unless contentType
                // is 2. For example, period 1, contentType 3, language "en" gives "1/audio-en",
                // then the constant suffix.
                String subfolder = "" + iperiod;
                if (as.contentType != 2)
                    subfolder += "/" + ((as.contentType == 3) ? "audio" : (as.contentType == 5) ? "text" : "unknown") + ((TextUtils.isEmpty(as.language) ? "" : ("-" + as.language)));

                subfolder += "TEMPLATED_CNC_SUBFOLDER";



                // Set again for every adaptation set; below API 18 no Widevine license fragment is
                // ever added.
                drm_suported = Build.VERSION.SDK_INT>=18;

                for (Representation representation : as.representations) {

                    Representation base_rep = null;
                    if (base_as != null) {
                        for (Representation test_rep : base_as.representations) {
                            if (test_rep.equals(representation)) {
                                base_rep = test_rep;
                                break;
                            }
                        }
                    }

                    SegmentInfo segmentInfo = representation.segmentInfo;

                    segmentInfo.setRepresentationId(representation.id);
                    segmentInfo.setBandwidth(representation.bandwidth);

                    Initialization init = representation.segmentInfo.getInitialization();
                    String init_url = representation.segmentInfo.getInitializationUrl();

                    // Only new representations get a license fragment; matched ones are expected
                    // to have theirs from the earlier download.
                    if (drm_suported && (widevine || representation.isWidevineProtected()) && base_rep == null) { // only new reps
                        drmEnabled = true;
                        UUID drmUuid;
                        drmUuid = UUIDS.WIDEVINE_UUID;

                        keyUrl = drmUuid.toString();

                        if (Logger.isLoggable(3)){
                            Logger.debug("Content is widevine protected AS level: " + widevine);

                            Logger.debug("init url : " + init_url);
                        }

                        String drm_url = init_url;
                        // If there is no initialization URL, the source URL of the Initialization
                        // element is used for the license request.
                        if (init != null && TextUtils.isEmpty(init_url)) {
                            drm_url = init.getSourceUrl();

                            if (Logger.isLoggable(3)){
                                Logger.debug("Should use : " + drm_url);
                            }
                        }

                        ILicenseManager lic_man = LicenseManager.getLicenseManager(CommonUtil.getAppContext(), this);


                        // A license request is queued only when bit 0 of the license manager
                        // version is set and a URL exists.
                        if (!TextUtils.isEmpty(drm_url) && (lic_man.getVersion() & 1)>0) {
                            FragDescriptor frag = new FragDescriptor();
                            frag.raw = true;
                            frag.fileType = 7; // pseudo type
                            frag.url = drm_url;
                            frag.encrypted2 = false;
                            frag.rawId = -1;
                            frag.rawData = drmUuid.toString();
                            frag.fastplay = 2;
                            fragList.add(frag); // add to playlist

                            set_license_headers = true;
                        }
                    }
                    else if (templated_as || (representation.hasUnsupportedProtection() && base_rep == null)) { // only new reps
                        if (Logger.isLoggable(5))Logger.warn("Content uses unsupported protection 1 drm_supported:" + drm_suported);

                        drmEnabled = true;
                        isComplete = true;

                        FragDescriptor frag = new FragDescriptor();
                        frag.raw = true;
                        frag.fileType = 7; // pseudo type
                        frag.encrypted2 = false;
                        frag.rawId = -1;
                        frag.fastplay = 2;
                        fragList.add(frag); // add to playlist
                    }

                    if (!TextUtils.isEmpty(init_url)) {

                        if (Logger.isLoggable(3))Logger.debug("Got Initialization URL: " + init_url);

                        FragDescriptor frag = new FragDescriptor();
                        frag.fileType = 6; // pseudo type

                        if (representation.segmentInfo.isTemplated()) {
                            if (Logger.isLoggable(3))Logger.debug("isTemplated");
                            frag.fileSubtype = subfolder + relativeSubfolder(representation.segmentInfo.getBaseUrl(), init_url);
                        }
                        else
                            frag.fileSubtype = subfolder;

                        frag.raw = false;
                        frag.encrypted = false;
                        frag.url = init_url;
                        // fastplay is 2 for new representations and 1 for ones already present.
                        frag.fastplay = (base_rep == null) ? 2 : 1;

                        // Only non-templated initializations have their resolved URL written back
                        // into the manifest.
                        if (!representation.segmentInfo.isTemplated() && init!=null)
                            init.setResolvedUrl(frag.url);

                        if (base_rep != null) {
                            initList.add(frag); // don't download, set as existing
                        }
                        else {
                            fragList.add(frag); // add to playlist
                        }
                    }

                    if (!representation.segmentInfo.hasSegmentList()) {

                        String template = representation.segmentInfo.getBaseUrl();

                        // Segment numbers run from startNumber to the last number inclusive. With
                        // startNumber 1 and a last number of 10, that makes 10 fragments.
                        int segments = representation.segmentInfo.getLastSegmentNumber(period.getDurationMillis());

                        int startNumber = representation.segmentInfo.getStartNumber();

                        int scount = 0;

                        for (int i = startNumber; i <= segments; i++) {

                            String source = representation.segmentInfo.getMediaPath(i);
                            String source_url = UrlResolver.resolve(template, source) ;

                            if (Logger.isLoggable(3)){
                                Logger.debug("Got Segment URL: " + source_url);
                            }

                            FragDescriptor frag = new FragDescriptor();
                            frag.fileType = as.contentType;

                            if (representation.segmentInfo.isTemplated()) {
                                if (Logger.isLoggable(3)){
                                    Logger.debug("isTemplated");
                                }
                                frag.fileSubtype = subfolder + relativeSubfolder(representation.segmentInfo.getBaseUrl(), source_url);
                            }
                            else {
                                frag.fileSubtype = subfolder;
                                // The size estimate is bandwidth times 5. For example, 800000
                                // gives 4000000, plus the init range length when the init comes
                                // from a byte range with no URL.
                                frag.expectedSize = representation.bandwidth*5;

                                if (init!=null && init_url==null) {
                                    if (init.rangeLength >=0)
                                        frag.expectedSize+= init.rangeLength;
                                }
                                mpd.addBaseUrlIfMissing();
                            }

                            frag.raw = false;
                            frag.encrypted = false;
                            frag.url = source_url;

                            frag.fastplay = (base_rep == null) ? 2 : 1;

                            scount++;
                            // scount is bumped before the check, so with segmentLimit 3 the third
                            // and later new segments are flagged raw while all stay listed. For
                            // existing representations the loop stops right after the third.
                            if (base_rep == null) {
                                // new segments past the limit are still listed, but flagged
                                if (scount >= segmentLimit)
                                    frag.raw = true;
                                fragList.add(frag); // add to playlist
                            } else {
                                initList.add(frag); // don't download, set as existing
                                if (scount >= segmentLimit)
                                    break;
                            }
                        }
                        replace_paths = true;
                    } else {
                        // For segment lists, indices start at 0, and segmentLimit counts only
                        // distinct URLs.
                        int segments = representation.segmentInfo.getSegmentCount(period.getDurationMillis());

                        List<String> add_segment = new ArrayList<String>();
                        int scount = 0;
                        FragDescriptor currentFrag = null;


                        int startNumber = 0;
                        for (int i = startNumber; i < segments + startNumber; i++) {
                            MpdSegmentUrl segurl = representation.segmentInfo.getSegmentUrl(i);
                            String url = segurl.getMediaUrl();



                            // The first byte-ranged entry also gets one extra descriptor for the
                            // whole ranged file; it is queued after the loop with a size estimate.
                            if ((segurl.rangeStart > 0 || (segurl.rangeEnd > 0 && !TextUtils.isEmpty(url))) && currentFrag == null) {
                                currentFrag = new FragDescriptor();
                                currentFrag.fileType = as.contentType;
                                currentFrag.fileSubtype = subfolder + relativeSubfolder(representation.segmentInfo.getBaseUrl(), url);
                                currentFrag.raw = false;
                                currentFrag.encrypted = false;
                                currentFrag.url = url;
                                currentFrag.fastplay = (base_rep == null) ? 2 : 1;
                            }

                            // Entries sharing a URL, such as byte ranges of one file, are queued
                            // only once.
                            if (!add_segment.contains(url)) {

                                add_segment.add(url);

                                if (Logger.isLoggable(3)){
                                    Logger.debug("Adding Segment URL: " + url);
                                }

                                FragDescriptor frag = new FragDescriptor();
                                frag.fileType = as.contentType;
                                frag.fileSubtype = subfolder + relativeSubfolder(representation.segmentInfo.getBaseUrl(), url);
                                frag.raw = false;
                                frag.encrypted = false;
                                frag.url = url;
                                frag.fastplay = (base_rep == null) ? 2 : 1;
                                if (base_rep != null)
                                    initList.add(frag); // don't download, set as existing
                                else
                                    fragList.add(frag); // add to playlist
                                segurl.setResolvedUrl(frag.url);

                                scount++;
                                if (scount >= segmentLimit) {
                                    break;
                                }
                            }
                        }

                        if (currentFrag != null) {
                            currentFrag.expectedSize = representation.bandwidth*5;

                            if (init!=null && init_url==null) {
                                if (init.rangeLength >=0)
                                    currentFrag.expectedSize+= init.rangeLength;
                            }
                            mpd.addBaseUrlIfMissing();
                            if (base_rep != null)
                                initList.add(currentFrag); // don't download, set as existing
                            else
                                fragList.add(currentFrag); // add to playlist
                            replace_paths = true;
                        }

                        add_baseurl = true;
                    }

                    String pssh = representation.getPssh();

                    // A representation-level PSSH adds its own license request, again only for new
                    // representations on API 18 or later.
                    if (!TextUtils.isEmpty(pssh) && drm_suported && (widevine || representation.isWidevineProtected()) && base_rep == null) {
                        if (Logger.isLoggable(3)){
                            Logger.debug("Representation set pssh: " + pssh);
                        }
                        ILicenseManager lic_man = LicenseManager.getLicenseManager(CommonUtil.getAppContext(), this);
                        UUID drmUuid;
                        drmUuid = UUIDS.WIDEVINE_UUID;

                        drmEnabled = true;
                        keyUrl = drmUuid.toString();


                        if ((lic_man.getVersion() & 1)>0) { // add license request
                            FragDescriptor frag = new FragDescriptor();
                            frag.raw = true;
                            frag.fileType = 7; // pseudo type
                            frag.url = pssh;
                            frag.encrypted2 = false;
                            frag.rawId = -1;
                            frag.rawData = drmUuid.toString();
                            frag.fastplay = 2;
                            CountDownLatch latch = new CountDownLatch(1);
                            fragList.add(frag); // add to playlist
                            set_license_headers = true;
                        }
                    }

                    // Checked after each representation, so more than 1000 pending descriptors are
                    // handed to the callback before the next one.
                    if (fragList.size() + initList.size() > 1000) {
                        // flush
                        flushFragments(fragList, initList, callback);
                    }
                }

                // An adaptation-set-level PSSH is only used when the whole set is new, unlike the
                // per-representation check above.
                if (drm_suported && widevine && !TextUtils.isEmpty(psset_cont) && base_as == null) {
                    if (Logger.isLoggable(3)){
                        Logger.debug("Adaptation set pssh: " + psset_cont);
                    }
                    ILicenseManager lic_man = LicenseManager.getLicenseManager(CommonUtil.getAppContext(), this);
                    UUID drmUuid;
                    drmUuid = UUIDS.WIDEVINE_UUID;

                    drmEnabled = true;
                    keyUrl = drmUuid.toString();

                    if ((lic_man.getVersion() & 1)>0) { // add license request
                        FragDescriptor frag = new FragDescriptor();
                        frag.raw = true;
                        frag.fileType = 7; // pseudo type
                        frag.url = psset_cont;
                        frag.encrypted2 = false;
                        frag.rawId = -1;
                        frag.rawData = drmUuid.toString();
                        frag.fastplay = 2;
                        fragList.add(frag); // add to playlist
                        set_license_headers = true;
                    }
                }

                // Each adaptation set's fragments are handed off before the next set starts.
                flushFragments(fragList, initList, callback);
            }
        }

        flushFragments(fragList, initList, callback);

        // Local path rewriting is needed only if a template segment or a ranged whole-file
        // fragment was queued.
        if (replace_paths) {
            replaceLocalhostPaths(mpd);
        }

        if (add_baseurl) {
            mpd.addBaseUrlIfMissing();
        }

        // The rewritten manifest is serialized only after every path and base URL change above.
        String play_list = mpd.toXmlString();

        if (play_list.length()>0) {

            // The name is appended directly to getBaseUrl(), so no separator is added here.
            File file = new File(getBaseUrl()+"fastplay_manifest");

            try {
                // A write failure is only printed; asset creation still goes on to the license
                // refresh.
                if (!file.exists())
                    file.createNewFile();

                y writer = i.n.c(i.n.f(file)).Z(play_list);
                writer.flush();

                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The refresh is triggered once, after all license fragments are queued and flushed.
        if (set_license_headers) {
            DrmRefreshWorker.triggerRefresh( CommonUtil.getAppContext(), getDrmAssetKey() );
        }
    }


    /**
     * fileType is 6 for initialization, 7 for license or placeholder entries, otherwise the
     * adaptation set's contentType.
     */
    private static class FragDescriptor {
        boolean raw = false;
        int fileType;
        String fileSubtype;
        String url;
        boolean encrypted = false;
        String encData;
        String encMethod;
        boolean encrypted2 = false;
        String rawTag;
        String rawData;
        String rawAttribs;
        int rawParent;
        int rawId;
        int fastplay = 0;
        int count = 0;
        long expectedSize = -1;
        long duration;
        int sequence = 0;
    }


    /**
     * Raises the stored fragment count totals to the values recorded for this asset.
     *
     * @param context
     */
    @Override
    public void deleteSegments(Context context) {

        // Totals are only ever raised, never lowered. A missing row leaves them as they are, and
        // any error is logged and swallowed.
        ContentResolver resolver = context.getContentResolver();

        Cursor cursor = null;

        try {
            Uri uri = CommonUtil.getSdkConfig().getProviderConfig().getAssetTable().getContentUri();
            Uri assetUri = ContentUris.withAppendedId(uri, getId());

            cursor = resolver.query(assetUri, new String[]{"hlsFragmentCount", "hlsVideoFragmentCount"}, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                int startcnt = cursor.getInt(0);
                int endcnt = cursor.getInt(1);

                if (startcnt> state2.fileCount)
                    state2.fileCount = startcnt;

                if (endcnt> state2.completedSegments)
                    state2.completedSegments = endcnt;
            }
        } catch (Exception exc) {
            Logger.warn("Failed to update count totals for asset in sanity checker: " + exc.getMessage());
        } finally {
            // Closed in finally so a failed query or read never leaves the cursor open.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    @Override
    public void setResolution(int width, int height) {
        // Unless both dimensions are positive, the call is ignored and the stored resolution,
        // width and height keep their old values.
        if (width > 0 && height > 0) {
            // Locale.US keeps ASCII digits; 1920 and 1080 give "1920x1080".
            resolution = String.format(Locale.US, "%dx%d", width, height);
            this.width = width;
            this.height = height;
        }
    }

}
