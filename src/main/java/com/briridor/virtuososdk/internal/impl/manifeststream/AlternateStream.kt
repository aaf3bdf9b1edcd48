/*
 * Models an alternate rendition from a master playlist. The constructor starts it enabled, init
 * reads its language and group id from the parsed attributes, and segmentUrls rewrites its uri
 * through the base buildUrl to produce a single playlist line.
 */
package com.briridor.virtuososdk.internal.impl.manifeststream

import app.hls.patterns.PlaylistPatterns
import app.hls.patterns.UrlUtils

/**
 *      Stream representing an alternate rendition of the given manifest type
 */
class AlternateStream(sourceUrl: String, manifestType: ManifestType, attributes: Map<String, String>, useUUID: Boolean, maxSegments :Int):
        ManifestStream(sourceUrl, StreamItemType.SubManifest, manifestType, attributes,
        UrlUtils.getBaseUrl(sourceUrl),
        useUUID, maxSegments, true) {

    override val language: String
    internal val groupId: String

    init {
        language = attributes["language"] ?: ""
        // Throws NullPointerException when group-id is absent, so construction fails for such
        // entries.
        groupId = attributes["group-id"]!!
    }

    override fun copy(): ManifestStream {

        // The copy gets a fresh random uuid, because uuid is not passed on.
        val instance =  AlternateStream(sourceUrl = getSourceUrl(),
                                        manifestType = getManifestType(),
                                        attributes = attributes,
                                        useUUID = isAppendingUuid(),
                                        maxSegments = getMaxSegments()
          )
        instance.setEnabled(enabled = isEnabled())
        return instance
    }

    override val segmentUrls: List<String>
        get() {

        attributes["uri"]?.let {
            //adjust attribute uri for built url
            val adjustedUrl = buildUrl(uri = it,useUuid = this.uuid) ?: return emptyList()
            return listOf(PlaylistPatterns.forAttributes(attributes.plus("uri" to adjustedUrl)))
        }
        return emptyList()
    }

    fun getGroupId(): String {
        return groupId
    }
    fun getLanguageTag(): String {
        return language
    }
}
