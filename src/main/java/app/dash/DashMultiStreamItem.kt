package app.dash

import app.manifest.types.ManifestType2
import app.manifest.types.Segment

/**
 * A stream item whose segments are built from a SegmentTemplate, one per template number or timeline entry.
 * The copy keeps the templates and, like every stream item copy, starts without segments.
 */
open class DashMultiStreamItem(
    sourceUrl: String,
    manifestType: ManifestType2,
    attributes: Map<String, String>,
    basePathUrl: String,
    val mediaTemplate: MediaTemplate,
    val initializationTemplate: MediaTemplate?
) : DashStreamItem(
    sourceUrl = sourceUrl,
    manifestType = manifestType,
    attributes = attributes,
    basePathUrl = basePathUrl) {

    constructor(copy: DashMultiStreamItem) : this(
        sourceUrl = copy.sourceUrl,
        manifestType = copy.manifestType,
        attributes = copy.attributes.toMutableMap(),
        basePathUrl = copy.basePathUrl,
        mediaTemplate = copy.mediaTemplate,
        initializationTemplate = copy.initializationTemplate
    ) {
        this.copyFrom(copy)
    }

    /**
     * Adds the media segments of [representation]; [offset] is the duration of the period in milliseconds.
     * The initialization segment is not added. As for segment lists, durations are stored as 0.
     */
    override fun addSegment(representation: DashRepresentation, offset: Long) {
        val list = segments
        object : DashSegmentTemplateBase(manifestType, basePathUrl, mediaTemplate, initializationTemplate,
            indexes, duration, timeOffset, timeShift) {
            override fun addSegment(index: Int, segmentUrl: String, isInit: Boolean, isLast: Boolean) {
                if (!isInit) list.add(Segment(index, segmentUrl, 0f))
            }

            override fun addSegmentTimeline(timeInMillis: Int, segmentUrl: String, isInit: Boolean, isLast: Boolean, isFirst: Boolean) {
                list.add(Segment(list.size, segmentUrl, 0f))
            }
        }.build(representation, offset)
    }
}
