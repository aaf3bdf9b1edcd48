package sdk.engine.mime;

import java.util.List;
import java.util.Locale;

/**
 * Matches a response mime type against a list of accepted types or type prefixes (e.g. "video/").
 */
public final class MimeTypes {

    private MimeTypes() {
    }

    /** True when the mime type contains one of the given types, compared without case. */
    public static boolean matches(String mimeType, List<String> types) {
        if (mimeType == null || types == null) {
            return false;
        }
        String lower = mimeType.toLowerCase(Locale.US);
        for (String type : types) {
            if (type != null && lower.contains(type.toLowerCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }
}
