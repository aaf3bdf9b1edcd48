/*
 * Parses an HLS manifest from a buffered source after peeking ahead to decide whether it is a
 * master playlist or a media playlist. A media playlist is handed whole to PlaylistParser with a
 * placeholder stream. A master playlist is read line by line: each line goes out on lineFlow,
 * media and variant entries become stream objects on streamFlow, and the remaining lines are kept
 * in outputLines, with a marker line standing in for each parsed entry. parse always ends by
 * emitting the original stream item and returns a success flag with error text.
 */
package com.briridor.virtuososdk.internal.impl.hlsparser

import app.hls.patterns.RepresentationState
import app.hls.patterns.UrlUtils
import app.clock.Logger as DashLog
import com.briridor.virtuososdk.internal.impl.manifeststream.AlternateStream
import com.briridor.virtuososdk.internal.impl.manifeststream.AudioStream
import com.briridor.virtuososdk.internal.impl.manifeststream.ManifestStream
import com.briridor.virtuososdk.internal.impl.manifeststream.ManifestType
import com.briridor.virtuososdk.internal.impl.manifeststream.PlaceholderStream
import com.briridor.virtuososdk.internal.impl.manifeststream.VariantVideoStream
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.isActive
import okio.BufferedSource
import java.net.URI
import kotlin.coroutines.coroutineContext

internal class HLSStreamParser(private val data: BufferedSource, private val streamItem: ManifestStream, private val strictMode: Boolean, private val maxRetries: Int) {
    /**
     * With no replay or buffer, emit suspends until every active collector takes the value, and
     * values emitted while nothing is collecting are lost, so collectors must subscribe before
     * parse runs.
     */
    private val _lineFlow = MutableSharedFlow<String>()

    val lineFlow: SharedFlow<String> = _lineFlow

    private val lines = mutableListOf<String>()

    /**
     * Read-only view of the same list, so it keeps growing while parsing goes on.
     */
    val outputLines: List<String> = lines

    private val _streamFlow = MutableSharedFlow<ManifestStream>()

    val streamFlow: SharedFlow<ManifestStream> = _streamFlow

    /**
     * Computed from the original basePath before init overwrites it.
     */
    private val baseUrl: String = UrlUtils.getBaseUrl(streamItem.basePath)

    private var inlineErrors = mutableListOf<String>()

    init {
        // From here on basePath equals baseUrl unless other code changes it, so both branches in
        // resolveUri resolve against the same base.
        streamItem.basePath = baseUrl
    }

    class ParseException(message: String) : Exception(message)

    /**
     * The marker keeps the entry's place in outputLines and links it to the emitted stream through
     * its uuid.
     */
    private fun addStreamItemComment(stream: ManifestStream) {
        addLine("//MANIFEST_STREAM_ITEM=${stream.uuid}")
    }

    private fun addLine(line: String) {
        lines.add(line)
    }

    private suspend fun parseMultiStream(line: String, streamData: BufferedSource) {
        val properties = RepresentationState.parseStreamAttributes(line)
        // The line after the STREAM-INF tag is its URI; reading it here keeps the main loop from
        // seeing it, and a missing line ends parse as a generic failure.
        val streamUri = streamData.readUtf8Line() ?: throw IllegalStateException("Video stream with invalid manifest uri")
        val streamUrl = resolveUri(streamUri)
        _lineFlow.emit(streamUri)
        val newItem = VariantVideoStream(streamUrl, properties, strictMode, maxRetries)
        _streamFlow.emit(newItem)
        addStreamItemComment(newItem)

    }

    fun resolveUri(uri: String): String {
        // Any text starting with "http", including "https", counts as absolute; an empty uri fails
        // at uri[0] with an index exception.
        return if (!uri.startsWith("http")) {
            val base = if (uri[0] == '/') {
                baseUrl
            } else {
                streamItem.basePath
            }
            val c = URI(base)
            URI.create(if (c.port != 80 && c.port > 0) "${c.scheme}://${c.host}:${c.port}${c.path}" else "${c.scheme}://${c.host}${c.path}")
                .resolve(uri).toString()
        } else {
            try {
                URI.create(uri)
                // An absolute URI that parses is returned unchanged.
                uri
            } catch (e: IllegalArgumentException) {
                try {
                    // Escape curly braces, which java.net.URI rejects
                    val first = Regex("\\{").replace(uri, "%7B")
                    val escaped = Regex("\\}").replace(first, "%7D")
                    URI.create(escaped)
                    escaped
                } catch (iae: IllegalArgumentException) {
                    throw IllegalArgumentException("URI cannot be parsed")
                }
            }
        }
    }

    private suspend fun parsePlaylist(data: BufferedSource) {
        // The placeholder uses the base of sourceUrl but reuses the parent's uuid.
        val newItem = PlaceholderStream(
            UrlUtils.getBaseUrl(streamItem.sourceUrl),
            streamItem.uuid, strictMode, maxRetries,
        )
        // Sharing _lineFlow sends the playlist's lines to the same lineFlow collectors.
        val playlistParser = PlaylistParser(data, newItem, strictMode, maxRetries, _lineFlow)
        val result = playlistParser.parse()
        // On failure the placeholder is not emitted and its lines are not added.
        if (!result.isSuccess) {
            inlineErrors.add(result.errorMessage)
            throw ParseException("Inline playlist parse failed: ${result.errorMessage}")
        }
        _streamFlow.emit(newItem)
        lines.addAll(playlistParser.playlistLines)
    }

    suspend fun parse(): ParserResultState {
        // Data without master playlist tags is treated as a media playlist
        var isPlaylist = true
        var success = false
        var error = "No message"
        try {
            // peek reads without consuming, so the real parse still starts at the first line; the
            // first deciding tag wins, and input with neither tag counts as a media playlist.
            val inputData = data.peek()
            while (true) {
                val line = inputData.readUtf8Line() ?: break
                if (line.startsWith("#EXT-X-STREAM-INF") || line.startsWith("#EXT-X-MEDIA:")) {
                    isPlaylist = false
                    break;
                } else if (line.startsWith("#EXT-X-PLAYLIST-TYPE")) {
                    isPlaylist = true
                    break;
                }
            }
            if (isPlaylist) {
                parsePlaylist(data)
            } else {
                // Ends at end of input, or between lines once the coroutine is cancelled.
                while (coroutineContext.isActive) {
                    val line = data.readUtf8Line() ?: break
                    _lineFlow.emit(line)
                    if (line.startsWith("#EXT-X-MEDIA")) {
                        parseMediaLine(line)
                    } else if (line.startsWith("#EXT-X-STREAM-INF")) {
                        parseMultiStream(line, data)
                    } else if (!line.startsWith("#EXT-X-I-FRAME-STREAM-INF")) {
                        addRawLine(line)
                    }
                }
            }
            success = true
            error = ""
        } catch (exc: ParseException) {
            DashLog.error("Parse error in parser ${exc.message}")
            // If the message is null, error stays "No message".
            exc.message?.let { error = it }
        } catch (exc: Exception) {
            DashLog.error("Issue in parser ${exc.message}")
            exc.message?.let { error = it }
        }
        // Emitted on failure too, so collectors always get a final item.
        _streamFlow.emit(streamItem)
        return ParserResultState(success, error)
    }

    fun addRawLine(line: String) {
        addLine(line)
    }

    suspend fun parseGroupId(line: String, type: ManifestType) {
        val properties = RepresentationState.parseMediaAttributes(line)
        // Checks run in order: group id, URI rules for subtitles and captions, then name.
        if (!properties.containsKey("group-id")) {
            DashLog.debug("GROUP-ID property is expected")
            throw ParseException("GROUP-ID property is expected")
        }
        val uri = properties["uri"]
        var url = ""
        if(uri != null) {
            url = resolveUri(uri)
        }
        if(url.isEmpty() && type == ManifestType.ManifestTypeSubtitles) {
            throw ParseException("EXT-X-MEDIA subtitles missing URI: $line")
        }
        else if(url.isNotEmpty() && type == ManifestType.ManifestTypeCC) {
            throw ParseException("EXT-X-MEDIA CC has a URI: $line")
        }
        val name = properties["name"]
        if(name != null) {
            // The stripped name is only logged; subtitles are logged as "cc".
            val stripped = name.replace(" ", "").replace("/", "")
            val typeName = if(type == ManifestType.ManifestTypeAudio) "audio" else "cc"
            DashLog.debug("Parsing HLS $typeName with name $stripped")
        }
        else {
            // A plain IllegalArgumentException, so parse logs it as a generic issue rather than a
            // parse error.
            throw IllegalArgumentException("MediaInf missing name")
        }
        when (type) {
            ManifestType.ManifestTypeCC, ManifestType.ManifestTypeSubtitles -> {
                val newItem = AlternateStream(url, type, properties,  strictMode, maxRetries)
                _streamFlow.emit(newItem)
                addStreamItemComment(newItem)
            }
            ManifestType.ManifestTypeAudio -> {
                val newItem = AudioStream(url, properties, strictMode, maxRetries)
                _streamFlow.emit(newItem)
                addStreamItemComment(newItem)
            }
            else -> DashLog.verbose("unhandled manifest type in parseGroupId")
        }
    }

    suspend fun parseMediaLine(line: String) {
        // Substring checks on the whole line, in this order; other types such as VIDEO are kept as
        // raw lines.
        if(line.contains("TYPE=SUBTITLES")) {
            parseGroupId(line, ManifestType.ManifestTypeSubtitles)
        }
        else if(line.contains("TYPE=CLOSED-CAPTIONS")) {
            parseGroupId(line, ManifestType.ManifestTypeCC)
        }
        else if(line.contains("TYPE=AUDIO")) {
            parseGroupId(line, ManifestType.ManifestTypeAudio)
        }
        else {
            addRawLine(line)
        }
    }
}
