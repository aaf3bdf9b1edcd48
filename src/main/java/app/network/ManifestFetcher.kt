package app.network

import manifest.parser.ManifestHashParser

/**
 * Where the manifest hash parsers open their connections: [fetcher] opens a manifest URL and hands back the
 * response code, the body source and the URL finally reached.
 */
object ManifestFetcher {

    @JvmStatic
    val fetcher: ManifestHashParser.Fetcher
        get() = ManifestHashParser.Fetcher
}
