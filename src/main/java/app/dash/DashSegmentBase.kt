/*
 * Builds one level of a segment-base hierarchy that inherits mime type, manifest type and
 * attributes from a parent and merges stream items from up to two levels above. At construction
 * the attribute maps are combined, with the child's values winning. Then the parent's stream item
 * is merged in, followed by the grandparent's unless the parent already appended its own
 * ancestor's segments. The first item merged is copied, and later single items have their segments
 * appended under new indexes.
 */
package app.dash

import app.clock.Logger
import app.manifest.types.ManifestType2
import app.manifest.types.Segment

class DashSegmentBase(
    var baseUrl : String,
    var streamItem: DashStreamItem? = null,
    var representation: DashRepresentation? = null,
    var parent:DashSegmentBase? = null,
    var mimeType: String? =parent?.mimeType,
    var manifestType: ManifestType2 = parent?.manifestType ?: ManifestType2.ManifestTypeBitrate,
    attributes:Map<String,String> = mutableMapOf()) {

    var attributes: Map<String, String> = attributes

    private var ancestorSegmentsAppended = false

    init {

        parent?.let { parent ->
            this.attributes = (attributes.keys + parent.attributes.keys).  associate {
                it to ( attributes[it] ?: parent.attributes[it] ?: "" )
            }.toMap()

            parent.streamItem?.let{
                mergeStreamItem(it)
            }

            // The grandparent's item is merged only when the parent did not already append its
            // ancestor's segments into its own item.
            parent.parent?.let { grandparent ->
                grandparent.streamItem?.takeIf { !parent.ancestorSegmentsAppended }?.let {
                    mergeStreamItem(it)
                }
            }
        }
    }

    /**
     * The first item merged is rebuilt through the copy constructor that matches its runtime class
     * instead of being stored by reference, and each subclass is tested before the base class.
     */
    private fun mergeStreamItem(streamItem: DashStreamItem){
        if (this.streamItem == null) {
            this.streamItem = if (streamItem is DashMultiStreamItem) {
                DashMultiStreamItem(streamItem)
            } else if (streamItem is DashSingleStreamItem) {
                DashSingleStreamItem(streamItem)
            } else {
                DashStreamItem(streamItem)
            }
        } else {
            // merge
            if ((this.streamItem is DashSingleStreamItem) && (streamItem is DashSingleStreamItem)) {
                // Incoming segments are numbered after the existing ones, so with 3 existing and 2
                // incoming the new ones get indexes 3 and 4.
                val offset = this.streamItem!!.segments.size
                val newSegments = streamItem.segments.mapIndexed { index, theirSegment ->
                    Segment(offset + index,theirSegment.segmentUrl, theirSegment.duration, theirSegment.byteOffset, theirSegment.byteLength)
                }
                this.streamItem!!.segments.addAll(newSegments)
                // A child built on this base reads this flag to skip merging this level's parent
                // item again.
                ancestorSegmentsAppended = true
            } else {
                // The existing stream item is kept, the parent's one is ignored
                Logger.DashLog.v("Child stream item overrides a parent stream item in the dash manifest")
            }
        }
    }

    /**
     * The parent is compared too, so equality walks the whole ancestor chain; representation is
     * compared by reference because DashRepresentation does not override equals.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DashSegmentBase) return false

        if (baseUrl != other.baseUrl) return false
        if (streamItem != other.streamItem) return false
        if (representation != other.representation) return false
        if (parent != other.parent) return false
        if (mimeType != other.mimeType) return false
        if (manifestType != other.manifestType) return false
        if (attributes != other.attributes) return false

        return true
    }

    override fun hashCode(): Int {
        var result = baseUrl.hashCode()
        result = 31 * result + (streamItem?.hashCode() ?: 0)
        result = 31 * result + (representation?.hashCode() ?: 0)
        result = 31 * result + (parent?.hashCode() ?: 0)
        result = 31 * result + (mimeType?.hashCode() ?: 0)
        result = 31 * result + manifestType.hashCode()
        result = 31 * result + attributes.hashCode()
        return result
    }

    override fun toString(): String {
        return "DashManifestHashSegmentBase(baseUrl=$baseUrl, " +
                "streamItem=$streamItem, " +
                "representation=$representation, " +
                "parent=$parent, " +
                "mimeType=$mimeType, " +
                "manifestType=$manifestType, " +
                "attributes=$attributes)"
    }
}
