/*
 * Carries the result of opening a manifest URL: response code, optional body source, connection,
 * error code and final URL.
 */
package manifest.parser

import okio.BufferedSource
import java.net.HttpURLConnection
import java.net.URL

data class ParserConnection(
    val responseCode: Int,
    val source: BufferedSource?,
    val httpConnection: HttpURLConnection?,
    val errorCode: Int,
    val connectedURL: URL?
)
