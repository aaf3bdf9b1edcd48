package com.briridor.virtuososdk.internal.impl.manifeststream

/**
 * The kind of an HLS stream.
 */
enum class ManifestType {
    ManifestTypeMaster,
    ManifestTypeBitrate,
    ManifestTypeAudio,
    ManifestTypeCC,
    ManifestTypeSubtitles
}
