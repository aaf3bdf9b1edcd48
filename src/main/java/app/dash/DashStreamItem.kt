/*
 * Describes one stream's source, manifest type, attributes and timing values, and holds the
 * segments built for it. The segment list starts empty and grows through addSegment or through
 * callers changing the public list.
 */
package app.dash

import app.manifest.types.ManifestType2
import app.manifest.types.Segment

open class DashStreamItem(
    val sourceUrl: String,
    var manifestType: ManifestType2,
    var attributes: Map<String, String>,
    val basePathUrl: String,
    var indexes: List<SegmentIndex>? = null,
    var duration: Long = 1L,
    var timeOffset: Long = -9223372036854775807L,
    var timeShift: Long = 1L )
{

    val segments: MutableList<Segment> = mutableListOf<Segment>()

    /**
     * This is read once at construction, so reassigning attributes later does not change it.
     */
    val languageStr:String? = attributes.get("lang")

    /**
     * The copy starts with an empty segment list, and only the attribute map, indexes and timing
     * values are carried over.
     */
    constructor(copy: DashStreamItem) : this (
        sourceUrl = copy.sourceUrl,
        manifestType = copy.manifestType,
        attributes = copy.attributes.toMutableMap(),
        basePathUrl = copy.basePathUrl,
    ){
            this.copyFrom(copy)
    }

    fun copyFrom(copy: DashStreamItem) {
        // A null index list stays null.
        this.indexes = copy.indexes?.toList() // Clone
        this.duration = copy.duration
        this.timeOffset = copy.timeOffset
        this.timeShift = copy.timeShift
    }

    open fun addSegment(representation: DashRepresentation, offset: Long) {

        segments.add(Segment(1, basePathUrl, 0f))

    }

    fun updateManifestType(manifestType: ManifestType2) {
        this.manifestType = manifestType
    }


}
