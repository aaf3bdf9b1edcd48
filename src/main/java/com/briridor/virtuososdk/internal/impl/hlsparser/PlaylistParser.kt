package com.briridor.virtuososdk.internal.impl.hlsparser

import app.hls.patterns.HlsPatterns
import app.hls.patterns.UrlUtils
import app.clock.Logger as Log2
import com.briridor.virtuososdk.internal.impl.manifeststream.KeyedSegment
import com.briridor.virtuososdk.internal.impl.manifeststream.ManifestStream
import com.briridor.virtuososdk.internal.impl.manifeststream.MediaSegment
import com.briridor.virtuososdk.internal.impl.manifeststream.VideoStreamBase
import okio.BufferedSource
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.isActive

/**
 * Coroutine-based playlist parser that reads lines from [data],
 * rewrites playlist URIs to local names, and populates the [ManifestStream]'s
 * segment list.
 *
 * @param data The source providing playlist lines.
 * @param streamItem The stream item model to populate with segments.
 * @param deferred When true, stops adding media segments once [bufferThreshold]
 *   of them have been added; later segment URLs are only written out.
 * @param bufferThreshold Number of media segments to add before that happens (when deferred).
 * @param _readLinesFlow Flow that every line read is emitted to.
 */
internal class PlaylistParser(
    private val data: BufferedSource,
    private val streamItem: ManifestStream,
    private val deferred: Boolean = false,
    private val bufferThreshold: Int = 5,
    private val _readLinesFlow: MutableSharedFlow<String> = MutableSharedFlow(replay = 0)
) {

    /**
     * playlistLines returns this same list, so readers see later additions.
     */
    private val outputLines = mutableListOf<String>()
    private var segmentIndex = 0
    private var bufferedSegmentCount = 0
    private var segmentParsingDeferred = false

    /**
     * List of output playlist lines (with rewritten URIs).
     */
    val playlistLines: List<String> get() = outputLines

    /**
     * Parse the playlist from [data].
     *
     * Populates [streamItem].segments and [playlistLines] with rewritten
     * playlist lines. Returns a [ParserResultState] indicating success/failure;
     * parsing stops with a successful result when the coroutine is no longer active.
     */
    suspend fun parse(): ParserResultState {
        return try {
            // Cancellation also yields success, so the result alone does not show whether the
            // whole playlist was read.
            if (!coroutineContext.isActive) return ParserResultState(true, "")

            // Empty input succeeds with no lines and no segments.
            val firstLine = data.readUtf8Line() ?: return ParserResultState(true, "")
            var line = firstLine.trim()
            _readLinesFlow.emit(line)

            while (true) {
                when {
                    // Reading stops here, so any lines after ENDLIST are neither read nor emitted.
                    line.startsWith("#EXT-X-ENDLIST") -> {
                        outputLines.add(line)
                        break
                    }
                    line.startsWith("#EXT-X-MAP") -> parseMapTag(line)
                    line.startsWith("#EXT-X-TARGETDURATION") -> parseTargetDuration(line)
                    line.startsWith("#EXT-X-KEY") -> parseKeyTag(line)
                    line.startsWith("#EXT-X-DISCONTINUITY") -> outputLines.add(line)
                    line.startsWith("#EXTINF") -> processSegmentTag(line)
                    line.startsWith("#EXT-X-VERSION") -> parseVersionTag(line)
                    else -> {
                        Log2.log("Unused line: $line")
                        outputLines.add(line)
                    }
                }

                // Counts only media segments, since key and map entries raise both counters
                if (deferred && !segmentParsingDeferred) {
                    // Worked example: with bufferThreshold 5, one map, one IV key and five EXTINF
                    // entries give segmentIndex 7 and bufferedSegmentCount 2, so 7 - 2 = 5 turns
                    // deferral on. Once set, it is never reset.
                    segmentParsingDeferred = (segmentIndex - bufferedSegmentCount) >= bufferThreshold
                }

                if (!coroutineContext.isActive) break

                val next = data.readUtf8Line() ?: break
                line = next.trim()
                _readLinesFlow.emit(line)
            }

            ParserResultState(true, "")
        } catch (e: Exception) {
            // A null exception message becomes the text "null".
            ParserResultState(false, e.message.toString())
        }
    }

    /**
     * Parse an EXT-X-BYTERANGE tag (e.g. "#EXT-X-BYTERANGE:123450@2100000").
     *
     * @return a pair of (length, offset).
     */
    fun parseByteRange(line: String): Pair<Int, Int> {
        outputLines.add(line)
        return HlsPatterns.byteRange(line)
    }

    /**
     * Parse and rewrite an EXT-X-KEY tag, delegating attribute extraction to
     * [HlsPatterns.keyAttributes].
     *
     * Keys with an IV are added as segments and rewritten to a local name;
     * keys with a KEYFORMAT are added as [KeyedSegment]s.
     *
     * @return true if a KEYFORMAT key was found.
     */
    fun parseKeyTag(line: String): Boolean {
        val map = HlsPatterns.keyAttributes(line)
        if (map.isEmpty()) {
            Log2.log("Unrecognized X-KEY line: $line")
            outputLines.add(line)
            return false
        }

        when {
            map.containsKey("IV") -> {
                val keyUri = map["URI"] ?: throw IllegalArgumentException("x-key missing uri")
                // Any URI starting with "http", including "https", is kept as is; all others are
                // resolved against basePath.
                val resolvedUri = if (keyUri.startsWith("http")) keyUri else UrlUtils.resolve(streamItem.basePath, keyUri)

                // Once deferred, no key segment is added; the line keeps the resolved absolute URI
                // instead of a local name.
                if (deferred && segmentParsingDeferred) {
                    map["URI"] = resolvedUri
                } else {
                    // A repeated key URI reuses the existing segment, so both key lines point to
                    // the same local file.
                    var keyItem = streamItem.findExactDuplicateSegment(resolvedUri)
                    if (keyItem == null) {
                        keyItem = MediaSegment(segmentIndex, resolvedUri, 0f, true)
                        streamItem.segments.add(keyItem)
                        segmentIndex++
                        bufferedSegmentCount++
                    }
                    // The local name uses the file name of the URI as written in the playlist
                    val fname = UrlUtils.fileName(keyUri)
                    // The index prefix keeps local names distinct when different URIs end in the
                    // same file name.
                    val local = "${keyItem.index}-$fname"
                    keyItem.localFileHint = "/${streamItem.uuid}/$local"
                    map["URI"] = local
                }
                // Re-serialize the rewritten key line
                outputLines.add(HlsPatterns.keyLine(map))
                return false
            }
            map.containsKey("KEYFORMAT") -> {
                // The KEYFORMAT line is written unchanged, with its URI not rewritten.
                if (!deferred || !segmentParsingDeferred) {
                    val url = map["URI"] ?: throw IllegalArgumentException("x-key missing uri")
                    // Missing KEYID, KEYFORMAT or KEYFORMATVERSIONS attributes become empty
                    // strings.
                    val keyId = map["KEYID"] ?: ""
                    val format = map["KEYFORMAT"] ?: ""
                    val formatv = map["KEYFORMATVERSIONS"] ?: ""
                    val keyItem = KeyedSegment(segmentIndex, url, keyId, format, formatv)
                    streamItem.segments.add(keyItem)
                    segmentIndex++
                    bufferedSegmentCount++
                }
                outputLines.add(line)
                return true
            }
            else -> return false
        }
    }

    /**
     * Parse and rewrite an EXT-X-MAP tag, delegating attribute extraction to
     * [HlsPatterns.mapAttributes].
     */
    fun parseMapTag(line: String) {
        val map = HlsPatterns.mapAttributes(line)
        var uri = map["uri"] ?: throw IllegalArgumentException("X-MAP missing URI")
        if (!uri.startsWith("http")) uri = UrlUtils.resolve(streamItem.basePath, uri)

        // Map entries are added whether or not deferral has started.
        val mapItem = MediaSegment(segmentIndex, uri, 0f, initData = true)
        streamItem.segments.add(mapItem)
        segmentIndex++
        bufferedSegmentCount++

        val fname = UrlUtils.fileName(uri)
        val local = "${mapItem.index}-$fname"
        mapItem.localFileHint = "/${streamItem.uuid}/$local"
        map["uri"] = local

        // Re-serialize the rewritten map line
        outputLines.add(HlsPatterns.mapLine(map))
    }

    /**
     * Parse the EXT-X-TARGETDURATION tag and set the index on a [VideoStreamBase].
     */
    fun parseTargetDuration(line: String) {
        val durationStr = line.substringAfter(":")
        if (streamItem is VideoStreamBase) {
            try {
                // The target duration is stored in index.
                streamItem.setIndex(Integer.parseInt(durationStr))
            } catch (e: NumberFormatException) {
                Log2.log("Failed to parse duration: ${e.message}")
                throw IllegalArgumentException("EXT-X-TARGETDURATION missing duration value")
            }
        }
        outputLines.add(line)
    }

    /**
     * Process an EXTINF segment tag, consuming subsequent lines (key tags,
     * byte-range tags, URL) and handling deferred output.
     */
    suspend fun processSegmentTag(extinfLine: String) {
        outputLines.add(extinfLine)
        val extinf = HlsPatterns.extinfDuration(extinfLine)
        // A zero or unparsed duration throws, and parse turns that into a failed result.
        if (extinf == 0f) throw IllegalArgumentException("EXTINF missing duration")

        var keyDiscovered = false
        var byteRangeLength = -1
        var byteRangeOffset = -1

        // Read subsequent tag lines (key, byte-range, bitrate)
        val firstTag = data.readUtf8Line() ?: throw IllegalStateException("Failed to parse playlist entry")
        var line: String = firstTag
        _readLinesFlow.emit(line)

        // The first line not starting with "#" ends the loop and is used as the segment URI. An
        // empty line also ends it and becomes the URI. These lines are not trimmed, unlike those
        // in parse.
        while (coroutineContext.isActive && line.isNotEmpty() && line.startsWith("#")) {
            when {
                // parseKeyTag runs before the ||, so every key line is parsed and written even
                // after a KEYFORMAT key has already been seen.
                line.startsWith("#EXT-X-KEY") -> keyDiscovered = parseKeyTag(line) || keyDiscovered
                line.startsWith("#EXT-X-BITRATE") -> outputLines.add(line)
                line.startsWith("#EXT-X-BYTERANGE") -> {
                    val (length, offset) = parseByteRange(line)
                    byteRangeLength = length
                    byteRangeOffset = offset
                }
                else -> outputLines.add(line)
            }
            val next = data.readUtf8Line() ?: throw IllegalStateException("Failed to parse playlist entry")
            line = next
            _readLinesFlow.emit(line)
        }

        var sline = line
        if (!sline.startsWith("http")) sline = UrlUtils.resolve(streamItem.basePath, sline)

        // A deferred segment keeps its absolute URL, and segmentIndex does not advance.
        if (deferred && segmentParsingDeferred) {
            outputLines.add(sline)
        } else {
            val language = streamItem.language
            val segment = MediaSegment(
                segmentIndex, sline, extinf, false,
                endMarker = streamItem is VideoStreamBase,
                initData = false,
                language = language,
                byteRangeLength = byteRangeLength,
                byteRangeOffset = byteRangeOffset
            )
            val fname = UrlUtils.fileName(sline)
            val local = "${segment.index}-$fname"
            segment.localFileHint = "/${streamItem.uuid}/$local"
            streamItem.segments.add(segment)
            outputLines.add(local)
            // Media segments raise only segmentIndex, never bufferedSegmentCount; the deferral
            // check relies on this.
            segmentIndex++
        }

        if (keyDiscovered) {
            // Only KEYFORMAT keys found inside an EXTINF block set this. The true returned for
            // such keys at the top level is ignored.
            streamItem.resolved = true
        }
    }

    /**
     * Parse the EXT-X-VERSION tag, validating the value is an integer.
     */
    fun parseVersionTag(line: String) {
        val value = line.substringAfter(":")
        try {
            // The parsed value is discarded; this only checks that the value is an integer.
            Integer.parseInt(value)
        } catch (e: NumberFormatException) {
            Log2.log("Failed to parse duration: ${e.message}")
            throw IllegalArgumentException("EXT-X-VERSION missing value")
        }
        outputLines.add(line)
    }

}
