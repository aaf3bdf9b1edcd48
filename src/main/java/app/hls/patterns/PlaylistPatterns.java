package app.hls.patterns;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kotlin.text.Regex;

/**
 * Precompiled regexes for the tags of HLS playlists.
 */
public final class PlaylistPatterns {

    /**
     * INSTANCE must stay above the static blocks below, because static initializers run in textual
     * order and those blocks call INSTANCE.tagPrefix. Moving it lower would leave it null there.
     */
    public static final PlaylistPatterns INSTANCE = new PlaylistPatterns();
    private PlaylistPatterns() {}

    /**
     * Allows whitespace around the tag and the colon. For example, tagPrefix("#X") gives
     * "\\s*#X\\s*:\\s*".
     */
    private String tagPrefix(String tag) {
        return "\\s*"+ tag +"\\s*:\\s*";
    }

    /**
     * Master playlist stream-info regex.
     */
    public Regex getStreamInfInstance() {
        return streamInfInstance;
    }
    /**
     * One required NAME=value pair is followed by a fixed run of optional pairs. The pattern has
     * no end anchor, so pairs past the last repeat are left unmatched. Pair n has its name in
     * group 5n-4 and its value in group 5n-3; the third pair, for instance, is in groups 11 and
     * 12. A quoted value keeps its quotes and may contain commas. A bare value runs to the next
     * comma.
     */
    private static final Regex streamInfInstance = new Regex("^#EXT-X-STREAM-INF\\s*:\\s*([^=]*)[=](([\"][^\"]*[\"])|([^,]+))([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?");

    /**
     * Master playlist media regex.
     */
    public Regex getMediaInstance() {
        return mediaInstance;
    }
    /**
     * Uses the same pair layout and group numbering as the stream-info pattern, with fewer
     * optional repeats.
     */
    private static final Regex mediaInstance = new Regex("^#EXT-X-MEDIA\\s*:\\s*([^=]*)[=](([\"][^\"]*[\"])|([^,]+))([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?");

    /**
     * Bitrate (non-master) playlist extinf tag regex.
     */
    public Regex getExtInfPattern() {
        return extInfPattern;
    }
    /**
     * The duration may be empty. For "#EXTINF:9.009,Intro", group 1 is "9.009" and groups 2 and 3
     * are both "Intro".
     */
    private static final Regex extInfPattern = new Regex("^#EXTINF\\s*:\\s*(-1|[0-9\\.]*)\\s*(?:,((.*)))?");

    /**
     * Bitrate (non-master) byte-range regex
     */
    public Regex getByteRangePattern() {
        return byteRangePattern;
    }
    /**
     * Captures "length@offset" or a bare length. BYTERANGE="1024@2048" yields "1024@2048".
     */
    private static final Regex byteRangePattern = new Regex("BYTERANGE=\"(\\d+(?:@\\d+)?)\\b\"");

    /**
     * Bitrate (non-master) number pattern regex
     */
    public Regex getNumberPattern() {
        return numberPattern;
    }
    /**
     * Not anchored, so it reads the digits after a colon. "#EXT-X-BYTERANGE:1024@0" yields
     * "1024@0".
     */
    private static final Regex numberPattern = new Regex(":(\\d+(?:@\\d+)?)\\b");

    // Target duration, media sequence, media time and program date time regexes are compiled but not kept
    static {
        new Regex(INSTANCE.tagPrefix("#EXT-X-TARGETDURATION") + "([0-9]*)");
        new Regex(INSTANCE.tagPrefix("#EXT-X-MEDIA-SEQUENCE") + "([0-9]*)");
        new Regex(INSTANCE.tagPrefix("#EXT-X-MEDIA-TIME") + "([0-9]*\\.[0-9]*)");
        String programDateTime =
            INSTANCE.tagPrefix("#EXT-X-PROGRAM-DATE-TIME") +
            new Regex("(.*)");
    }

    /**
     * Bitrate (non-master) method regex with a single string value match group
     */
    public Regex getMethodPattern() {
        return methodPattern;
    }
    /**
     * The value must be followed by a comma or the end of the line. For "SAMPLE-AES-CENC", the
     * shorter SAMPLE-AES alternative fails there and the match backtracks to the longer name.
     */
    private static final Regex methodPattern = new Regex("METHOD=(NONE|AES-128|SAMPLE-AES|SAMPLE-AES-CENC|SAMPLE-AES-CTR)\\s*(?:,|$)");

    /**
     * Bitrate (non-master) uri regex with a single string value match group
     */
    public Regex getUriPattern() {
        return uriPattern;
    }
    /**
     * The lazy match stops at the first closing quote, so later quoted attributes are not
     * swallowed.
     */
    private static final Regex uriPattern = new Regex("URI=\"(.+?)\"");

    /**
     * Bitrate (non-master) iv regex with a single string value match group
     */
    public Regex getIvPattern() {
        return ivPattern;
    }
    /**
     * The value ends at a comma, period or asterisk. "IV=abc,KEYFORMAT" yields "abc".
     */
    private static final Regex ivPattern = new Regex("IV=([^,.*]+)");

    /**
     * Bitrate (non-master) key-id regex with a single string value match group
     */
    public Regex getKeyIdPattern() {
        return keyIdPattern;
    }
    private static final Regex keyIdPattern = new Regex("KEYID=([^,.*]+)");

    /**
     * Bitrate (non-master) key-format regex with a single string value match group
     */
    public Regex getKeyFormatPattern() {
        return keyFormatPattern;
    }
    private static final Regex keyFormatPattern = new Regex("KEYFORMAT=\"(.+?)\"");

    /**
     * Bitrate (non-master) key-format-versions regex with a single string value match group
     */
    public Regex getKeyFormatVersionsPattern() {
        return keyFormatVersionsPattern;
    }
    private static final Regex keyFormatVersionsPattern = new Regex("KEYFORMATVERSIONS=\"(.+?)\"");

    // The iframe-stream info regex is compiled but not kept
    static {
        new Regex("^#EXT-X-I-FRAME-STREAM-INF\\s*:\\s*([^=]*)[=](([\"][^\"]*[\"])|([^,]+))([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?");
    }

    /**
     * Attributes whose values are written as quoted strings (RFC 8216, 4.3.4); all others are written bare.
     */
    private static final Set<String> quotedAttributes = new HashSet<>(Arrays.asList("URI", "GROUP-ID", "LANGUAGE",
            "ASSOC-LANGUAGE", "NAME", "INSTREAM-ID", "CHARACTERISTICS", "CHANNELS", "CODECS", "AUDIO", "VIDEO",
            "SUBTITLES", "CLOSED-CAPTIONS", "ALLOWED-CPC", "SUPPLEMENTAL-CODECS", "PATHWAY-ID", "STABLE-VARIANT-ID"));

    /**
     * The #EXT-X-MEDIA line of a rendition from its attributes, keyed by lower-case names as the master
     * playlist parser reads them. Names are written in upper case and in the order of the map.
     */
    public static String forAttributes(Map<String, String> attributes) {
        return attributeLine("#EXT-X-MEDIA:", attributes);
    }

    /**
     * The #EXT-X-STREAM-INF line of a variant stream from its attributes; the stream's URI goes on the line
     * after it.
     */
    public static String forAttributesBase(Map<String, String> attributes) {
        return attributeLine("#EXT-X-STREAM-INF:", attributes);
    }

    /**
     * CLOSED-CAPTIONS=NONE is the one value of a quoted attribute that stays bare.
     */
    private static String attributeLine(String tag, Map<String, String> attributes) {
        StringBuilder line = new StringBuilder(tag);
        String separator = "";
        for (Map.Entry<String, String> attribute : attributes.entrySet()) {
            String name = attribute.getKey().toUpperCase(Locale.US);
            String value = attribute.getValue();
            line.append(separator).append(name).append('=');
            if (quotedAttributes.contains(name) && !("CLOSED-CAPTIONS".equals(name) && "NONE".equals(value))) {
                line.append('"').append(value).append('"');
            } else {
                line.append(value);
            }
            separator = ",";
        }
        return line.toString();
    }

}
