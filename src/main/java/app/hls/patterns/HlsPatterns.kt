package app.hls.patterns

/**
 * Parsing and writing of the HLS media playlist tags that the playlist parser rewrites (EXT-X-KEY, EXT-X-MAP,
 * EXT-X-BYTERANGE, EXTINF). Attribute lists follow RFC 8216 4.2: NAME=VALUE pairs separated by commas, where a
 * quoted-string value may itself contain commas.
 */
object HlsPatterns {
    private val attribute = Regex("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)")
    private val byteRangeValue = Regex("(\\d+)(?:@(\\d+))?")
    private val extinfValue = Regex("^#EXTINF\\s*:\\s*(-?[0-9.]+)")

    /** Attributes written as quoted strings; the others (METHOD, IV, ...) are written bare. */
    private val quoted = setOf("URI", "KEYFORMAT", "KEYFORMATVERSIONS", "BYTERANGE")

    private fun attributes(line: String, lowerCaseNames: Boolean): MutableMap<String, String> {
        val map = LinkedHashMap<String, String>()
        val colon = line.indexOf(':')
        if (colon < 0) return map
        for (m in attribute.findAll(line.substring(colon + 1))) {
            val name = m.groupValues[1]
            map[if (lowerCaseNames) name.lowercase() else name] = m.groupValues[2].removeSurrounding("\"")
        }
        return map
    }

    private fun tagLine(tag: String, map: Map<String, String>): String =
        map.entries.joinToString(",", "$tag:") { (name, value) ->
            val upper = name.uppercase()
            if (upper in quoted) "$upper=\"$value\"" else "$upper=$value"
        }

    /**
     * "#EXT-X-BYTERANGE:<length>[@<offset>]" as (length, offset); the offset is -1 when not given.
     * @throws IllegalArgumentException when the line has no byte range
     */
    fun byteRange(line: String): Pair<Int, Int> {
        val m = byteRangeValue.find(line.substringAfter(':'))
            ?: throw IllegalArgumentException("EXT-X-BYTERANGE missing value: $line")
        return Pair(m.groupValues[1].toInt(), m.groupValues[2].takeIf { it.isNotEmpty() }?.toInt() ?: -1)
    }

    /** The attributes of an EXT-X-KEY line by their names as written (URI, IV, KEYFORMAT...); empty when none. */
    fun keyAttributes(line: String): MutableMap<String, String> = attributes(line, false)

    /** An EXT-X-KEY line from its attributes. */
    fun keyLine(map: Map<String, String>): String = tagLine("#EXT-X-KEY", map)

    /** The attributes of an EXT-X-MAP line by their lower-case names (uri, byterange). */
    fun mapAttributes(line: String): MutableMap<String, String> = attributes(line, true)

    /** An EXT-X-MAP line from its attributes. */
    fun mapLine(map: Map<String, String>): String = tagLine("#EXT-X-MAP", map)

    /** The duration of an EXTINF line in seconds; 0 when it has none. */
    fun extinfDuration(line: String): Float =
        extinfValue.find(line)?.groupValues?.get(1)?.toFloatOrNull() ?: 0f
}
