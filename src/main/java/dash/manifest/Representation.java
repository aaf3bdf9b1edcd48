/*
 * Parses a Representation element, given the base URL, MIME type, language, codecs and segment
 * info already in effect for it, and keeps it for writing back as XML through the ManifestElement
 * serializer. Elements without a class of their own stay as generic children. A segment info taken
 * over unchanged is matched by identity against the one passed to inheritSegmentInfo, so it is
 * written only once. Equality and hashing use the encoding's attributes and ignore children and
 * URLs.
 */
package dash.manifest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A Representation element: one encoding of the content of its adaptation set. The MIME type,
 * codecs, language, base URL and segment info are inherited from the adaptation set where the
 * element does not give its own.
 */
public class Representation extends ManifestElement {
    /**
     * -1 when the attribute is absent or not a number, as for width and height.
     */
    public final int bandwidth;
    public final int width;
    public final int height;
    public final String mimeType;
    public final String codecs;
    /**
     * Always the value passed in, since the element's own language attribute is not read.
     */
    public final String language;
    public String baseUrl;
    public final SegmentInfo segmentInfo;
    /**
     * The segment info of the adaptation set, which is written there and not again here.
     */
    private SegmentInfo inheritedSegmentInfo;

    /**
     * The attribute text is passed on as the ManifestElement attributes, and the element name is
     * fixed.
     */
    Representation(String tag, String text, String id, String baseUrl, int bandwidth, int width, int height, String mimeType, String codecs, String language, List<ManifestElement> children, SegmentInfo segmentInfo) {
        super("Representation", tag, id, text, children);
        this.baseUrl = baseUrl;
        this.bandwidth = bandwidth;
        this.width = width;
        this.height = height;
        this.mimeType = mimeType;
        this.codecs = codecs;
        this.language = language;
        this.segmentInfo = segmentInfo;
    }

    public static Representation parse(XmlPullParser parser, String baseUrl, String mimeType, String language, String codecs, SegmentInfo segmentInfo) throws XmlPullParserException, IOException {
        String tag = AttributeReader.read(parser);
        String id = ParserHelper.getAttribute(parser, "id");
        int bandwidth = ParserHelper.getIntAttribute(parser, "bandwidth");
        int width = ParserHelper.getIntAttribute(parser, "width");
        int height = ParserHelper.getIntAttribute(parser, "height");
        String ownMimeType = ParserHelper.getAttribute(parser, "mimeType");
        String ownCodecs = ParserHelper.getAttribute(parser, "codecs");
        List<ManifestElement> children = new ArrayList<>();
        SegmentInfo currentSegmentInfo = segmentInfo;
        String text = null;
        boolean seenBaseUrl = false;
        // The first next() leaves the start tag. Each branch consumes its whole element, and the
        // loop ends at this element's end tag. If several text events come, only the last one is
        // kept.
        do {
            parser.next();
            if (ParserHelper.isStartTag(parser, "BaseURL")) {
                // only the first BaseURL is taken into account
                if (!seenBaseUrl) {
                    // Resolved against the inherited base URL. A segment element that comes before
                    // the BaseURL was already parsed with the inherited URL.
                    baseUrl = parseBaseUrl(parser, baseUrl, children);
                    seenBaseUrl = true;
                } else {
                    children.add(parseElement(parser));
                }
            } else if (ParserHelper.isStartTag(parser, "SegmentBase")) {
                // The current segment info is passed in and replaced by the result. Without any
                // segment element, the inherited object itself stays, which serializeChildren
                // recognises.
                currentSegmentInfo = SegmentBase.parse(parser, baseUrl, (SegmentBase) currentSegmentInfo);
            } else if (ParserHelper.isStartTag(parser, "SegmentList")) {
                currentSegmentInfo = SegmentList.parse(parser, baseUrl, (SegmentList) currentSegmentInfo);
            } else if (ParserHelper.isStartTag(parser, "SegmentTemplate")) {
                currentSegmentInfo = SegmentTemplate.parse(parser, baseUrl, (SegmentTemplate) currentSegmentInfo);
            } else if (ParserHelper.isText(parser)) {
                text = parser.getText();
            } else if (ParserHelper.isAnyStartTag(parser)) {
                children.add(parseElement(parser));
            }
        } while (!ParserHelper.isEndTag(parser, "Representation"));
        // Own MIME type and codecs win over the inherited ones.
        return new Representation(tag, text, id, baseUrl, bandwidth, width, height,
                ownMimeType != null ? ownMimeType : mimeType,
                ownCodecs != null ? ownCodecs : codecs,
                language, children, currentSegmentInfo);
    }

    /**
     * Called with the adaptation set's segment info before this representation is written, so
     * that a segment info taken over from the set is not written twice.
     */
    public void inheritSegmentInfo(SegmentInfo setSegmentInfo) {
        this.inheritedSegmentInfo = setSegmentInfo;
    }

    @Override
    protected String serializeChildren(int indent) {
        // The comparison is by reference, so an equal but separate segment info is still written.
        if (this.segmentInfo != null && this.segmentInfo != this.inheritedSegmentInfo) {
            return this.segmentInfo.serialize(indent);
        }
        return "";
    }

    @Override
    public void resolveUrl(String manifestUrl) {
        // BaseURL children are resolved first, then the field. For example, a base URL "c" with
        // the argument "a/b" becomes "a/b/c".
        super.resolveUrl(manifestUrl);
        if (this.baseUrl != null) {
            this.baseUrl = joinUrl(this.baseUrl, manifestUrl);
        }
    }

    /**
     * Representations of two parses of one manifest are equal when they describe the same
     * encoding.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Representation)) {
            return false;
        }
        Representation other = (Representation) o;
        // Children, text, base URL and segment info play no part.
        return this.bandwidth == other.bandwidth && this.width == other.width && this.height == other.height
                && equalsNullSafe(this.id, other.id) && equalsNullSafe(this.mimeType, other.mimeType)
                && equalsNullSafe(this.codecs, other.codecs) && equalsNullSafe(this.language, other.language);
    }

    @Override
    public int hashCode() {
        // Uses only fields compared in equals. For example, id null, bandwidth 1000, width 1920
        // and height 1080 give 1000*31 + 1920*17 + 1080 = 64720.
        return ((this.id != null ? this.id.hashCode() : 0) * 31 + this.bandwidth) * 31 + this.width * 17 + this.height;
    }

    private static boolean equalsNullSafe(String first, String second) {
        return first == null ? second == null : first.equals(second);
    }
}
