/*
 * A segment template variant that stores each segment passed to addSegment in a list supplied by
 * the caller, so the caller sees segments as they are added.
 */
package app.dash

import app.manifest.types.ManifestType2
import app.manifest.types.Segment

class DashSegmentList(
    val segments : MutableList<Segment>,
    manifestType: ManifestType2,
    basePathUrl: String,
    mediaTemplate: MediaTemplate,
    initTemplate: MediaTemplate?,
    indexes:List<SegmentIndex>?,
    duration:Long,
    timeOffset:Long,
    timeShift:Long
): DashSegmentTemplateBase(manifestType, basePathUrl, mediaTemplate, initTemplate, indexes, duration, timeOffset, timeShift) {

    override fun addSegment(index:Int, segmentUrl:String, isInit:Boolean, isLast:Boolean) {
        // Only the index and URL are kept, with a zero duration; the init and last flags are not
        // recorded.
        segments.add(Segment(index,segmentUrl, 0f))
    }

    override fun addSegmentTimeline(
        timeInMillis: Int,
        segmentUrl: String,
        isInit: Boolean,
        isLast: Boolean,
        isFirst: Boolean
    ) {

    }
}
