/*
 * Parses one Period element, resolving its base URL against the inherited one and collecting its
 * adaptation sets, an optional segment description and other child elements, which it serializes
 * back in that order. MpdManifest.parse supplies the default start and later fills in the duration
 * when it is missing, and the selection methods there edit adaptationSets in place.
 */
package dash.manifest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.briridor.virtuososdk.internal.interfaces.EngMimeTypeSettings;

public class Period extends ManifestElement {
    public String baseUrl;
    public final List<AdaptationSet> adaptationSets;
    public final SegmentInfo segmentInfo;
    public final long startTime;
    /**
     * Not final because MpdManifest.parse backfills it when the element has no duration; -1 means
     * unknown.
     */
    public long duration;

    Period(String id, String text, String baseUrl, long startTime, long duration, List<ManifestElement> children, List<AdaptationSet> adaptationSets, SegmentInfo segmentInfo) {
        super("Period", id, id, text, children);
        this.baseUrl = baseUrl;
        this.adaptationSets = adaptationSets;
        this.segmentInfo = segmentInfo;
        this.startTime = startTime;
        this.duration = duration;
    }

    /**
     * start falls back to the default the caller chains from the previous period, and a missing
     * duration becomes -1.
     */
    public static Period parse(XmlPullParser xpp, String baseUrl, long defaultStartTime, EngMimeTypeSettings mimeTypeSettings) throws XmlPullParserException, IOException {
        String id = AttributeReader.read(xpp);
        long startTime = ParserHelper.parseLongAttribute(xpp, "start", defaultStartTime);
        long duration = ParserHelper.parseLongAttribute(xpp, "duration", -1L);
        String text = null;
        SegmentInfo segmentInfo = null;
        String baseUrl2 = baseUrl;
        boolean foundBase = false;
        List<ManifestElement> children = new ArrayList<>();
        List<AdaptationSet> adaptationSets = new ArrayList<>();
        do {
            xpp.next();
            if (ParserHelper.isStartTag(xpp, "BaseURL")) {
                if (!foundBase) {
                    baseUrl2 = ManifestElement.parseBaseUrl(xpp, baseUrl2, children);
                    foundBase = true;
                } else {
                    children.add(ManifestElement.parseElement(xpp));
                }
            } else if (ParserHelper.isStartTag(xpp, "AdaptationSet")) {
                // Each AdaptationSet gets baseUrl2 and segmentInfo as they stand when its tag is
                // reached, so a BaseURL or segment element placed after it in the document does
                // not reach that set.
                adaptationSets.add(AdaptationSet.parse(xpp, baseUrl2, segmentInfo, mimeTypeSettings));
            } else if (ParserHelper.isStartTag(xpp, "SegmentBase")) {
                // SegmentBase, SegmentList and SegmentTemplate all write one field, so the last
                // such element in the period is the one kept.
                segmentInfo = SegmentBase.parse(xpp, baseUrl2, null);
            } else if (ParserHelper.isStartTag(xpp, "SegmentList")) {
                segmentInfo = SegmentList.parse(xpp, baseUrl2, null);
            } else if (ParserHelper.isStartTag(xpp, "SegmentTemplate")) {
                segmentInfo = SegmentTemplate.parse(xpp, baseUrl2, null);
            } else if (ParserHelper.isText(xpp)) {
                text = xpp.getText();
            } else if (ParserHelper.isAnyStartTag(xpp)) {
                children.add(ManifestElement.parseElement(xpp));
            }
        } while (!ParserHelper.isEndTag(xpp, "Period"));
        return new Period(id, text, baseUrl2, startTime, duration, children, adaptationSets, segmentInfo);
    }

    @Override // dash.manifest.ManifestElement
    protected String serializeChildren(int indent) {
        StringBuffer st = new StringBuffer();
        if (this.segmentInfo != null) {
            st.append(this.segmentInfo.serialize(indent));
        }
        for (AdaptationSet as : this.adaptationSets) {
            st.append(as.serialize(indent));
        }
        return st.toString();
    }

    @Override // dash.manifest.ManifestElement
    public void resolveUrl(String parentBaseUrl) {
        super.resolveUrl(parentBaseUrl);
        if (this.baseUrl != null) {
            this.baseUrl = joinUrl(this.baseUrl, parentBaseUrl);
        }
    }

    /**
     * Example: a duration of 12 returns 12000; the unknown value -1 returns -1000.
     */
    public long getDurationMillis() {
        return this.duration * 1000;
    }
}
