package com.briridor.virtuososdk.internal.impl.manifeststream

/**
 * Parsing state of a stream item: Continuing until the parser has read the whole of its playlist, then
 * ParseComplete.
 */
enum class StreamItemProcessingStatus {
    Continuing,
    ParseComplete
}
