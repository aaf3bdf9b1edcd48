package dash.manifest;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import com.briridor.virtuososdk.internal.interfaces.EngMimeTypeSettings;

/**
 * Reads an MPD document from a stream into an {@link MpdManifest}. The pull parser is not namespace aware, so
 * prefixed names and the xmlns attributes are kept as written and the manifest can be written back whole.
 */
public class MpdParser {
    private final EngMimeTypeSettings mimeTypeSettings;

    /**
     * @param mimeTypeSettings decides the content type of adaptation sets whose MIME type does not say it
     */
    public MpdParser(EngMimeTypeSettings mimeTypeSettings) {
        this.mimeTypeSettings = mimeTypeSettings;
    }

    /**
     * Parses the document's MPD element; relative URLs in it resolve against manifestUrl. The stream is not
     * closed.
     *
     * @throws ManifestParseException when the document is not an MPD or cannot be read as one
     */
    public MpdManifest parse(String manifestUrl, InputStream input) throws IOException {
        try {
            XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
            xpp.setInput(input, null);
            int type = xpp.next();
            while (type != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT) {
                type = xpp.next();
            }
            if (type != XmlPullParser.START_TAG || !"MPD".equals(xpp.getName())) {
                throw new ManifestParseException("inputStream does not contain a valid media presentation description");
            }
            return MpdManifest.parse(xpp, manifestUrl, this.mimeTypeSettings);
        } catch (XmlPullParserException e) {
            throw new ManifestParseException("Invalid MPD document: " + e.getMessage());
        }
    }
}
