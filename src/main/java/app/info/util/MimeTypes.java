package app.info.util;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Which MIME types of manifest tracks carry text: subtitles and captions.
 */
public final class MimeTypes {

    /**
     * The text formats that come under the "application" type, in lower case.
     */
    public static final List<String> APPLICATION_TEXT_TYPES = Collections.unmodifiableList(Arrays.asList(
            "application/ttml+xml", "application/x-subrip", "application/x-quicktime-tx3g", "application/cea-608",
            "application/cea-708", "application/x-mp4-cea-608", "application/x-mp4-vtt", "application/x-rawcc",
            "application/vobsub", "application/pgs", "application/dvbsubs", "application/x-ssa"));

    private MimeTypes() {}

    /**
     * True for the "text" type (text/vtt, ...), for the listed application text formats and for
     * "application/mp4" whose codecs are timed text (stpp or wvtt). Parameters after ';' are ignored, and so is
     * case. A null or empty MIME type is not text.
     *
     * @param codecs the codecs attribute of the track, or null
     */
    public static boolean isText(String mimeType, String codecs) {
        if (TextUtils.isEmpty(mimeType)) {
            return false;
        }
        String type = mimeType.split(";")[0].trim().toLowerCase(Locale.US);
        if (type.startsWith("text/") || APPLICATION_TEXT_TYPES.contains(type)) {
            return true;
        }
        if ("application/mp4".equals(type) && !TextUtils.isEmpty(codecs)) {
            String codec = codecs.trim().toLowerCase(Locale.US);
            return codec.startsWith("stpp") || codec.startsWith("wvtt");
        }
        return false;
    }
}
