/*
 * Turns a variant stream's attributes into ready values. init copies the subtitle, caption and
 * audio group names and records whether an average bandwidth exists. The build methods supply the
 * codecs, resolution and bitrate that VideoStreamBase caches lazily.
 */
package com.briridor.virtuososdk.internal.impl.manifeststream

import app.clock.Logger

open class VideoStream(sourceUrl: String,
                       attributes: Map<String, String>,
                       basePath: String,
                       useUUID: Boolean,
                       maxSegments: Int,
                       selectable: Boolean = true):
        VideoStreamBase(sourceUrl, attributes,
                        basePath,
                        useUUID,
                        maxSegments,
                        selectable) {

    val subtitles: String
    val closedCaptions: String
    val audio: String

    @get:JvmName("hasAverageBandwidth") val hasAverageBandwidth: Boolean

    init {
        subtitles = attributes["subtitles"] ?: ""
        val captions = attributes["closed-captions"] ?: ""
        // A NONE value is treated like an absent one, so closedCaptions is empty in both cases.
        closedCaptions = when (captions) {
            "", "NONE" -> ""
            else -> attributes["closed-captions"]!!
        }
        audio = attributes["audio"] ?: ""
        hasAverageBandwidth = attributes.containsKey("average-bandwidth")
    }

    override fun buildCodecs(): String {

        // Codec entries are trimmed and sorted, and the result is joined with "," and no spaces.
        // It returns "" when the attribute is absent.
        val colExtCodecs = attributes["codecs"]
        // For example, "b, a" becomes "a,b".
        colExtCodecs?.let  {codecs->
           return codecs.split(",").map {
                it.trim()
            }.sorted().joinToString(separator = ",")
        }
        return ""
    }

    override fun buildResolution(): String {

        val resolution  = attributes["resolution"] ?: ""
        return resolution
    }

    override fun copy(): ManifestStream {
        // The copy takes its selectable flag from isEnabled. It gets a new uuid, and its segments
        // and requestedBytes start fresh.
        val instance = VideoStream(sourceUrl = getSourceUrl(),
                                   attributes = attributes,
                                   basePath = this.getBasePath(),
                   useUUID= isAppendingUuid(),
                   maxSegments= getMaxSegments(),
                   selectable = isEnabled())

        return instance
    }

    override fun buildBitrate(): Int {

        // average-bandwidth wins when present: with average-bandwidth 1500000 and bandwidth
        // 2000000, the result is 1500000.
        try {
            attributes["average-bandwidth"]?.let{
              return  it.toInt()
            }
            attributes["bandwidth"]?.let {
                return it.toInt()
            } ?: run {
                Logger.DashLog.v("Video bitrate missing")
                return 0
            }
        }
        catch (e: NumberFormatException) {
            Logger.DashLog.v("Video bitrate parse failed")
            return 0
        }
    }
}
