/*
 * Parses and writes back a SegmentList element, and serves its SegmentURL entries as numbered
 * segments. The parse method reads the attributes with inherited values as defaults, collects the
 * Initialization, SegmentURL and SegmentTimeline children, and passes everything to the
 * constructor. The constructor picks the entries to use: its own, or the inherited ones when it
 * has none. Segment numbers map onto entries by offset from startNumber, so number startNumber is
 * entry 0. Only the element's own entries and timeline are written back, so inherited values are
 * not repeated.
 */
package dash.manifest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A SegmentList element: its SegmentURL entries name the segments one by one. An element without entries
 * takes those of the list it inherits from.
 */
public class SegmentList extends SegmentInfo {
    /**
     * Number of the first entry; 1 when neither this element nor an inherited one gives it.
     */
    public final int startNumber;
    /** Duration of each segment, in timescale units; -1 when not given. */
    public final long duration;
    /**
     * The entries used to build segments: either ownSegmentUrls or the inherited list object
     * itself, which is shared rather than copied.
     */
    private final List<MpdSegmentUrl> segmentUrls;
    /**
     * Only the SegmentURL children of this element, kept so that serializing writes back just
     * these.
     */
    private final List<MpdSegmentUrl> ownSegmentUrls;
    private final ManifestElement timeline;

    SegmentList(String attributes, String text, List<ManifestElement> children, String baseUrl, long timescale, Initialization initialization, SegmentList inherited,
                int startNumber, long duration, List<MpdSegmentUrl> ownSegmentUrls, ManifestElement timeline) {
        super("SegmentList", attributes, text, children, baseUrl, timescale, initialization, inherited);
        this.startNumber = startNumber;
        this.duration = duration;
        this.ownSegmentUrls = ownSegmentUrls;
        // An element with no SegmentURL children of its own uses the inherited entries. With none
        // of its own and no parent, the list is empty and the count is 0.
        this.segmentUrls = (ownSegmentUrls.isEmpty() && inherited != null) ? inherited.segmentUrls : ownSegmentUrls;
        this.timeline = timeline;
    }

    /**
     * Reads the element at the current start tag up to its end tag. Values it does not give come from
     * inherited, which may be null.
     */
    public static SegmentList parse(XmlPullParser xpp, String baseUrl, SegmentList inherited) throws XmlPullParserException, IOException {
        String attributes = AttributeReader.read(xpp);
        long timescale = longAttribute(xpp, "timescale", inherited != null ? inherited.timescale : 1L);
        // The long value is cast to int.
        int startNumber = (int) longAttribute(xpp, "startNumber", inherited != null ? inherited.startNumber : 1L);
        long duration = longAttribute(xpp, "duration", inherited != null ? inherited.duration : -1L);
        Initialization initialization = null;
        ManifestElement timeline = null;
        List<MpdSegmentUrl> segmentUrls = new ArrayList<>();
        String text = null;
        List<ManifestElement> children = new ArrayList<>();
        do {
            xpp.next();
            if (ParserHelper.isStartTag(xpp, "Initialization")) {
                initialization = Initialization.parse(xpp, baseUrl);
            } else if (ParserHelper.isStartTag(xpp, "SegmentURL")) {
                segmentUrls.add(MpdSegmentUrl.parse(xpp, baseUrl));
            } else if (ParserHelper.isStartTag(xpp, "SegmentTimeline")) {
                // the entries name the segments; the timeline is only written back
                timeline = parseTimeline(xpp, new ArrayList<long[]>());
            } else if (ParserHelper.isText(xpp)) {
                text = xpp.getText();
            } else if (ParserHelper.isAnyStartTag(xpp)) {
                children.add(ManifestElement.parseElement(xpp));
            }
        } while (!ParserHelper.isEndTag(xpp, "SegmentList"));
        return new SegmentList(attributes, text, children, baseUrl, timescale, initialization, inherited, startNumber, duration, segmentUrls, timeline);
    }

    @Override
    public boolean hasSegmentList() {
        return true;
    }

    @Override
    public int getStartNumber() {
        return this.startNumber;
    }

    @Override
    public int getLastSegmentNumber(long periodDurationMillis) {
        // The period duration plays no part here. With startNumber 1 and 3 entries this gives 3;
        // with no entries it gives startNumber - 1, so the count is 0.
        return this.startNumber + this.segmentUrls.size() - 1;
    }

    @Override
    public String getMediaPath(int number) {
        // Example: with startNumber 5, number 7 reads entry 2. A number outside startNumber to the
        // last number makes the list's get throw IndexOutOfBoundsException.
        String media = this.segmentUrls.get(number - this.startNumber).media;
        return media != null ? media : "";
    }

    @Override
    public int getSegmentCount(long periodDurationMillis) {
        // Equal to the inherited formula, last - start + 1, but taken straight from the list size.
        return this.segmentUrls.size();
    }

    @Override
    public MpdSegmentUrl getSegmentUrl(int index) {
        return this.segmentUrls.get(index);
    }

    @Override
    protected String serializeUnrecorded(int indent) {
        return this.timeline != null ? this.timeline.serialize(indent) : "";
    }

    @Override
    protected String serializeChildren(int indent) {
        StringBuilder sb = new StringBuilder(super.serializeChildren(indent));
        if (this.timeline != null) {
            sb.append(this.timeline.serialize(indent));
        }
        // Inherited entries are left out, so a child element that borrowed them is written back
        // without copying them.
        for (MpdSegmentUrl url : this.ownSegmentUrls) {
            sb.append(url.serialize(indent));
        }
        return sb.toString();
    }
}
