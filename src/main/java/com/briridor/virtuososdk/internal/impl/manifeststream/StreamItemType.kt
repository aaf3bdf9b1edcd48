package com.briridor.virtuososdk.internal.impl.manifeststream

/**
 * Where an HLS stream item comes from: the top-level (master) manifest of the asset, or a playlist it
 * references.
 */
enum class StreamItemType {
    MainManifest,
    SubManifest
}
