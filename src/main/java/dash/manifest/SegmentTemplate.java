package dash.manifest;

import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.dash.MediaTemplate;
import app.info.url.UrlResolver;

/**
 * A SegmentTemplate element: segment URLs are built from the media template, numbered from startNumber. With
 * a SegmentTimeline there is one segment per timeline entry; otherwise a period is cut into segments of the
 * template's duration. $RepresentationID$ and $Bandwidth$ take the values set for the representation being
 * built.
 */
public class SegmentTemplate extends SegmentInfo {
    public final String media;
    /** The initialization attribute, a template as well; null when not given. */
    public final String initializationTemplate;
    public final int startNumber;
    /** Duration of each segment, in timescale units; -1 when not given. */
    public final long duration;
    /** Start and duration of each timeline segment, in timescale units. */
    private final List<long[]> timeline;
    private final ManifestElement ownTimeline;

    SegmentTemplate(String attributes, String text, List<ManifestElement> children, String baseUrl, long timescale, Initialization initialization, SegmentTemplate inherited,
                    String media, String initializationTemplate, int startNumber, long duration, List<long[]> ownTimelineSegments, ManifestElement ownTimeline) {
        super("SegmentTemplate", attributes, text, children, baseUrl, timescale, initialization, inherited);
        this.media = media;
        this.initializationTemplate = initializationTemplate;
        this.startNumber = startNumber;
        this.duration = duration;
        this.ownTimeline = ownTimeline;
        this.timeline = (ownTimeline == null && inherited != null) ? inherited.timeline : ownTimelineSegments;
    }

    /**
     * Reads the element at the current start tag up to its end tag. Values it does not give come from
     * inherited, which may be null.
     */
    public static SegmentTemplate parse(XmlPullParser xpp, String baseUrl, SegmentTemplate inherited) throws XmlPullParserException, IOException {
        String attributes = AttributeReader.read(xpp);
        long timescale = longAttribute(xpp, "timescale", inherited != null ? inherited.timescale : 1L);
        int startNumber = (int) longAttribute(xpp, "startNumber", inherited != null ? inherited.startNumber : 1L);
        long duration = longAttribute(xpp, "duration", inherited != null ? inherited.duration : -1L);
        String media = xpp.getAttributeValue(null, "media");
        if (media == null && inherited != null) {
            media = inherited.media;
        }
        String initializationTemplate = xpp.getAttributeValue(null, "initialization");
        if (initializationTemplate == null && inherited != null) {
            initializationTemplate = inherited.initializationTemplate;
        }
        Initialization initialization = null;
        ManifestElement timeline = null;
        List<long[]> timelineSegments = new ArrayList<>();
        String text = null;
        List<ManifestElement> children = new ArrayList<>();
        do {
            xpp.next();
            if (ParserHelper.isStartTag(xpp, "Initialization")) {
                initialization = Initialization.parse(xpp, baseUrl);
            } else if (ParserHelper.isStartTag(xpp, "SegmentTimeline")) {
                timeline = parseTimeline(xpp, timelineSegments);
            } else if (ParserHelper.isText(xpp)) {
                text = xpp.getText();
            } else if (ParserHelper.isAnyStartTag(xpp)) {
                children.add(ManifestElement.parseElement(xpp));
            }
        } while (!ParserHelper.isEndTag(xpp, "SegmentTemplate"));
        return new SegmentTemplate(attributes, text, children, baseUrl, timescale, initialization, inherited,
                media, initializationTemplate, startNumber, duration, timelineSegments, timeline);
    }

    @Override
    public boolean isTemplated() {
        return true;
    }

    @Override
    public int getStartNumber() {
        return this.startNumber;
    }

    /**
     * Example: a 60 s period with duration 4 in timescale 1 has 15 segments, so startNumber 1 gives 15.
     */
    @Override
    public int getLastSegmentNumber(long periodDurationMillis) {
        if (!this.timeline.isEmpty()) {
            return this.startNumber + this.timeline.size() - 1;
        }
        if (this.duration > 0 && periodDurationMillis > 0) {
            long units = periodDurationMillis * this.timescale;
            long perSegment = this.duration * 1000L;
            return this.startNumber + (int) ((units + perSegment - 1) / perSegment) - 1;
        }
        return this.startNumber - 1;
    }

    @Override
    public String getMediaPath(int number) {
        if (this.media == null) {
            return "";
        }
        int i = number - this.startNumber;
        long time = this.timeline.isEmpty() ? i * Math.max(this.duration, 0L) : this.timeline.get(i)[0];
        return MediaTemplate.create(this.media).buildUri(this.representationId, number, this.bandwidth, time);
    }

    /**
     * Built from the initialization template when there is one, resolved against the base URL.
     */
    @Override
    public String getInitializationUrl() {
        if (!TextUtils.isEmpty(this.initializationTemplate)) {
            String path = MediaTemplate.create(this.initializationTemplate).buildUri(this.representationId, this.startNumber, this.bandwidth, 0L);
            return UrlResolver.resolve(this.baseUrl, path);
        }
        return super.getInitializationUrl();
    }

    @Override
    protected String serializeUnrecorded(int indent) {
        return this.ownTimeline != null ? this.ownTimeline.serialize(indent) : "";
    }

    @Override
    protected String serializeChildren(int indent) {
        StringBuilder sb = new StringBuilder(super.serializeChildren(indent));
        if (this.ownTimeline != null) {
            sb.append(this.ownTimeline.serialize(indent));
        }
        return sb.toString();
    }
}
