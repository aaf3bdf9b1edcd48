package com.briridor.virtuososdk.internal.impl.manifeststream

import java.util.UUID

/**
 *   Base class representing a Manifest Item appearing in an HLS manifest.
 *   @param sourceUrl url of the manifest file the item appeared in
 *   @param itemType item type
 *   @param manifestType type of manifest for this stream
 *   @param attributes A map of attributes parsed from an HLS item (such as KEY=VALUE tags a manifest appearing in a master)
 *   @param basePath the base path for this item
 *   @param appendUuid if true, building the url keeps the item's uri while the item is not enabled.
 */
open class ManifestStream @JvmOverloads constructor(internal val sourceUrl: String,
                                                    private val itemType: StreamItemType,
                                                    internal val manifestType: ManifestType,
                                                    internal var basePath: String,
                                                    private val appendUuid: Boolean = false,
                                                    private val maxSegments : Int = 5,
                                                    internal var enabled : Boolean = false) {
    /**
     * Only the secondary constructor sets this, so streams built through the primary constructor
     * keep an empty map.
     */
    var attributes:Map<String, String> = emptyMap()
        private set
    /**
     * A new random value for every instance, so a copy never shares the uuid of its source.
     * Subclasses may override it.
     */
    open val uuid = UUID.randomUUID().toString()

    constructor(sourceUrl: String, itemType: StreamItemType, manifestType: ManifestType, attributes: Map<String, String>, basePath: String, appendUuid: Boolean, maxSegments: Int, selected: Boolean)
            : this(sourceUrl,itemType,manifestType,basePath,appendUuid,maxSegments,selected) {
        this.attributes = attributes
    }

    internal var resolved = false
    internal val segments = mutableListOf<MediaSegment>()
    /**
     * Stays -1 until set. VideoStreamBase.toString prints it only when positive.
     */
    internal var requestedBytes : Long = -1L

    open val language = ""

    fun isResolved(): Boolean {
        return resolved
    }

    open fun copy(): ManifestStream{
        // The copy keeps neither attributes nor segments, and it starts unresolved with a new
        // uuid.
        return ManifestStream(sourceUrl, itemType, manifestType, basePath, appendUuid, maxSegments, enabled )
    }

    open val segmentUrls: List<String>
        get() = emptyList()

    /**
     * Offset and length must match as well. The -1 defaults match segments built with the default
     * -1 range. Returns the first match from getSegments(), or null.
     */
    fun findExactDuplicateSegment(url: String, offset: Int = -1, length: Int = -1): MediaSegment? {
        getSegments().forEach {
            if (url == it.segmentUrl &&
                    offset == it.byteOffset &&
                    length == it.byteLength) {
                return it
            }
        }
        return null
    }

    internal var status = StreamItemProcessingStatus.Continuing

    /**
     * When enabled, the result is "<id>/manifest.m3u8?vuid=<id>" whatever appendUuid is; for "abc"
     * that gives "abc/manifest.m3u8?vuid=abc". When not enabled, it returns uri if appendUuid is
     * set, otherwise null.
     */
    protected fun buildUrl(uri: String, useUuid:String): String? {
        return if(appendUuid) {
            when {
                enabled -> {
                    "$useUuid/manifest.m3u8?vuid=$useUuid"
                }
                else -> {
                    uri
                }
            }
        }
        else null ?: when {
            enabled -> {
                "$useUuid/manifest.m3u8?vuid=$useUuid"
            }
            else -> null
        }
    }

    fun getSourceUrl(): String {
        return sourceUrl
    }

    fun getManifestType(): ManifestType {
        return manifestType
    }

    fun getBasePath(): String {
        return basePath
    }

    fun isAppendingUuid(): Boolean {
        return appendUuid
    }

    fun getMaxSegments(): Int {
        return maxSegments
    }

    fun isEnabled(): Boolean {
        return enabled
    }

    open fun getSegments(): MutableList<MediaSegment> {
        return segments
    }

    fun setResolved(resolved: Boolean) {
        this.resolved = resolved
    }

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    fun setBasePath(value: String) {
        this.basePath = value
    }

    fun setStatus(value: StreamItemProcessingStatus){
        this.status = value
    }


}
