package dash.manifest;

import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.info.url.UrlResolver;

/**
 * The segment information of a Period, AdaptationSet or Representation: a SegmentBase, SegmentList or
 * SegmentTemplate element. An element on a lower level takes the values it does not give from the one above
 * it, which the parse methods receive as inherited. The base URL is the one in force where the element stands;
 * media URLs resolve against it.
 *
 * Segment numbers run from {@link #getStartNumber()} to {@link #getLastSegmentNumber(long)}, and
 * {@link #getMediaPath(int)} gives the media path of each. A segment list is read through
 * {@link #getSegmentCount(long)} and {@link #getSegmentUrl(int)} instead.
 */
public abstract class SegmentInfo extends ManifestElement {
    public String baseUrl;
    /** Units per second of the element's time values; 1 when no element of the chain gives one. */
    public final long timescale;
    protected final Initialization initialization;
    /** The Initialization child of this element itself, written back with it; null when inherited or absent. */
    private final Initialization ownInitialization;
    protected String representationId = "";
    protected int bandwidth;

    protected SegmentInfo(String name, String attributes, String text, List<ManifestElement> children, String baseUrl, long timescale, Initialization ownInitialization, SegmentInfo inherited) {
        super(name, attributes, attributes, text, children);
        this.baseUrl = baseUrl;
        this.timescale = timescale > 0 ? timescale : 1L;
        this.ownInitialization = ownInitialization;
        this.initialization = ownInitialization != null ? ownInitialization : (inherited != null ? inherited.initialization : null);
    }

    /**
     * The id of the representation whose URLs are being built, for $RepresentationID$ in a template.
     */
    public void setRepresentationId(String representationId) {
        this.representationId = representationId != null ? representationId : "";
    }

    /**
     * The bandwidth of the representation whose URLs are being built, for $Bandwidth$ in a template.
     */
    public void setBandwidth(int bandwidth) {
        this.bandwidth = bandwidth;
    }

    public Initialization getInitialization() {
        return this.initialization;
    }

    /**
     * The URL of the initialization segment, or null when there is none to fetch on its own: without an
     * Initialization element, or with one that only gives a byte range of the media file.
     */
    public String getInitializationUrl() {
        if (this.initialization != null && !TextUtils.isEmpty(this.initialization.sourceUrl)) {
            return this.initialization.getUrl();
        }
        return null;
    }

    public String getBaseUrl() {
        return this.baseUrl;
    }

    /** True for a SegmentTemplate, whose URLs are built from templates. */
    public boolean isTemplated() {
        return false;
    }

    /** True for a SegmentList, whose segments are read with getSegmentUrl. */
    public boolean hasSegmentList() {
        return false;
    }

    /**
     * The number of the first segment. A SegmentBase has one segment, the media file at the base URL.
     */
    public int getStartNumber() {
        return 1;
    }

    /**
     * The number of the last segment of a period of periodDurationMillis; below the start number when there is
     * no segment.
     */
    public int getLastSegmentNumber(long periodDurationMillis) {
        return getStartNumber();
    }

    /**
     * The media path of segment number, relative to the base URL; empty for the base URL itself.
     */
    public String getMediaPath(int number) {
        return "";
    }

    /**
     * How many segments a period of periodDurationMillis has.
     */
    public int getSegmentCount(long periodDurationMillis) {
        return Math.max(0, getLastSegmentNumber(periodDurationMillis) - getStartNumber() + 1);
    }

    /**
     * Entry index (from 0) of a segment list.
     *
     * @throws IndexOutOfBoundsException for an element that is not a segment list
     */
    public MpdSegmentUrl getSegmentUrl(int index) {
        throw new IndexOutOfBoundsException("Not a segment list: " + this.name);
    }

    /**
     * The URLs of the segments of a period of periodDurationMillis: a segment list's media URLs, or
     * the media path of each number from the start number to the last, resolved against the base URL.
     */
    public List<String> getSegmentUrls(long periodDurationMillis) {
        List<String> urls = new ArrayList<>();
        if (hasSegmentList()) {
            for (int i = 0; i < getSegmentCount(periodDurationMillis); i++) {
                urls.add(getSegmentUrl(i).getMediaUrl());
            }
        } else {
            for (int number = getStartNumber(); number <= getLastSegmentNumber(periodDurationMillis); number++) {
                urls.add(UrlResolver.resolve(this.baseUrl, getMediaPath(number)));
            }
        }
        return urls;
    }

    @Override
    protected String serializeChildren(int indent) {
        return this.ownInitialization != null ? this.ownInitialization.serialize(indent) : "";
    }

    /**
     * A long attribute, or defaultValue when it is absent or not a number.
     */
    static long longAttribute(XmlPullParser xpp, String name, long defaultValue) {
        String value = xpp.getAttributeValue(null, name);
        if (value != null) {
            try {
                return Long.parseLong(value.trim());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * Reads a SegmentTimeline element into starts and durations, one pair per segment, with the repeat counts
     * ("r") expanded; a negative repeat runs up to the next entry's start. The element itself is returned so
     * that it is written back unchanged.
     */
    static ManifestElement parseTimeline(XmlPullParser xpp, List<long[]> segments) throws XmlPullParserException, IOException {
        String attributes = AttributeReader.read(xpp);
        List<ManifestElement> entries = new ArrayList<>();
        List<long[]> raw = new ArrayList<>();
        do {
            xpp.next();
            if (ParserHelper.isStartTag(xpp, "S")) {
                raw.add(new long[] {longAttribute(xpp, "t", -1L), longAttribute(xpp, "d", 0L), longAttribute(xpp, "r", 0L)});
                entries.add(ManifestElement.parseElement(xpp));
            } else if (ParserHelper.isAnyStartTag(xpp)) {
                entries.add(ManifestElement.parseElement(xpp));
            }
        } while (!ParserHelper.isEndTag(xpp, "SegmentTimeline"));
        long time = 0;
        for (int i = 0; i < raw.size(); i++) {
            long[] entry = raw.get(i);
            if (entry[0] >= 0) {
                time = entry[0];
            }
            long duration = entry[1];
            long repeat = entry[2];
            if (repeat < 0) {
                long next = i + 1 < raw.size() ? raw.get(i + 1)[0] : -1L;
                repeat = (next > time && duration > 0) ? (next - time + duration - 1) / duration - 1 : 0;
            }
            for (long r = 0; r <= repeat; r++) {
                segments.add(new long[] {time, duration});
                time += duration;
            }
        }
        return new ManifestElement("SegmentTimeline", attributes, attributes, null, entries);
    }
}
