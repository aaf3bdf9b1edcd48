package dash.manifest;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads the attributes of the current start tag as the text they are written back with: each as
 * {@code  name="value"}, in document order, with the value escaped for XML. An element read this
 * way keeps its tag name and the XML of its ContentProtection children, which its segment record
 * stores apart from its other content.
 */
public abstract class AttributeReader {
    /** The element's name, written back as its record's tag. */
    public final String tag;
    /** The XML of the element's ContentProtection children, empty when it has none. */
    public final String encData;

    AttributeReader(String tag, String encData) {
        this.tag = tag;
        this.encData = encData;
    }

    static String read(XmlPullParser xpp) {
        return readExcept(xpp, null);
    }

    /**
     * As {@link #read}, leaving out the attribute named except.
     */
    static String readExcept(XmlPullParser xpp, String except) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < xpp.getAttributeCount(); i++) {
            String name = xpp.getAttributeName(i);
            String prefix = xpp.getAttributePrefix(i);
            if (prefix != null) {
                name = prefix + ":" + name;
            }
            if (name.equals(except)) {
                continue;
            }
            sb.append(' ').append(name).append("=\"").append(ManifestElement.escape(xpp.getAttributeValue(i))).append('"');
        }
        return sb.toString();
    }
}
