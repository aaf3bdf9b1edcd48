package app.dash

import app.hls.patterns.UrlUtils
import app.manifest.types.ManifestType2
import app.version.SdkVersion

/**
 * Expands a SegmentTemplate into the URLs of its segments, handing each to [addSegment] or, for the entries of
 * a SegmentTimeline, to [addSegmentTimeline]. The time values mean what they mean in [DashStreamItem]:
 * [duration] is the number of the first segment (startNumber), [timeOffset] the duration of one segment and
 * [timeShift] the timescale both are counted in (units per second).
 */
abstract class DashSegmentTemplateBase(
    val manifestType: ManifestType2,
    val basePathUrl: String,
    val mediaTemplate: MediaTemplate,
    val initTemplate: MediaTemplate?,
    val indexes: List<SegmentIndex>?,
    val duration: Long,
    val timeOffset: Long,
    val timeShift: Long
) {

    /**
     * One numbered segment; the initialization segment, when the template has one, comes first with [isInit]
     * set.
     */
    abstract fun addSegment(index: Int, segmentUrl: String, isInit: Boolean, isLast: Boolean)

    /**
     * One entry of the SegmentTimeline, with its start time in milliseconds.
     */
    abstract fun addSegmentTimeline(timeInMillis: Int, segmentUrl: String, isInit: Boolean, isLast: Boolean, isFirst: Boolean)

    /**
     * Builds the URLs for [representation] (its id and bandwidth fill the template) and resolves them against
     * [basePathUrl]. With a SegmentTimeline each entry is one segment. Otherwise the period of
     * [periodDurationMs] is cut into segments of [timeOffset]; when either is unknown only the initialization
     * segment is built.
     */
    fun build(representation: DashRepresentation, periodDurationMs: Long) {
        val id = representation.attributes["id"] ?: ""
        val bandwidth = representation.getBandwidth()
        // the timescale defaults to 1 when the manifest gives none
        val timescale = if (timeShift > 0) timeShift else 1L
        initTemplate?.let {
            addSegment(duration.toInt(), resolve(it.buildUri(id, duration, bandwidth, 0)), true, false)
        }
        val timeline = indexes
        if (!timeline.isNullOrEmpty()) {
            timeline.forEachIndexed { i, entry ->
                val url = resolve(mediaTemplate.buildUri(id, duration + i, bandwidth, entry.start))
                addSegmentTimeline((entry.start * 1000 / timescale).toInt(), url, false, i == timeline.lastIndex, i == 0)
            }
        } else if (timeOffset > 0 && periodDurationMs > 0) {
            val count = SdkVersion.countSegments(periodDurationMs * timescale, timeOffset * 1000).toInt()
            for (i in 0 until count) {
                val url = resolve(mediaTemplate.buildUri(id, duration + i, bandwidth, i * timeOffset))
                addSegment((duration + i).toInt(), url, false, i == count - 1)
            }
        }
    }

    private fun resolve(url: String): String = if (url.startsWith("http")) url else UrlUtils.resolve(basePathUrl, url)
}
