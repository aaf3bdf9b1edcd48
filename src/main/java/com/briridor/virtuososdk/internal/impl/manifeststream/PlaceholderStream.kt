package com.briridor.virtuososdk.internal.impl.manifeststream

/*
 * Stream without segment urls or codecs that carries the uuid of its parent.
 */

internal class PlaceholderStream(sourceUrl: String,
                      parentUuid: String,
                      useUUID: Boolean,
                      maxSegments: Int) :
        VideoStream(sourceUrl = sourceUrl,
                    attributes =emptyMap(),
                    basePath = sourceUrl,
                    useUUID =useUUID,
                    maxSegments =maxSegments,
                    selectable = false) {
    private val parentUuid = parentUuid

    /**
     * The parent's uuid replaces the random one, so copies and urls refer to the parent.
     */
    override val uuid: String
        get() = parentUuid

    override fun buildCodecs(): String {
        //no codecs for this stream
        return ""
    }

    /**
     * Integer.MAX_VALUE ranks above any bitrate parsed from attributes, which are Ints.
     */
    override fun buildBitrate(): Int {
        //highest possible bitrate
        return Integer.MAX_VALUE
    }


    override val segmentUrls: List<String> = emptyList()
    }
