/*
 * Builds a fingerprint for a manifest from its segment count and the summed byte sizes of five
 * sampled segments, falling back to "unknown" when no usable sizes are found.
 * calculateHashForManifestUrl parses the manifest on the IO dispatcher and passes its segments to
 * calculateHashForSegments. That method picks the samples and hands them to sumSegmentSizes, which
 * uses manifest byte lengths where present and otherwise asks resolvedCache over the network.
 */
package app.clock

import app.download.http.ContentSizeFetcher
import app.manifest.types.Segment
import app.clock.Logger as writer
import java.io.IOException
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import manifest.parser.ManifestHashParser

internal class ManifestHashCalculator(private val cache: ContentSizeFetcher? = null) {

    /**
     * When no fetcher is injected, a default ContentSizeFetcher is built once and shared by every
     * size lookup.
     */
    private val resolvedCache = cache ?: ContentSizeFetcher(1, 1)

    fun calculateHashForManifestUrl(manifestUrl: String): String {
        // This local shadows the constructor property; it stays "unknown" if parsing throws or
        // finds no segments.
        var cache = "unknown"

        try {
            // runBlocking blocks the calling thread until parsing and any network size lookups
            // finish.
            runBlocking(Dispatchers.IO) {
                val parser = ManifestHashParser().apply {
                    parseManifestForFirstVideoSegments(manifestUrl)
                }

                // Checking for an empty list here keeps calculateHashForSegments from calling
                // first() on it.
                if (parser.segments.isNotEmpty()) {
                    cache = calculateHashForSegments(parser.segments, parser.segmentCount)
                }
            }
        } catch (e: Exception) {
            // Every exception is only logged, so callers always get a string back.
            writer.i("  ${e.message}")
        }

        return cache
    }

    suspend fun calculateHashForSegments(
        allSegments: List<Segment>,
        segmentCount: Int
    ): String {
        var cache = "unknown"

        try {
            // Sample five segments spread between a start offset and an end offset
            var segments = mutableListOf<Segment>()
            if (segmentCount > 0) {
                // Integer division, e.g. segmentCount 6 with 200 segments: start = min(200, 30) =
                // 30, end = max(0, 200 - 50) = 150, span 120 > 100, so the samples are indices 30,
                // 60, 90, 120 and 150.
                val startSegmentNumber = min(allSegments.size, 180 / segmentCount)
                // Clamped at 0 when the list is too short
                val endSegmentNumber = max(0, allSegments.size - (300 / segmentCount))
                // Process only if there are more than 100 segments between these two points
                if (min(
                        endSegmentNumber,
                        allSegments.size - 1
                    ) - startSegmentNumber > 100
                ) {
                    segments.add(allSegments[startSegmentNumber])
                    // Put us inside the range
                    val safeSegmentCount = min(endSegmentNumber, allSegments.size - 1)
                    // And sample between the start and end
                    val splitSize = safeSegmentCount - startSegmentNumber
                    segments.add(allSegments[startSegmentNumber + (splitSize * 0.25).toInt()])
                    segments.add(allSegments[startSegmentNumber + (splitSize * 0.5).toInt()])
                    segments.add(allSegments[startSegmentNumber + (splitSize * 0.75).toInt()])
                    segments.add(allSegments[safeSegmentCount])
                }
            }

            // Otherwise sample across the whole list: first, quarter, half, three-quarter and last
            if (segments.size == 0) {
                // Reached when segmentCount <= 0 or the span is 100 or less; e.g. 8 segments
                // sample indices 0, 2, 4, 6 and 7. An empty list throws NoSuchElementException,
                // which the IOException handler does not catch.
                val docSize = allSegments.size

                segments = mutableListOf()
                segments.add(allSegments.first())
                segments.add(allSegments[(docSize * 0.25).toInt()])
                segments.add(allSegments[(docSize * 0.5).toInt()])
                segments.add((allSegments[(docSize * 0.75).toInt()]))
                segments.add(allSegments.last())

            }
            val sum = sumSegmentSizes(segments)

            // A zero sum means a size lookup failed, so no partial fingerprint is produced;
            // otherwise the result looks like "200-5242880".
            cache = if (sum > 0) {
                "${allSegments.size}-${sum}"
            } else {
                "unknown"
            }
        } catch (e: IOException) {
            writer.w("Failed to calculate manifest hash for asset: ${e.message}")
        }

        return cache
    }

    // Segments without a known byte length are sized over the network; any failure yields 0
    private suspend fun sumSegmentSizes(segments: List<Segment>): Long {
        var sum: Long = 0
        for (segment in segments) {
            // A positive byte length from the manifest avoids any network request.
            var segmentSize = segment.byteLength.toLong()
            if (segmentSize > 0) {
                sum += segmentSize
            } else {
                // The first lookup uses fetchContentLength; fetchContentRange is tried only when
                // that gives no positive size.
                segmentSize = resolvedCache.fetchContentLength(segment.segmentUrl)
                writer.d("sumSegmentSizes: $segmentSize $ ${segment.segmentUrl}")
                if (segmentSize <= 0) {
                    writer.e("Segment size invalid for segment URL ${segment.segmentUrl}. Retrying with GET request for Content-Length.")
                    segmentSize = resolvedCache.fetchContentRange(segment.segmentUrl)
                    if (segmentSize <= 0) {
                        writer.e("Segment size invalid for segment URL ${segment.segmentUrl}. GET request for Content-Length failed, giving up.")
                        // Returning 0 drops the partial sum, so the caller reports "unknown".
                        return 0
                    }
                    writer.d("sumSegmentSizes: $segmentSize $ ${segment.segmentUrl}")
                }
                sum += segmentSize
            }
        }
        return sum
    }
}
