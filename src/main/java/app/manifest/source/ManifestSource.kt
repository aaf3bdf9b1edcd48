package app.manifest.source

/**
 * The body of a fetched manifest, as the manifest hash parsers read it.
 */
typealias ManifestSource = okio.BufferedSource
