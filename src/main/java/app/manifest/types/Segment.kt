/*
 * Describes one media segment by index, URI and duration, with optional byte range fields that
 * default to -1 and can be set only inside the class.
 */
package app.manifest.types

open class Segment(
    @get:JvmName("getSequence") val index: Int,
    @get:JvmName("getUri") val segmentUrl: String,
    val duration: Float,
    byteOffset: Int = -1,
    byteLength: Int = -1
) {
    var byteOffset: Int = byteOffset
        private set
    var byteLength: Int = byteLength
        private set
}
