/*
 * Reads a media playlist line by line into Segment entries, numbered from 0 in read order, and
 * records #EXT-X-TARGETDURATION. parse drives the main loop, while parseExtInf consumes the lines
 * after each #EXTINF itself, skipping tags up to the URI and picking up any byte range. Reading
 * stops at #EXT-X-ENDLIST, at end of input, or when the coroutine is no longer active, and any
 * failure inside is rethrown as IllegalArgumentException.
 */
package app.hls.patterns

import app.clock.Logger
import app.manifest.types.Segment
import kotlinx.coroutines.isActive
import okio.BufferedSource
import java.io.IOException

class HlsManifestHashPlaylistParser(
        private val data: BufferedSource,
        private val basePath: String
) {
    /**
     * Numbering starts at 0 for each parser, and no tag read here changes it.
     */
    private var mediaSequence = 0
    var targetDuration = 0
        private set
    /**
     * parse returns this same list, so calling parse again appends to it.
     */
    val entries: MutableList<Segment> = mutableListOf()

    /**
     * Parse the playlist manifest
     */
     suspend fun parse(): List<Segment> {
        try {
            while (kotlinx.coroutines.currentCoroutineContext().isActive) {
                val line = data.readUtf8Line()?.trim() ?: break

                if (line.startsWith("#EXT-X-ENDLIST")) {
                    break
                } else if (line.startsWith("#EXT-X-TARGETDURATION")) {
                    parseTargetDuration(line)
                } else if (line.startsWith("#EXTINF")) {
                    parseExtInf(line)
                }
            }

        } catch (e: Exception) {
            throw  IllegalArgumentException("Parse failed: ${e.message}")
        }


        return entries
    }

     fun parseTargetDuration(line: String) {
        // "#EXT-X-TARGETDURATION:10" gives 10, while a decimal value such as "10.5" fails toInt
        // and is rejected.
        val durationStr = line.substringAfter(":")

        try {
            targetDuration = durationStr.toInt()
        } catch (e: NumberFormatException) {
            Logger.DashLog.log("Failed to parse duration: ${e.message}")
            throw IllegalArgumentException("EXT-X-TARGETDURATION missing duration value")
        }
    }

    @Throws(IOException::class)
     suspend fun parseExtInf(line: String) {
        val duration: Float = RepresentationState.parseDuration(line)
        // A parsed duration of exactly 0 is treated as missing.
        if (duration == 0f) {
            throw IllegalArgumentException("EXTINF missing duration")
        }


        var segmentLine =
                data.readUtf8Line() ?: throw IllegalStateException("Failed to parse playlist entry")

        var byteOffset = -1
        var byteLength = -1
        // Tag lines between #EXTINF and the URI are consumed here. An empty line ends the loop and
        // is then used as the segment URI.
        while (kotlinx.coroutines.currentCoroutineContext().isActive &&
                segmentLine.isNotEmpty() && segmentLine.startsWith("#")
        ) {
            if (segmentLine.startsWith("#EXT-X-BYTERANGE")) {
                val pair = RepresentationState.parseByteRange(segmentLine)
                // Without an #EXT-X-BYTERANGE tag, both offset and length stay -1.
                byteOffset = pair.first
                byteLength = pair.second
            }

            segmentLine =
                    data.readUtf8Line() ?: throw IllegalStateException("Failed to parse playlist entry")
        }
        // segmentLine contain  url

        val segmentUrl =
                if (segmentLine.startsWith("http")) {
                    segmentLine
                } else {
                    UrlUtils.resolve(basePath, segmentLine)
                }

        entries.add(
                Segment(mediaSequence, segmentUrl, duration, byteOffset, byteLength)
        )
        mediaSequence++;
    }
}
