package com.briridor.virtuososdk.internal.impl.manifeststream

import app.hls.patterns.PlaylistPatterns
import app.hls.patterns.UrlUtils

/*
 * Variant video stream that builds the url of its own m3u8.
 */

internal class VariantVideoStream (sourceUrl: String,
                                   attributes: Map<String, String>,
                                   useUUID: Boolean,
                                   maxSegments: Int) :
    VideoStream(
        sourceUrl = sourceUrl,
        attributes = attributes,
        basePath = UrlUtils.getBaseUrl(sourceUrl),
        useUUID = useUUID,
        maxSegments = maxSegments) {

    private var masterUuid: String? = null //uuid of the linked master stream

    fun hasMaster():Boolean {
       return masterUuid != null
    }

    /**
     * This is the linked master's uuid once linkToMaster has run, otherwise the stream's own uuid.
     */
    val effectiveUuid: String
        get() = masterUuid ?: super.uuid


    /**
     * Only the master's uuid is kept. Existing segments are dropped so this stream holds none of
     * its own.
     */
    fun linkToMaster(master: VariantVideoStream) {

        masterUuid = master.uuid
        //ensure no segments are associated when linking to a master
        this.getSegments().clear()
    }

    /**
     * It gives the base attribute line followed by the url built from the source url. It is empty
     * when buildUrl returns null.
     */
    override val segmentUrls: List<String>
        get() {
        return buildUrl(getSourceUrl(), this.effectiveUuid)?.let {
              listOf(PlaylistPatterns.forAttributesBase(attributes),it)
        } ?: emptyList()
    }
}
