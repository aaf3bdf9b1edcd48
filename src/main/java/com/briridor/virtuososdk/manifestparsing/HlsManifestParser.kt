package com.briridor.virtuososdk.manifestparsing

import android.text.TextUtils
import app.hls.patterns.UrlUtils
import app.clock.Logger
import app.clock.ManifestHashCalculator
import app.clock.NetworkConfig
import com.briridor.virtuososdk.ads.refresh.AdRefreshRecord as AdDefinition
import com.briridor.virtuososdk.ads.refresh.AdDefinitionParser
import com.briridor.virtuososdk.internal.impl.hlsparser.HLSStreamParser
import com.briridor.virtuososdk.internal.impl.hlsparser.PlaylistParser
import com.briridor.virtuososdk.internal.impl.manifeststream.MasterManifestStream
import com.briridor.virtuososdk.internal.impl.manifeststream.ManifestStream
import com.briridor.virtuososdk.internal.impl.manifeststream.ManifestType
import com.briridor.virtuososdk.internal.impl.manifeststream.PlaceholderStream
import com.briridor.virtuososdk.internal.impl.manifeststream.StreamItemProcessingStatus
import com.briridor.virtuososdk.internal.impl.manifeststream.VariantVideoStream
import com.briridor.virtuososdk.utility.CommonUtil
import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.util.Scanner
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okio.BufferedSource
import okio.buffer
import okio.source

/**
 * A Virtuoso manifest parser. It has a top-level manifest file, and may reference a variety of
 * sub files.
 *
 * @property originalManifestURL the initial url that was provided for download
 * @property trackSelector the selector which describes which sub-manifests should be downloaded.
 * @property observer the observer which receives the results of the parsing.
 * @property ioDispatcher a Dispatcher for handling IO work, defaults to Dispatchers.IO, is open for
 * testing.
 *
 */
internal open class HlsManifestParser internal constructor(
    private val originalManifestURL: URL,
    assetUuid: String,
    val trackSelector:BaseHlsStreamSelector,
    val observer: HlsPlaylistHandler,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    /**
     * The current url being traversed. This starts out the same as originalManifestURL, but may diverge if
     * there is some sort of chain of redirection.
     */
    var currentManifestURL: URL = originalManifestURL
        private set
    /**
     * This represents the 'top-level' manifest that is parsed.
     */
    val manifestStream_: MasterManifestStream = MasterManifestStream(originalManifestURL.toString(), assetUuid, trackSelector.isAllowVideoless, trackSelector.rankOffset)
    /**
     * The stream items which are found in the manifest and being parsed.
     */
    val manifestItems: MutableList<ManifestStream> = ArrayList<ManifestStream>()

    /**
     * The DAI Ad definition, if the manifest URL returned one.
     */
    var adDefinition: AdDefinition? = null
        private set
    /**
     * Fetches a manifest source at the original manifest URL.
     * This will handle ad replacement as well, and may switch the
     * @see [currentManifestURL] to a new url, if the manifest is replaced.
     */
    private fun fetchManifest(): ParserConnection {
        // The Uplynk lookup runs before any fetch, so currentManifestURL can differ from
        // originalManifestURL even without an HTTP redirect.
        currentManifestURL = resolveUplynkRedirect(originalManifestURL)

        var conn  = openConnection(currentManifestURL)
        var code = conn.responseCode
        if (code != HttpURLConnection.HTTP_OK) {
            // errorCode is set only for responses other than 200 and 201, and it takes precedence
            // over the HTTP status when choosing the failure.
            if (conn.errorCode >0){
                throw HLSParseException(conn.errorCode, "Custom error")
            }
            when (code) {
                // A 405 on GET is treated as a DAI ad endpoint; it is retried as POST, and only a
                // 201 is accepted.
                HttpURLConnection.HTTP_BAD_METHOD -> { // DAI Ad manifest
                    conn = openConnection(currentManifestURL, "POST")
                    code = conn.responseCode
                    if (code != HttpURLConnection.HTTP_CREATED) {
                        throw IOException("Cannot parse url, request failed with code $code")
                    }
                    conn  = resolveAdManifest(conn)
                }
                else -> {
                    throw IOException("Cannot parse url, request failed with code $code")
                }
            }
        }
        val conUrl = conn.connectedUrl
        // if there is an updated url, we suggest that the host has replaced/updated the manifest we're going to get
        if (conUrl != null && originalManifestURL.toString() != conUrl.toString()) {
            currentManifestURL = conUrl
            // master stream updates its base path
            manifestStream_.basePath = UrlUtils.getBaseUrl(currentManifestURL.toString())
        }
        return conn
    }

    /**
     * Detects if the connection resolves to an Ad Definition (a json document)
     * and if so parses it and opens a connection to the real Master Manifest URL.
     */
    private fun resolveAdManifest(conn: ParserConnection): ParserConnection  {
        try {
            val src = conn.source ?: throw IOException("Source missing from connection for peek")
            // peek() does not consume, so a non-JSON response can still be read from the start.
            // Fewer than four bytes throws EOFException, an IOException, which leads to the
            // fallback below.
            val next =  src.peek().readUtf8(4)
            if (next.startsWith("{")) { // the response is a json ad definition
                // use() closes the ad definition source once it is parsed; the connection to the
                // master URL is returned instead.
                return src.use { res ->
                    adDefinition = AdDefinitionParser().parse(res, currentManifestURL.toString())
                    val definition = adDefinition
                        ?: throw HLSParseException(3, "Invalid DAI Ad document")
                    val masterUrl = definition.masterUrl
                    if (TextUtils.isEmpty(masterUrl))
                        throw HLSParseException(3, "DAI Ad definitions do not have a valid master manifest url")

                    openConnection(URL(masterUrl))

                }
            }
        } catch (io: IOException) {
            try {
                conn.source?.close()
                conn.httpConnection?.disconnect()
            } catch (ignored: IOException) {
                // a fresh connection is opened below
            }
            // Any IOException, including one from opening the master URL, ends in a fresh GET of
            // currentManifestURL.
            return openConnection(currentManifestURL)
        }
        // Not JSON: the same connection is returned, with its source still unread.
        return conn
    }

    private fun openConnection(url: URL, httpMethod: String?  = null): ParserConnection {
        val conn: HttpURLConnection = NetworkConfig.SecureConnector.openConnection(url)
        if (httpMethod != null) {
            conn.requestMethod = httpMethod
        }
        // Reading responseCode connects. Only 200 and 201 get a source and a connectedUrl; other
        // codes get a null source and an errorCode from checkUnauthorized.
        val responseCode = conn.responseCode
        var errorCode = 0
        var source: BufferedSource? = null
        var connectedUrl: URL? = null
        if (responseCode == HttpURLConnection.HTTP_CREATED || responseCode == HttpURLConnection.HTTP_OK) {
            // After connecting, conn.url is the final URL if redirects were followed.
            connectedUrl = conn.url
            val input = conn.inputStream
            source = input.source().buffer()
        } else {
            errorCode = CommonUtil.checkUnauthorized(conn)
        }
        return ParserConnection(responseCode, source, conn, errorCode,connectedUrl)
    }

    /**
     * Parses a sub manifest, getting the child components.
     * @param stream The stream to process.
     */
    private suspend fun processSubManifest(stream: ManifestStream) {
        try {
            val conn = openConnection(URL(stream.sourceUrl))
            val responseCode = conn.responseCode
            if (responseCode != HttpURLConnection.HTTP_OK) {
                if (conn.errorCode >0){
                    throw HLSParseException(conn.errorCode, "Custom error")
                }
                throw IOException("Could not open url: ${stream.sourceUrl}")
            }
            // basePath changes only when the fetch ended at a URL other than sourceUrl, so
            // relative entries resolve against the redirected location.
            conn.connectedUrl?.let { urlVal ->
                if (stream.sourceUrl != urlVal.toString()) {
                    stream.basePath = UrlUtils.getBaseUrl(urlVal.toString())
                }
            }
            val source = conn.source ?: throw IOException("Manifest not available from http connection: ${conn.connectedUrl}")
            source.use { results ->
                val peek = results.peek()
                // Scanning stops at the first EXT-X-STREAM-INF or EXT-X-MEDIA tag, or at
                // EXT-X-PLAYLIST-TYPE. A STREAM-INF or MEDIA tag before PLAYLIST-TYPE sends the
                // manifest to processSecondaryManifest; otherwise it goes to processPlaylist.
                // Because the scan reads a peek, both parsers still start at the first line.
                var isMaster = true
                var line = peek.readUtf8Line()
                while (line != null) {
                    if (line.startsWith("#EXT-X-STREAM-INF") || line.startsWith("#EXT-X-MEDIA:")) {
                        isMaster = false
                        break
                    } else if (line.startsWith("#EXT-X-PLAYLIST-TYPE")) {
                        break
                    }
                    line = peek.readUtf8Line()
                }
                val manifestStreams = if (isMaster) {
                    processPlaylist(stream, results)
                } else {
                    processSecondaryManifest(stream, results)
                }
                observer.addVariant(stream, manifestStreams)
            }
        } catch (m: MalformedURLException) {
            // Code 5 covers a sourceUrl that cannot be made into a URL; the message lists the
            // stream's segmentUrls.
            throw HLSParseException(
                5,
                "EXT-X-MEDIA malformed URI: ${stream.segmentUrls.joinToString(",")}"
            )
        }
    }

    /**
     * Using the playlist parser, parse a variant manifest.
     * @param stream The inflated ManifestStream item, used to register segments.
     * @return result of the parsing.
     */
    private suspend fun processPlaylist(stream: ManifestStream, source: BufferedSource): List<String> {
        val p = PlaylistParser(source, stream, trackSelector.isAllowVideoless, trackSelector.rankOffset)
        val result = p.parse()
        if (!result.isSuccess) {
            throw HLSParseException(3, result.errorMessage)
        }
        return p.playlistLines
    }

    /**
     * Checks to see if this is a redirected Uplynk url, and if so, returns the resolved index
     * file
     */
    private fun resolveUplynkRedirect(url:URL):URL {
        val host = url.host
        // Only uplynk.com hosts whose file part contains "html" are fetched as a redirect page;
        // any other URL is returned unchanged.
        if (host.contains("uplynk.com")){
            val filename = url.file
            if (filename.contains("html")){
                try {
                    val redirCon = openConnection(url)
                    val src = redirCon.source ?: throw IOException("Failed to connect to uplynk URL: ${redirCon.responseCode}")
                    src.use { s ->
                        val sb = StringBuffer()
                        var line = s.readUtf8Line()
                        while (line != null) {
                            // readUtf8Line strips line breaks, so the page is joined into one line
                            // before scanning.
                            sb.append(line)
                            line = s.readUtf8Line()
                        }
                        val scanner = Scanner(sb.toString())
                        // The first token is everything before the marker. With "'" as the
                        // delimiter, the next token is "var main_url = ", and the one after is the
                        // quoted value. For example, "x var main_url = 'A';" gives A.
                        scanner.useDelimiter("var main_url = '")
                        scanner.next()
                        scanner.useDelimiter("'")
                        scanner.next()
                        val next = scanner.next()
                        return URL(next)
                    }
                }catch(e:MalformedURLException) {
                    throw IOException("Failed to parse URL from uplynk")
                }catch(e:NoSuchElementException) {
                    throw IOException("Failed to parse URL from uplynk")
                }

            }
        }
        return url
    }

    /** Some lines mark points where manifest stream items should be expanded.
     * This performs that expansion. */
    @Suppress("LoopWithTooManyJumpStatements")
    private fun expandStreamItems(flat: List<String>, extracted: List<ManifestStream>): List<String> {
        val output = ArrayList<String>()
        for (l in flat) {
            if (l.startsWith("//MANIFEST_STREAM_ITEM=")) {
                // 23 is the length of "//MANIFEST_STREAM_ITEM=", so the rest of the line is the
                // uuid.
                val uuid = l.substring(23)
                // A marker whose uuid matches no extracted item is dropped and adds no lines.
                val str = extracted.firstOrNull {it.uuid == uuid }
                str?. let {
                    output.addAll(it.segmentUrls)
                }
            } else {
                output.add(l)
            }
        }
        return output
    }
    /**
     * Parses a secondary manifest, such as a bitrate playlist or an alternate, collecting the
     * stream items it references and processing each enabled one in turn.
     * @param stream the stream item this information will be added to.
     * @param results the source which contains the manifest data
     * @return the manifest lines, with the stream items expanded.
     */
    @Suppress("ExperimentalCoroutineApi")
    private suspend fun processSecondaryManifest(stream: ManifestStream, results:BufferedSource): List<String> = coroutineScope {
        val extracted = ArrayList<ManifestStream>()
        val m = HLSStreamParser(results, stream, trackSelector.isAllowVideoless, trackSelector.rankOffset)
        // The collector cancels itself when this stream's own item comes back, unless it is a
        // placeholder. Every other item is kept as a child.
        val subManifestsJob = launch {
            m.streamFlow.collect {
                if (it.uuid == stream.uuid && stream !is PlaceholderStream) {
                    this.cancel()
                }
                else extracted.add(it)
            }

        }
        val resultState = async { m.parse() }
        val result = resultState.await()
        // Joining makes extracted complete before the result is checked, including when parsing
        // failed.
        subManifestsJob.join()
        if (!result.isSuccess) {
            throw HLSParseException(3, result.errorMessage)
        }
        stream.status = StreamItemProcessingStatus.ParseComplete
        val combined = ArrayList<ManifestStream>(extracted)
        // if this manifest has no bitrate streams, add copies of the enabled
        // top-level bitrate streams
        if (extracted.none { it.manifestType == ManifestType.ManifestTypeBitrate }) {
            // Copies are used so that selecting streams for this manifest does not change the
            // enabled state of the top-level items.
            val copies = manifestItems.filter { it.manifestType  == ManifestType.ManifestTypeBitrate && it.isEnabled() }.map { it.copy() }
            combined.addAll(copies)
        }
        // call select streams method to select downloads of this manifest's streams.
        trackSelector.selectStreams(combined)
        // process the sub-manifest of each enabled stream.
        extracted.filter { it.isEnabled() }.forEach { processSubManifest(it) }
        expandStreamItems(m.outputLines, extracted)
    }

    /**
     * Top level manifest parsing.
     */

    suspend fun processTopLevelManifest(conn: ParserConnection): List<String> = coroutineScope {
        val source = conn.source ?: throw IOException("Manifest not available from http connection: ${conn.connectedUrl}")
        source.use{
            val m = HLSStreamParser(source, manifestStream_, trackSelector.isAllowVideoless, trackSelector.rankOffset)
            val manifestLines = ArrayList<String>()
            // manifestLines holds only the lines emitted before the top-level stream itself comes
            // back; this job is cancelled at that point.
            val collectOriginalManifestJob = launch {
                m.lineFlow.collect {
                    manifestLines.add(it)
                }
            }
            // collect the stream items; stop once the top-level stream itself comes back,
            // unless it is a placeholder.
            val subManifestsJob = launch {
                m.streamFlow.collect{
                    if (it.uuid == manifestStream_.uuid && it !is PlaceholderStream) {
                        this.cancel()
                        collectOriginalManifestJob.cancelAndJoin()
                    }
                    else manifestItems.add(it)
                }
            }

            val resultState = async { m.parse() }
            val result = resultState.await()
            // The stream job must finish before manifestItems is read by the caller.
            subManifestsJob.join()
            if (!result.isSuccess) {
                throw HLSParseException(3, result.errorMessage)
            }
            manifestStream_.status = StreamItemProcessingStatus.ParseComplete
            observer.setTags(manifestLines)
            // A null outputLines is reported as an IOException, which maps to code 2.
            m.outputLines ?: throw IOException("Manifest not available from http connection: ${conn.connectedUrl}")
        }
    }
    /**
     * This handles the loop of asset processing.
     */
    fun processHLSAssetFromManifest(): ParserResult  {
        // This blocks the calling thread until parsing and the hash job below have both finished.
        val result: ParserResult? = runBlocking(ioDispatcher) {
            try {
                val next = fetchManifest()
                val topLevel = processTopLevelManifest(next)
                // The hash is computed alongside the rest of the parse, from the URL after any
                // redirect. runBlocking waits for it even on the early "no content" returns.
                launch() {
                    val hashCalculator = ManifestHashCalculator()
                    val hash = hashCalculator.calculateHashForManifestUrl(currentManifestURL.toString())
                    observer.addTag(hash)
                }
                if (manifestItems.isEmpty()) {
                    return@runBlocking ParserResult(4, "no content")
                }
                // a placeholder stream as the first item carries the segments itself
                val topLevelStream = manifestItems[0]
                // A placeholder first item means the top-level manifest is itself a media
                // playlist, so its segments are registered directly.
                if (topLevelStream is PlaceholderStream) {
                    if (topLevelStream.segments.size > 0) {
                        observer.addVariant(topLevelStream, emptyList())
                    } else {
                        return@runBlocking ParserResult(4, "no content")
                    }
                } else {
                    trackSelector.selectStreams(manifestItems)
                    // hand the non-bitrate streams to the observer
                    observer.setStreams(manifestItems.filter { it.manifestType != ManifestType.ManifestTypeBitrate })
                    // counts the enabled items; none means there is no content.
                    var validItemCount = 0
                    // Streams with a master, or with no sourceUrl, still count as enabled content,
                    // but they are not fetched.
                    manifestItems.filter { it.isEnabled()}.forEach { manifestStream: ManifestStream ->
                            validItemCount++
                            if ((manifestStream is VariantVideoStream && manifestStream.hasMaster()) || manifestStream.sourceUrl.isEmpty()) {
                                // streams with a master or without a source url are not fetched here.
                                return@forEach // kotlin's version of continue
                            }
                            // this method does the recursive descent.
                            processSubManifest(manifestStream)
                            // One processed stream without segments fails the whole asset.
                            if (manifestStream.segments.isEmpty()) {
                                return@runBlocking ParserResult(4, "no content")
                            }
                        }
                    if (validItemCount == 0) {
                        return@runBlocking ParserResult(4, "no content")
                    }
                }

                // expand any last remaining streams.
                val expanded = expandStreamItems(topLevel, manifestItems)
                adDefinition?.let { d ->
                    observer.setAdBreaks(d)
                }
                // onParseComplete runs before the local manifest lines are written.
                onParseComplete()
                observer.writeLines(expanded)
                return@runBlocking ParserResult(0, "Success")
            } catch (e: HLSParseException) {
                Logger.log("Parse exception in manifest parsing: ${e.message}")
                // Codes: 0 success, 2 I/O failure, 4 no content; HLSParseException carries its own
                // code.
                return@runBlocking ParserResult(e.errorCode, e.message ?: "No message")
            } catch (e: IOException) {
                Logger.log("IOException in manifest parsing: ${e.message}")
                return@runBlocking ParserResult(2, e.message
                    ?: "No message")
            }
        }
        // 6 is returned only if the block produced no result.
        return result ?: ParserResult(6, "Completed with invalid state")
    }

    /**
     * Can be overridden to provide additional parsing logic. Called before the local manifest is generated.
     */
    open fun onParseComplete() {
        /* intentional no-op */
    }
}
