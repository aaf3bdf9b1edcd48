/*
 * Models an alternate audio track. Its manifest type is fixed to audio, it starts enabled, and
 * init checks the required attributes before segmentUrls turns them into a single playlist line,
 * rewriting the uri through buildUrl when one is present.
 */
package com.briridor.virtuososdk.internal.impl.manifeststream

import app.hls.patterns.PlaylistPatterns
import app.hls.patterns.UrlUtils

/**
 * Stream representing an alternate audio track
 */
class AudioStream(sourceUrl: String,attributes: Map<String, String>, useUUID: Boolean, maxSegments :Int):
                                                            ManifestStream(sourceUrl, StreamItemType.SubManifest, ManifestType.ManifestTypeAudio,attributes,
                                                            UrlUtils.getBaseUrl(sourceUrl),
                                                            useUUID, maxSegments, true) {

    internal val groupId: String
    internal val languageTag: String

    init {
        // a name attribute is required
        attributes["name"]!!
        groupId = attributes["group-id"]!!
        languageTag = attributes["language"] ?: ""
    }

    override fun copy(): ManifestStream {
         val instance = AudioStream(sourceUrl = getSourceUrl(),
                                    attributes = attributes,
                                    useUUID = isAppendingUuid(),
                                    maxSegments = this.getMaxSegments()
         )
         // Carries over the enabled flag, but the copy still gets its own random uuid.
         instance.setEnabled(enabled = this.isEnabled())
         return instance
    }

    override val segmentUrls: List<String>
        get() {
        //audio track with its own uri
        attributes["uri"]?.let {
            //adjust attribute uri for built url
                val adjustedUrl = buildUrl(uri = it,useUuid = this.uuid) ?: return emptyList()
                // attributes.plus returns a new map, so the stored attributes keep the original
                // uri.
                return listOf(PlaylistPatterns.forAttributes(attributes.plus("uri" to adjustedUrl)))
        }
        //audio track without a uri
        return listOf(PlaylistPatterns.forAttributes(attributes))
    }
    fun getGroupId(): String {
        return groupId
    }
    fun getLanguageTag(): String {
        return languageTag
    }
}
