/*
 * Shared base for bitrate variants. Subclasses supply codecs, resolution and bitrate through the
 * build methods, which run once on first read and are then cached, and toString reads those cached
 * values.
 */
package com.briridor.virtuososdk.internal.impl.manifeststream

abstract class VideoStreamBase(sourceUrl: String,
                               attributes: Map<String, String>,
                               basePath: String,
                               useUUID: Boolean,
                               maxSegments: Int,
                               selectable: Boolean): ManifestStream(sourceUrl,
        StreamItemType.SubManifest,
        ManifestType.ManifestTypeBitrate,
        attributes,
        basePath,
        useUUID,
        maxSegments,
        selectable){

    abstract fun buildCodecs(): String
    abstract fun buildResolution():String
    abstract fun buildBitrate(): Int

    val bitrate by lazy {
        buildBitrate()
    }
    val codecs by lazy {
        buildCodecs()
    }
    val resolution by lazy {
        buildResolution()
    }

    override fun toString(): String {
        val c = if(codecs.isNotEmpty()) " Codecs: $codecs" else " no codecs"
        // requestedBytes starts at -1, so the Requested part appears only once a positive count is
        // set.
        val r = if(requestedBytes > 0) " Requested: $requestedBytes " else ""
        return "${javaClass.simpleName} bitrate: $bitrate$c sourceUrl: ${getSourceUrl()}$r"
    }

    /**
     * Exposed to Java as getIndex, and setIndex assigns the same field.
     */
    @get:JvmName("getIndex") var indexValue = 0
    fun setIndex(newIndex: Int){
        indexValue = newIndex
    }
}
