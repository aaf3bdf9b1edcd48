package dash.manifest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * One element of a DASH manifest, kept so that it can be written back as XML: its name, its
 * attribute text (as read by {@link AttributeReader}), its text and the child elements that have
 * no class of their own. Subclasses add their typed children through {@link #serializeChildren}.
 */
public class ManifestElement extends AttributeReader {
    private static final String WIDEVINE_SCHEME = "urn:uuid:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed";
    private static final String MP4_PROTECTION_SCHEME = "urn:mpeg:dash:mp4protection:2011";

    public final String name;
    public final String attributes;
    public final String id;
    public String text;
    public List<ManifestElement> children;

    public ManifestElement(String name, String attributes, String id, String text, List<ManifestElement> children) {
        super(name, serializeNamed(children, true));
        this.name = name;
        this.attributes = attributes;
        this.id = id;
        this.text = text;
        this.children = children != null ? children : Collections.<ManifestElement>emptyList();
    }

    /**
     * Reads the element at the current start tag, with everything inside it, up to its end tag.
     */
    public static ManifestElement parseElement(XmlPullParser xpp) throws XmlPullParserException, IOException {
        String name = xpp.getPrefix() != null ? xpp.getPrefix() + ":" + xpp.getName() : xpp.getName();
        String id = xpp.getAttributeValue(null, "id");
        String attributes = AttributeReader.read(xpp);
        int depth = xpp.getDepth();
        String text = null;
        List<ManifestElement> children = new ArrayList<>();
        while (true) {
            int type = xpp.next();
            if (type == XmlPullParser.END_TAG && xpp.getDepth() == depth) {
                break;
            }
            if (type == XmlPullParser.END_DOCUMENT) {
                break;
            }
            if (ParserHelper.isText(xpp)) {
                text = xpp.getText();
            } else if (ParserHelper.isAnyStartTag(xpp)) {
                children.add(parseElement(xpp));
            }
        }
        return new ManifestElement(name, attributes, id, text, children);
    }

    /**
     * Reads a BaseURL element into children and returns its URL resolved against parentBaseUrl.
     */
    public static String parseBaseUrl(XmlPullParser xpp, String parentBaseUrl, List<ManifestElement> children) throws XmlPullParserException, IOException {
        ManifestElement baseUrl = parseElement(xpp);
        children.add(baseUrl);
        String url = baseUrl.text != null ? baseUrl.text.trim() : "";
        return joinUrl(url, parentBaseUrl);
    }

    /**
     * A URL that starts with "http" is kept; any other is appended to base, with a '/' between
     * them when neither has one.
     */
    protected static String joinUrl(String url, String base) {
        if (url == null || base == null || url.startsWith("http")) {
            return url;
        }
        if (url.startsWith("/") || base.endsWith("/")) {
            return base + url;
        }
        return base + "/" + url;
    }

    /**
     * Resolves the URLs of this element's BaseURL children against baseUrl.
     */
    public void resolveUrl(String baseUrl) {
        for (ManifestElement child : this.children) {
            if ("BaseURL".equals(child.name) && child.text != null) {
                child.text = joinUrl(child.text.trim(), baseUrl);
            }
        }
    }

    public String toXmlString() {
        return serialize(0);
    }

    /**
     * The element's own content as its segment record stores it, without the children held in
     * subclass fields; see {@link #render(boolean)}.
     */
    public String toXml() {
        return render(false);
    }

    /**
     * The element's own content as its segment record stores it: its text and the XML of its child
     * elements, less the BaseURL ones (the local manifest writes its own) and the ContentProtection
     * ones (kept in encData). Children with records of their own (periods, adaptation sets,
     * representations, segment info, initialization, segment URLs) are not part of it. With
     * unrecorded, the children held in subclass fields that have no record (a segment timeline) are
     * added.
     */
    public String render(boolean unrecorded) {
        StringBuilder sb = new StringBuilder(this.text != null ? escape(this.text) : "");
        sb.append(serializeNamed(this.children, false));
        if (unrecorded) {
            sb.append(serializeUnrecorded(0));
        }
        return sb.toString();
    }

    /**
     * The XML of the ContentProtection children (protection true), or of the children other than
     * ContentProtection and BaseURL (protection false).
     */
    private static String serializeNamed(List<ManifestElement> children, boolean protection) {
        StringBuilder sb = new StringBuilder();
        if (children != null) {
            for (ManifestElement child : children) {
                if ("ContentProtection".equals(child.name) == protection && !"BaseURL".equals(child.name)) {
                    sb.append(child.serialize(0));
                }
            }
        }
        return sb.toString();
    }

    /**
     * The element as XML, each line indented by indent tabs.
     */
    public String serialize(int indent) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < indent; i++) {
            sb.append('\t');
        }
        String pad = sb.toString();
        StringBuilder inner = new StringBuilder();
        for (ManifestElement child : this.children) {
            inner.append(child.serialize(indent + 1));
        }
        inner.append(serializeChildren(indent + 1));
        StringBuilder xml = new StringBuilder(pad).append('<').append(this.name);
        if (this.attributes != null) {
            xml.append(this.attributes);
        }
        xml.append(renderAttributes());
        if (this.text == null && inner.length() == 0) {
            return xml.append("/>\n").toString();
        }
        xml.append('>');
        if (this.text != null) {
            xml.append(escape(this.text));
        }
        if (inner.length() > 0) {
            xml.append('\n').append(inner).append(pad);
        }
        return xml.append("</").append(this.name).append(">\n").toString();
    }

    /**
     * The XML of the children that subclasses hold in their own fields.
     */
    protected String serializeChildren(int indent) {
        return "";
    }

    /**
     * The XML of the children that subclasses hold in their own fields and that get no segment
     * record of their own.
     */
    protected String serializeUnrecorded(int indent) {
        return "";
    }

    /**
     * Attribute text that subclasses hold in their own fields.
     */
    protected String renderAttributes() {
        return "";
    }

    /**
     * True when the element has a ContentProtection child, whatever its scheme.
     */
    public boolean isEncrypted() {
        return this.encData.length() > 0;
    }

    /**
     * True when a ContentProtection child names the Widevine scheme.
     */
    public boolean isWidevineProtected() {
        return findProtection(WIDEVINE_SCHEME) != null;
    }

    /**
     * True when a ContentProtection child names a scheme other than Widevine and the common
     * mp4protection marker.
     */
    public boolean hasUnsupportedProtection() {
        for (ManifestElement child : this.children) {
            if ("ContentProtection".equals(child.name)) {
                String scheme = schemeOf(child);
                if (!WIDEVINE_SCHEME.equals(scheme) && !MP4_PROTECTION_SCHEME.equals(scheme)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The text of the cenc:pssh element of the Widevine ContentProtection child, or null.
     */
    public String getPssh() {
        ManifestElement protection = findProtection(WIDEVINE_SCHEME);
        if (protection != null) {
            for (ManifestElement child : protection.children) {
                if (child.name.endsWith("pssh") && child.text != null) {
                    return child.text.trim();
                }
            }
        }
        return null;
    }

    private ManifestElement findProtection(String scheme) {
        for (ManifestElement child : this.children) {
            if ("ContentProtection".equals(child.name) && scheme.equals(schemeOf(child))) {
                return child;
            }
        }
        return null;
    }

    private static String schemeOf(ManifestElement element) {
        String attrs = element.attributes;
        int at = attrs != null ? attrs.indexOf(" schemeIdUri=\"") : -1;
        if (at < 0) {
            return null;
        }
        int start = at + " schemeIdUri=\"".length();
        int end = attrs.indexOf('"', start);
        return end < 0 ? null : attrs.substring(start, end).toLowerCase(Locale.US);
    }

    static String escape(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
