package app.hls.patterns

import java.util.Locale

/**
 * Reads HLS tags with the [PlaylistPatterns] expressions: the attribute lists of the master playlist's stream
 * and rendition tags, as maps keyed by lower-case attribute names with the quotes of quoted values removed, and
 * the duration and byte range of media playlist entries.
 */
object RepresentationState {

    /**
     * The attributes of an #EXT-X-STREAM-INF line ("bandwidth", "average-bandwidth", "codecs", "resolution",
     * "audio", "subtitles", "closed-captions", ...), in the order written.
     */
    @JvmStatic
    fun parseStreamAttributes(line: String): Map<String, String> =
        attributes(PlaylistPatterns.INSTANCE.streamInfInstance, line)

    /**
     * The attributes of an #EXT-X-MEDIA line ("type", "group-id", "name", "language", "uri", ...), in the order
     * written.
     */
    @JvmStatic
    fun parseMediaAttributes(line: String): Map<String, String> =
        attributes(PlaylistPatterns.INSTANCE.mediaInstance, line)

    /**
     * The duration of an #EXTINF line in seconds: "#EXTINF:5.97," gives 5.97. A line without a duration
     * gives 0.
     */
    @JvmStatic
    fun parseDuration(line: String): Float =
        PlaylistPatterns.INSTANCE.extInfPattern.find(line)?.groupValues?.get(1)?.toFloatOrNull() ?: 0f

    /**
     * An "#EXT-X-BYTERANGE:<length>[@<offset>]" line as (offset, length): "#EXT-X-BYTERANGE:1024@2048" gives
     * (2048, 1024). The offset is -1 when the line gives none.
     * @throws IllegalArgumentException when the line has no byte range
     */
    @JvmStatic
    fun parseByteRange(line: String): Pair<Int, Int> {
        val range = PlaylistPatterns.INSTANCE.numberPattern.find(line)?.groupValues?.get(1)
            ?: throw IllegalArgumentException("EXT-X-BYTERANGE missing value: $line")
        val length = range.substringBefore('@').toInt()
        val offset = if (range.contains('@')) range.substringAfter('@').toInt() else -1
        return Pair(offset, length)
    }

    /**
     * Pair n of an attribute pattern has its name in group 5n-4 and its value in group 5n-3. Pairs past the
     * pattern's last repeat are not read.
     */
    private fun attributes(pattern: Regex, line: String): Map<String, String> {
        val map = LinkedHashMap<String, String>()
        val match = pattern.find(line) ?: return map
        var nameGroup = 1
        while (nameGroup + 1 < match.groupValues.size) {
            val name = match.groups[nameGroup]?.value?.trim()
            val value = match.groups[nameGroup + 1]?.value
            if (!name.isNullOrEmpty() && value != null) {
                map[name.lowercase(Locale.US)] = value.trim().removeSurrounding("\"")
            }
            nameGroup += 5
        }
        return map
    }
}
