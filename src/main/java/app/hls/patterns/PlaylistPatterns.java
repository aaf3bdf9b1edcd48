package app.hls.patterns;

import g.f0.j_2;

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
    public j_2 getStreamInfInstance() {
        return streamInfInstance;
    }
    /**
     * One required NAME=value pair is followed by a fixed run of optional pairs. The pattern has
     * no end anchor, so pairs past the last repeat are left unmatched. Pair n has its name in
     * group 5n-4 and its value in group 5n-3; the third pair, for instance, is in groups 11 and
     * 12. A quoted value keeps its quotes and may contain commas. A bare value runs to the next
     * comma.
     */
    private static final j_2 streamInfInstance = new j_2("^#EXT-X-STREAM-INF\\s*:\\s*([^=]*)[=](([\"][^\"]*[\"])|([^,]+))([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?");

    /**
     * Master playlist media regex.
     */
    public j_2 getMediaInstance() {
        return mediaInstance;
    }
    /**
     * Uses the same pair layout and group numbering as the stream-info pattern, with fewer
     * optional repeats.
     */
    private static final j_2 mediaInstance = new j_2("^#EXT-X-MEDIA\\s*:\\s*([^=]*)[=](([\"][^\"]*[\"])|([^,]+))([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?");

    /**
     * Bitrate (non-master) playlist extinf tag regex.
     */
    public j_2 getExtInfPattern() {
        return extInfPattern;
    }
    /**
     * The duration may be empty. For "#EXTINF:9.009,Intro", group 1 is "9.009" and groups 2 and 3
     * are both "Intro".
     */
    private static final j_2 extInfPattern = new j_2("^#EXTINF\\s*:\\s*(-1|[0-9\\.]*)\\s*(?:,((.*)))?");

    /**
     * Bitrate (non-master) byte-range regex
     */
    public j_2 getByteRangePattern() {
        return byteRangePattern;
    }
    /**
     * Captures "length@offset" or a bare length. BYTERANGE="1024@2048" yields "1024@2048".
     */
    private static final j_2 byteRangePattern = new j_2("BYTERANGE=\"(\\d+(?:@\\d+)?)\\b\"");

    /**
     * Bitrate (non-master) number pattern regex
     */
    public j_2 getNumberPattern() {
        return numberPattern;
    }
    /**
     * Not anchored, so it reads the digits after a colon. "#EXT-X-BYTERANGE:1024@0" yields
     * "1024@0".
     */
    private static final j_2 numberPattern = new j_2(":(\\d+(?:@\\d+)?)\\b");

    // Target duration, media sequence, media time and program date time regexes are compiled but not kept
    static {
        new j_2(INSTANCE.tagPrefix("#EXT-X-TARGETDURATION") + "([0-9]*)");
        new j_2(INSTANCE.tagPrefix("#EXT-X-MEDIA-SEQUENCE") + "([0-9]*)");
        new j_2(INSTANCE.tagPrefix("#EXT-X-MEDIA-TIME") + "([0-9]*\\.[0-9]*)");
        String programDateTime =
            INSTANCE.tagPrefix("#EXT-X-PROGRAM-DATE-TIME") +
            new j_2("(.*)");
    }

    /**
     * Bitrate (non-master) method regex with a single string value match group
     */
    public j_2 getMethodPattern() {
        return methodPattern;
    }
    /**
     * The value must be followed by a comma or the end of the line. For "SAMPLE-AES-CENC", the
     * shorter SAMPLE-AES alternative fails there and the match backtracks to the longer name.
     */
    private static final j_2 methodPattern = new j_2("METHOD=(NONE|AES-128|SAMPLE-AES|SAMPLE-AES-CENC|SAMPLE-AES-CTR)\\s*(?:,|$)");

    /**
     * Bitrate (non-master) uri regex with a single string value match group
     */
    public j_2 getUriPattern() {
        return uriPattern;
    }
    /**
     * The lazy match stops at the first closing quote, so later quoted attributes are not
     * swallowed.
     */
    private static final j_2 uriPattern = new j_2("URI=\"(.+?)\"");

    /**
     * Bitrate (non-master) iv regex with a single string value match group
     */
    public j_2 getIvPattern() {
        return ivPattern;
    }
    /**
     * The value ends at a comma, period or asterisk. "IV=abc,KEYFORMAT" yields "abc".
     */
    private static final j_2 ivPattern = new j_2("IV=([^,.*]+)");

    /**
     * Bitrate (non-master) key-id regex with a single string value match group
     */
    public j_2 getKeyIdPattern() {
        return keyIdPattern;
    }
    private static final j_2 keyIdPattern = new j_2("KEYID=([^,.*]+)");

    /**
     * Bitrate (non-master) key-format regex with a single string value match group
     */
    public j_2 getKeyFormatPattern() {
        return keyFormatPattern;
    }
    private static final j_2 keyFormatPattern = new j_2("KEYFORMAT=\"(.+?)\"");

    /**
     * Bitrate (non-master) key-format-versions regex with a single string value match group
     */
    public j_2 getKeyFormatVersionsPattern() {
        return keyFormatVersionsPattern;
    }
    private static final j_2 keyFormatVersionsPattern = new j_2("KEYFORMATVERSIONS=\"(.+?)\"");

    // The iframe-stream info regex is compiled but not kept
    static {
        new j_2("^#EXT-X-I-FRAME-STREAM-INF\\s*:\\s*([^=]*)[=](([\"][^\"]*[\"])|([^,]+))([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?");
    }

}
