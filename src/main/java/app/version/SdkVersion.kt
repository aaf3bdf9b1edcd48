package app.version

import kotlin.math.roundToLong

/**
 * Time values of DASH manifests: xs:duration attributes (mediaPresentationDuration, Period start and
 * duration) and SegmentTimeline repeat counts.
 */
object SdkVersion {

    private val xsDuration =
        Regex("^(-)?P(?:([0-9.]+)Y)?(?:([0-9.]+)M)?(?:([0-9.]+)D)?(?:T(?:([0-9.]+)H)?(?:([0-9.]+)M)?(?:([0-9.]+)S)?)?$")

    /**
     * An xs:duration in milliseconds: "PT1H2M3.5S" gives 3723500 and "P1DT2H" gives 93600000. A year counts
     * 365 days and a month 30. A plain number is read as seconds.
     * @throws NumberFormatException when the value is neither
     */
    @JvmStatic
    fun parseDuration(value: String): Long {
        val text = value.trim()
        val match = xsDuration.matchEntire(text) ?: return (text.toDouble() * 1000).roundToLong()
        val parts = match.groupValues
        fun part(group: Int) = parts[group].takeIf { it.isNotEmpty() }?.toDouble() ?: 0.0
        val seconds = part(2) * 365 * 86400 + part(3) * 30 * 86400 + part(4) * 86400 +
                part(5) * 3600 + part(6) * 60 + part(7)
        val millis = (seconds * 1000).roundToLong()
        return if (parts[1].isEmpty()) millis else -millis
    }

    /**
     * How many segments of [duration] it takes to cover [range], the last one possibly partial: a range of
     * 10 with duration 4 gives 3. Both are in the same time scale; a duration that is not positive gives 0.
     */
    @JvmStatic
    fun countSegments(range: Long, duration: Long): Long {
        if (duration <= 0 || range <= 0) return 0
        return (range + duration - 1) / duration
    }
}
