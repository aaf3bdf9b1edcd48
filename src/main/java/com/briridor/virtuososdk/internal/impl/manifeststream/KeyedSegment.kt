/*
 * A key entry kept as a flagged, zero-duration segment exposing keyFormat.
 */
package com.briridor.virtuososdk.internal.impl.manifeststream

class KeyedSegment(index: Int , segmentUrl: String, keyId: String, val keyFormat: String, keyFormatVersions : String): MediaSegment(index, segmentUrl ,
        0.0f,flagged = true)
