package virtuoso.media.util;

import java.util.ArrayList;

/**
 * The built-in rule for text segments, which the mime type settings apply after their configured rules.
 */
public final class MimeTypes {

    private MimeTypes() {}

    /**
     * True when mimeType is a text format (see {@link app.info.util.MimeTypes#isText}). Otherwise the text
     * types under "application" are added to expectedMimeTypes, when it is given, next to the rules that
     * failed before.
     */
    public static boolean isTextMimeTypeAllowed(String mimeType, ArrayList<String> expectedMimeTypes) {
        boolean allowed = app.info.util.MimeTypes.isText(mimeType, null);
        if (!allowed && expectedMimeTypes != null) {
            expectedMimeTypes.add("text/*");
            expectedMimeTypes.addAll(app.info.util.MimeTypes.APPLICATION_TEXT_TYPES);
        }
        return allowed;
    }
}
