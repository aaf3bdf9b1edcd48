package dash.manifest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A SegmentBase element: the representation is one media file at the base URL, with its initialization
 * data and index given as byte ranges of it (or an Initialization with a source URL of its own).
 */
public class SegmentBase extends SegmentInfo {

    SegmentBase(String attributes, String text, List<ManifestElement> children, String baseUrl, long timescale, Initialization initialization, SegmentBase inherited) {
        super("SegmentBase", attributes, text, children, baseUrl, timescale, initialization, inherited);
    }

    /**
     * Reads the element at the current start tag up to its end tag. Values it does not give come from
     * inherited, which may be null.
     */
    public static SegmentBase parse(XmlPullParser xpp, String baseUrl, SegmentBase inherited) throws XmlPullParserException, IOException {
        String attributes = AttributeReader.read(xpp);
        long timescale = longAttribute(xpp, "timescale", inherited != null ? inherited.timescale : 1L);
        Initialization initialization = null;
        String text = null;
        List<ManifestElement> children = new ArrayList<>();
        do {
            xpp.next();
            if (ParserHelper.isStartTag(xpp, "Initialization")) {
                initialization = Initialization.parse(xpp, baseUrl);
            } else if (ParserHelper.isText(xpp)) {
                text = xpp.getText();
            } else if (ParserHelper.isAnyStartTag(xpp)) {
                children.add(ManifestElement.parseElement(xpp));
            }
        } while (!ParserHelper.isEndTag(xpp, "SegmentBase"));
        return new SegmentBase(attributes, text, children, baseUrl, timescale, initialization, inherited);
    }
}
