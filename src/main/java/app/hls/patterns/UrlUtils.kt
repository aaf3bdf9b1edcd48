package app.hls.patterns

import java.net.URI
import java.net.URL

/**
 * URL helpers of the manifest parsers (HLS and DASH): base paths, resolving relative references and file names.
 */
object UrlUtils {

    /**
     * The base path of a manifest URL: everything up to and including the last '/' of its path, without query
     * or fragment. "https://h/a/b/master.m3u8?t=1" gives "https://h/a/b/".
     */
    @JvmStatic
    fun getBaseUrl(url: String): String {
        val end = url.indexOfAny(charArrayOf('?', '#')).let { if (it < 0) url.length else it }
        val path = url.substring(0, end)
        val slash = path.lastIndexOf('/')
        // keep "scheme://host/" when there is no path at all
        val schemeEnd = path.indexOf("://")
        return if (slash < 0 || (schemeEnd >= 0 && slash < schemeEnd + 3)) "$path/" else path.substring(0, slash + 1)
    }

    /**
     * Resolves a reference against a base (RFC 3986): "seg1.ts" against "https://h/a/" gives "https://h/a/seg1.ts",
     * "/x/seg1.ts" gives "https://h/x/seg1.ts"; an absolute reference is returned as it is.
     */
    @JvmStatic
    fun resolve(base: String, reference: String): String {
        return try {
            URI(base).resolve(URI(reference.trim())).toString()
        } catch (e: Exception) {
            // characters that java.net.URI refuses (such as spaces or braces): fall back to URL's own rules
            URL(URL(base), reference.trim()).toString()
        }
    }

    /**
     * The last path segment of a URL or path, without query or fragment: "https://h/a/k.key?x=1" gives "k.key".
     */
    @JvmStatic
    fun fileName(url: String): String {
        val end = url.indexOfAny(charArrayOf('?', '#')).let { if (it < 0) url.length else it }
        val path = url.substring(0, end).trimEnd('/')
        return path.substring(path.lastIndexOf('/') + 1)
    }

    /**
     * Checks that a base URL can address media on its own (SegmentBase byte ranges are read from it): it must be
     * an absolute http(s) URL.
     * @throws IllegalArgumentException when it is not
     */
    @JvmStatic
    fun verifyBaseUrl(baseUrl: String?) {
        val url = try {
            URL(baseUrl)
        } catch (e: Exception) {
            throw IllegalArgumentException("Invalid BaseURL: $baseUrl", e)
        }
        if (url.protocol != "http" && url.protocol != "https") {
            throw IllegalArgumentException("Invalid BaseURL: $baseUrl")
        }
    }
}
