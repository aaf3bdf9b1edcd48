/*
 * Turns a parsed DASH manifest into a downloadable asset and rebuilds an MPD document from the
 * asset's stored segment records. doPopulate pushes bandwidth and resolution into the asset,
 * creates its segments from the live stream and/or the prefetch manifest, then announces the
 * download request. buildXml finds the root record, and writeRepresentation walks the record tree
 * depth first, writing each element's BaseURL, attributes, value text and children with local
 * paths prefixed by a placeholder. Each buildXml call refreshes rawPlayback for that walk.
 */
package com.briridor.virtuososdk.manifestparsing;

import android.content.Context;
import android.text.TextUtils;

import com.briridor.virtuososdk.client.ISegment;
import com.briridor.virtuososdk.client.builders.MPDAssetBuilder;
import com.briridor.virtuososdk.exceptions.AssetCreationFailedException;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.SegmentCursor;
import app.download.model.SegmentRecord;
import dash.manifest.MpdManifest;
import ext.util.core.events.BaseEvent;
import ext.util.core.url.UrlEncryptor;

import java.util.Map;

public class MpdManifestBuilder extends ManifestPopulateTask
{
    private boolean rawPlayback;
    private final MpdManifest manifest;
    private final MpdManifest prefetchManifest;
    private final MPDAssetBuilder.MPDAssetParams assetParams;

    public MpdManifestBuilder(MPDAssetBuilder.MPDAssetParams param, IEngVSegmentedFile asset,
                              MpdManifest manifest, MpdManifest prefetchManifest)
    {
        // The prefetch flag passed up is derived only from whether a prefetch manifest was
        // supplied; manifest itself must not be null because its bandwidths are read here.
        super(asset, param, param.title, manifest.videoBandwidth,
                manifest.audioBandwidth, true, prefetchManifest != null);
        this.manifest = manifest;
        this.prefetchManifest = prefetchManifest;
        this.assetParams = param;
    }

    /**
     * Returns the record's checksum; when none is stored, the record is marked pending first and
     * the checksum is read again, so building XML can change a record's state.
     */
    private String readValue(SegmentRecord segmentRecord) {
        String check = segmentRecord.getChecksum();
        if (check == null) {
            segmentRecord.markPending();
            check = segmentRecord.getChecksum();
        }
        return check;
    }

    /**
     * Encrypts the quoted value that follows rewriteAfterTag and swaps it into the string, which
     * is returned unchanged when the tag is absent. For example, with media="seg.m4s" and the tag
     * media=, start skips the tag plus its opening quote, end is the closing quote, and seg.m4s
     * becomes its encrypted form. String.replace swaps every occurrence of that value, and a value
     * with no closing quote makes substring throw.
     */
    private String rewriteUrl(String original, String rewriteAfterTag) {
        UrlEncryptor urlController = BaseEvent.getUrlEncryptor();
        String ret = original;
        int rewriteTag = original.indexOf(rewriteAfterTag);
        if (rewriteTag >= 0) {
            //rewrite the url
            int start = rewriteTag + rewriteAfterTag.length() + 1; //add one for quote
            int end = original.indexOf('\"', start);
            String urlTagValue = original.substring(start, end);
            String newUrl = urlController.encrypt(urlTagValue);
            ret = original.replace(urlTagValue, newUrl);
        }
        return ret;
    }

    @Override
    protected void doPopulate() throws AssetCreationFailedException
    {
        // Segment status and resolution are set before any segments are created. The live and
        // prefetch checks are independent, so both may run for one asset, and the download request
        // is sent afterwards in every case.
        asset.updateSegmentStatus(manifest.videoBandwidth, manifest.audioBandwidth);
        asset.setResolution(manifest.videoWidth, manifest.videoHeight);
        if (isLive) {
            asset.createFromStream(manifest, rangeStart, rangeEnd, segmentListener);
        }
        if (isPrefetch) {
            asset.setAllowCellular(true);
            asset.createFromManifest(prefetchManifest, manifest, rangeStart, rangeEnd, getMaxConcurrentDownloads(), segmentListener);
        }
        sendDownloadRequested(asset, assetParams, false);
    }

    StringBuilder buildXml(Context context, StringBuilder xmlBuilder, IEngVSegmentedFile target
            , Map<String, ISegment> segmentCheck)  {
        // A new builder is made only when none is passed; otherwise output is appended to the
        // caller's content.
        if (xmlBuilder == null)
            xmlBuilder = new StringBuilder();
        // This is read once per build, so every SegmentURL in this walk takes the same raw or
        // non-raw path; with no listener it stays false.
        rawPlayback = segmentListener != null && segmentListener.shouldSkip();
        SegmentRecord root = (SegmentRecord) target.findSegment(context
                , "isRaw=1 AND rawId=0"
                , null);
        // When no root record exists, the builder is returned with nothing added.
        if (root != null) {
            // The placeholder becomes the prefix of every local sourceURL, media and MPD BaseURL
            // value written below.
            xmlBuilder = writeRepresentation(context, xmlBuilder, target, null, root, "{{REPLACE_WITH_LOCALHOST_PATH}}", segmentCheck);
        }
        return xmlBuilder;
    }

    /**
     * Writes one record as an XML element and recurses into its children, returning the same
     * builder it was given; xml and xmlBuilder refer to one object throughout.
     */
    private StringBuilder writeRepresentation(Context context, StringBuilder xmlBuilder, IEngVSegmentedFile target,
                                              SegmentRecord parent, SegmentRecord segmentRecord, String baseurlValue,
                                              Map<String, ISegment> segmentCheck)
    {
        StringBuilder xml = xmlBuilder;
        String tagname = segmentRecord.getContentType();
        String baseurl = target.getBaseUrl();

        // For SegmentBase and SegmentTemplate, BaseURL elements are written ahead of the element's
        // own opening tag. A template takes only the first record's local path plus a slash. A
        // base writes every record's checksum with the asset base URL removed and maps it in
        // segmentCheck under that checksum. A null record ends the scan.
        if ("SegmentBase".equals(tagname)
                || "SegmentTemplate".equals(tagname)) {
            SegmentCursor cursor = null;
            try {
                cursor = target.getSegmentCursorAt(context, segmentRecord.getIndex2(), false);
                while (cursor.hasNext()) {
                    SegmentRecord record = (SegmentRecord) cursor.next();
                    if (record != null) {
                        if ("SegmentTemplate".equals(tagname)) {
                            String baseUrl = record.getLocalPath();
                            xmlBuilder.append("<BaseURL>").append(baseUrl).append("/").append("</BaseURL>").append("\r\n");
                            break;
                        } else if ("SegmentBase".equals(tagname)) {


                                xmlBuilder.append("<BaseURL>");
                            String check = readValue(record);
                            xmlBuilder.append(check.replace(baseurl, "")).append("</BaseURL>").append("\r\n");
                            if (segmentCheck != null) {
                                segmentCheck.put(check, record);
                            }

                        }
                    }
                    else {
                        break;
                    }
                }
            }
            finally
            {
                if(cursor != null)
                    cursor.close();
            }
        }

        // The tag is left open so that initUrl and the attributes below can be appended before the
        // closing bracket.
        xmlBuilder.append("<").append(tagname);
        String initUrl = segmentRecord.getInitUrl();
		// initUrl is appended directly after the tag name, so it carries its own spacing. For
		// templates, the initialization value and then the media value are encrypted, with the
		// second rewrite working on the first one's result.
		if (!TextUtils.isEmpty(initUrl)) {
            if ("SegmentTemplate".equals(tagname)) {
                String rewritten = rewriteUrl(initUrl, "initialization=");
                initUrl = rewritten;
                rewritten = rewriteUrl(initUrl, "media=");
                initUrl = rewritten;
            }
            xmlBuilder.append(initUrl);
        }
		// Each record under an Initialization element adds its own placeholder-prefixed sourceURL
		// attribute.
		if (tagname.equals("Initialization")) {
            SegmentCursor cursor = null;
            try {
                cursor = target.getSegmentCursorAt(context, segmentRecord.getIndex2(), false);
                while (cursor.hasNext()) {
                    SegmentRecord record = (SegmentRecord) cursor.next();
                    if (record != null) {
                        xmlBuilder.append(" sourceURL=\"").append(baseurlValue + readValue(record)).append("\"");
                    } else {
                        break;
                    }
                }
            }
            finally{
                if(cursor != null)
                    cursor.close();
            }

        }
        // Value text is written by default; a SegmentURL inside a SegmentList gets a media
        // attribute instead and no text.
        boolean writeValue = true;
        String fileName = segmentRecord.getFileName2();
        if (parent != null) {
            if ("SegmentList".equals(parent.getContentType())
                    && "SegmentURL".equals(tagname)) {
                SegmentCursor cursor = null;
                try {
                    writeValue = false;
                    //raw playback: ask the listener for a replacement key
                    if (rawPlayback) {
                        // The file name is stored as the key id before the listener is asked, and
                        // an empty or null answer keeps the original name.
                        segmentRecord.setKeyId(fileName);
                        String newKey = segmentListener.getSegmentKey(segmentRecord);
                        if (!TextUtils.isEmpty(newKey))
                            fileName = newKey;
                    }
                    // Searches the parent's records for the first whose segment name matches; with
                    // no match, no media attribute is written.
                    cursor = target.getSegmentCursorAt(context, parent.getIndex2(), false);
                    while (cursor.hasNext()) {
                        SegmentRecord record = (SegmentRecord) cursor.next();
                        if (record != null) {
                            if (fileName.equals(record.getSegmentName())) {
                                xmlBuilder.append(" media=\"").append(baseurlValue + readValue(record)).append("\"");
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                }
                finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

            }
            else {
                writeValue = true;
            }
        }

        xmlBuilder.append(">");
        xmlBuilder.append("\r\n");
        if (writeValue) {
			if (!TextUtils.isEmpty(fileName)) {
                    xmlBuilder.append(fileName);
                    xmlBuilder.append("\r\n");
            }
        }
        String segExtras = segmentRecord.getSegmentUrl();
		if (!TextUtils.isEmpty(segExtras)) {
			xmlBuilder.append(segExtras);
            xmlBuilder.append("\r\n");
        }

        // The MPD root gets a BaseURL that joins the placeholder and the asset's base URL, placed
        // before the child elements.
        if (tagname.equals("MPD")) {
            xmlBuilder.append("<BaseURL>");
            xmlBuilder.append(baseurlValue + baseurl);
            xmlBuilder.append("</BaseURL>");
            xmlBuilder.append("\r\n");
        }

        //write the child records
        SegmentCursor cursor = null;
        try {
            cursor = target.getSegmentCursorAt(context, segmentRecord.getIndex2(), true);
            while (cursor.hasNext()) {
                SegmentRecord record = (SegmentRecord) cursor.next();
                if (record != null) {
                    // Recursion skips the record itself, records not yet initialized and records
                    // of type 7; this cursor is opened with true, unlike the other lookups.
                    if (record.getId() != segmentRecord.getId() && record.isInitialized()) {
                        if ( (record.getType() != 7)) {
                            xml = writeRepresentation(context, xml, target, segmentRecord, record, baseurlValue, segmentCheck);
                        }
                    }
                } else {
                    break;
                }
            }
        }
        finally {
            if (cursor != null)
                cursor.close();
        }

        // The closing tag follows all children, so nesting in the output mirrors the record tree.
        xml.append("</").append(tagname).append(">");
        xml.append("\r\n");
        return xml;
    }
}
