/*
 * Downloads a streaming manifest and extracts its segment list, choosing an HLS or DASH parser
 * from the manifest's first line. The companion's openConnection reads the response code, and only
 * for 200 or 201 does it wrap the body in a buffered okio source inside a ParserConnection.
 * parseManifestForFirstVideoSegments accepts only 200, stores the chosen parser's segments and
 * count, and always disconnects afterwards.
 */
package manifest.parser

import app.clock.NetworkConfig
import app.dash.DashManifestHashParser
import app.hls.patterns.HlsManifestHashParser
import app.manifest.types.Segment
import okio.BufferedSource
import okio.buffer
import okio.source
import java.io.IOException
import java.net.MalformedURLException
import java.net.URL

class ManifestHashParser {

    /**
     * Changed only by a parse that succeeds, because a parser that throws leaves both properties
     * at their previous values.
     */
    var segmentCount: Int = 0; private set
    var segments: List<Segment> = emptyList(); private set

    companion object Fetcher {
        @Throws(IOException::class)
        fun openConnection(url: URL, method: String? = null): ParserConnection {
            val connection = NetworkConfig.SecureConnector.openConnection(url)
            if (method != null) {
                connection.requestMethod = method
            }

            val responseCode = connection.responseCode
            var connectedURL: URL? = null
            // For other codes, source and connectedURL stay null, so callers must check
            // responseCode before reading them.
            var source: BufferedSource? = null
            if (responseCode == 200 || responseCode == 201) {
                connectedURL = connection.url
                val ins = connection.inputStream
                source = ins.source().buffer()
            }

            // The error code is always 0 here.
            return ParserConnection(
                responseCode, source,
                connection,
                0,
                connectedURL
            )
        }
    }

    @Throws(IOException::class, IllegalArgumentException::class)
    suspend fun parseManifestForFirstVideoSegments(uri: String) {
        var connection: ParserConnection? = null
        try {
            connection = openConnection(URL(uri))
            // A 201 gets past openConnection but is rejected here.
            if (connection.responseCode != 200) {
                connection.source?.close()
                throw IOException("Could not open url: $uri")
            }

            val source: BufferedSource = connection.source ?: throw IOException("Could not read source from manifest")

            source.use { src ->
                // The first line tells HLS playlists apart from XML (DASH) manifests
                val checkLine = src.peek().readUtf8Line() ?: throw IOException()
                if (checkLine.startsWith("#EXTM3U")) {
                    val parser = HlsManifestHashParser(src, uri)

                    segments = parser.parse()
                    segmentCount = parser.hashCount
                } else if (checkLine.contains("<?xml") || checkLine.contains("<MPD")){
                    val parser = DashManifestHashParser(src, uri)

                    segments = parser.parse()
                    segmentCount = parser.segmentCount
                } else
                    throw IllegalArgumentException("Unrecognised manifest format")
            }
        } catch (e: MalformedURLException) {
            // Only a malformed URL is converted here, and its original exception is dropped. Other
            // IOExceptions and the IllegalArgumentException propagate unchanged.
            throw IOException("Malformed URI: $uri")
        } finally {
            // Runs on both success and failure, and it is skipped only if opening the connection
            // itself threw.
            connection?.httpConnection?.disconnect()
        }
    }
}
