/*
 * Turns an HLS manifest into a list of Segment entries and records a single number in hashValue.
 * parse peeks ahead without consuming data to decide whether the text is a media playlist or a
 * master playlist. A media playlist goes to HlsManifestHashPlaylistParser, and its target duration
 * becomes hashValue. For a master playlist, the URI after the first #EXT-X-STREAM-INF is resolved
 * and fetched, and its body is classified the same way: it is either parsed as a playlist or
 * handed to a fresh HlsManifestHashParser. If hashValue is still zero afterwards, it falls back to
 * the first segment's duration.
 */
package app.hls.patterns

import app.clock.Logger
import app.manifest.types.Segment
import app.network.ManifestFetcher
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import okio.BufferedSource
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL

class HlsManifestHashParser(
        private val data: BufferedSource,
        private val sourceUrl: String
) {
     /**
      * Zero means neither the target duration nor the first-segment fallback has set it yet.
      */
     private var hashValue = 0
    private val baseUrl: String = UrlUtils.getBaseUrl(sourceUrl)


     val hashCount get()=hashValue

    private suspend fun parseMultiStream(
            line: String,
            source: BufferedSource
    ): List<Segment> {
        Logger.DashLog.log("Calculating hash using manifest line: $line")

        // The line right after #EXT-X-STREAM-INF is taken as the variant URI; if input ends there,
        // IllegalStateException is thrown.
        val resolved = source.readUtf8Line()?.let { resolveUrl(it) }
                ?: throw IllegalStateException("Video stream with invalid manifest uri")

        val conn = ManifestFetcher.fetcher.openConnection(URL(resolved))

        // Only a 200 response is accepted; any other status becomes an IOException.
        if (conn.responseCode != HttpURLConnection.HTTP_OK) {
            throw IOException("Could not open url: $resolved")
        }

        var subPath: String = UrlUtils.getBaseUrl(resolved)
        val connectedUrl = conn.connectedURL
        // When the connection reports a URL different from the one requested, relative paths in
        // the sub-manifest are resolved against that reported URL's base instead.
        if (connectedUrl != null) {
            val connectedUrlString: String = connectedUrl.toString()
            if (resolved != connectedUrlString) {
                subPath = UrlUtils.getBaseUrl(connectedUrlString)
            }
        }

        val subSource = conn.source ?: throw IOException("Failed to get source from submanifest")

        return subSource.use {  sub ->
            var isPlaylist = true
            var line: String?
            val _sub = sub.peek()
            // Reading from a peek leaves sub at its first line for the chosen parser. The scan
            // stops at the first deciding tag, and a body with neither kind of tag is treated as a
            // playlist.
            while (_sub.readUtf8Line().also { line = it } != null) {

                if ((line?.startsWith("#EXT-X-STREAM-INF") ?: false) ||
                        (line?.startsWith("#EXT-X-MEDIA:") ?: false)) {
                    isPlaylist = false
                    break
                } else if (line?.startsWith("#EXT-X-PLAYLIST-TYPE") ?: false) {
                    isPlaylist = true
                    break
                }
            }

            // back to start
            if (isPlaylist) {
                parsePlaylist(sub, subPath)
            } else {
                processSecondaryManifest(sub, conn.connectedURL.toString())
            }
        }
    }

    private suspend fun parsePlaylist(
       
            source: BufferedSource,
            basePath: String
    ):  List<Segment> {
        val parser = HlsManifestHashPlaylistParser(source, basePath)
        val entries = parser.parse()
        // This overwrites hashValue even with 0 when the playlist has no #EXT-X-TARGETDURATION,
        // which leaves the fallback in parse to set it.
        hashValue = parser.targetDuration
        return entries
    }

    private suspend fun processSecondaryManifest(
            source: BufferedSource,
            url: String
    ): List<Segment> {
        // The nested parser keeps its own hashValue. Only its segments come back, so this parser's
        // hashValue is later set by the first-segment fallback.
        return coroutineScope {
            val _self = HlsManifestHashParser(source, url)
            async { _self.parse() }.await()
        }
    }
    /**
     * Główna funkcja parsująca manifest HLS
     */
    @Throws(IllegalArgumentException::class)
     suspend fun parse(): List<Segment> {
        return try {
            var line: String?
            var isPlaylist = true
            // This uses the same peek-based classification as parseMultiStream, so data is still
            // unread when a parser takes it.
            val _data = data.peek()
            while (_data.readUtf8Line().also { line = it } != null) {
                if (line!!.startsWith("#EXT-X-STREAM-INF") ||
                        line!!.startsWith("#EXT-X-MEDIA:")
                ) {
                    isPlaylist = false
                    break
                } else if (line!!.startsWith("#EXT-X-PLAYLIST-TYPE")) {
                    isPlaylist = true
                    break
                }
            }
            val manifestParse = if (isPlaylist) {
                parsePlaylist(data,  baseUrl)
            } else {
                var parsed:List<Segment> = emptyList()
                // These lines are consumed up to the first #EXT-X-STREAM-INF. Only that first
                // variant is followed, and a master with none yields an empty list.
                while (kotlinx.coroutines.currentCoroutineContext().isActive) {
                    val streamLine = data.readUtf8Line() ?: break
                    if (streamLine.startsWith("#EXT-X-STREAM-INF")) {
                        parsed = parseMultiStream(streamLine, data)
                        break
                    }
                }
                parsed
            }

            // Force ahe manifest  hash is init
            if (hashValue == 0) {
                // The duration is truncated, so a first segment of 9.97 gives 9.
                if (manifestParse.isNotEmpty() == true) hashValue =
                        manifestParse[0].duration.toInt()
            }
            manifestParse
        } catch (e: CancellationException) {
            // Cancellation is rethrown unchanged so it is not turned into
            // IllegalArgumentException.
            throw e
        } catch (e: Exception) {
            // Any other failure, including one from a nested fetch, surfaces as IllegalArgumentException
            // with the original message.
            Logger.DashLog.log("Issue in manifest hash parser ${e.message}")
            throw IllegalArgumentException("Issue in manifest parser ${e.message}")
        }
    }

     fun resolveUrl(uri: String): String {
        var resolvedUrl = uri
        if (!resolvedUrl.startsWith("http")) {
            val baseUrlString = if (resolvedUrl[0] != '/') sourceUrl else baseUrl
            var base: java.net.URI = URI(baseUrlString)

            val basePath = if (base.port != 80 && base.port > 0) {
                "${base.scheme}://${base.host}:${base.port}${base.path}"
            } else {
                "${base.scheme}://${base.host}${base.path}"
            }

            base = URI.create(basePath)

            resolvedUrl = base.resolve(resolvedUrl).toString();
        } else {
            try {
                URI.create(resolvedUrl)
            } catch (e: IllegalArgumentException) {
                try {
                    resolvedUrl = resolvedUrl.replace("\\{".toRegex(), "%7B")
                            .replace("\\}".toRegex(), "%7D")
                    URI.create(resolvedUrl)
                } catch (e2: IllegalArgumentException) {
                    throw IllegalArgumentException("URI cannot be parsed")
                }
            }
        }
        return resolvedUrl
    }

 }
