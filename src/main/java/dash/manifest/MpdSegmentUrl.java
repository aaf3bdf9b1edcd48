package dash.manifest;

import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.info.url.UrlResolver;

/**
 * A SegmentURL entry of a SegmentList: a media URL, a byte range of it, or both. Without a media attribute
 * the range is one of the file at the base URL.
 */
public class MpdSegmentUrl extends ManifestElement {
    public String baseUrl;
    public String media;
    /** First byte of the mediaRange, -1 without one. */
    public final long rangeStart;
    /** Last byte of the mediaRange (inclusive), -1 when it gives none. */
    public final long rangeEnd;

    MpdSegmentUrl(String attributes, String text, List<ManifestElement> children, String baseUrl, String media, long rangeStart, long rangeEnd) {
        super("SegmentURL", attributes, attributes, text, children);
        this.baseUrl = baseUrl;
        this.media = media;
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
    }

    static MpdSegmentUrl parse(XmlPullParser xpp, String baseUrl) throws XmlPullParserException, IOException {
        // The media attribute is kept in its own field, which renderAttributes writes.
        String attributes = AttributeReader.readExcept(xpp, "media");
        String media = xpp.getAttributeValue(null, "media");
        long rangeStart = -1L;
        long rangeEnd = -1L;
        String range = xpp.getAttributeValue(null, "mediaRange");
        if (range != null) {
            String[] parts = range.split("-");
            rangeStart = Long.parseLong(parts[0].trim());
            if (parts.length == 2) {
                rangeEnd = Long.parseLong(parts[1].trim());
            }
        }
        String text = null;
        List<ManifestElement> children = new ArrayList<>();
        do {
            xpp.next();
            if (ParserHelper.isText(xpp)) {
                text = xpp.getText();
            } else if (ParserHelper.isAnyStartTag(xpp)) {
                children.add(ManifestElement.parseElement(xpp));
            }
        } while (!ParserHelper.isEndTag(xpp, "SegmentURL"));
        return new MpdSegmentUrl(attributes, text, children, baseUrl, media, rangeStart, rangeEnd);
    }

    /**
     * The media URL resolved against the base URL, or the base URL itself when the entry has no media.
     */
    public String getMediaUrl() {
        return TextUtils.isEmpty(this.media) ? this.baseUrl : UrlResolver.resolve(this.baseUrl, this.media);
    }

    /**
     * Replaces the media with a URL that is already resolved, so the entry is written with it.
     */
    public void setResolvedUrl(String url) {
        this.baseUrl = null;
        this.media = url;
    }

    @Override
    protected String renderAttributes() {
        return TextUtils.isEmpty(this.media) ? "" : " media=\"" + escape(this.media) + "\"";
    }
}
