/*
 * Media segment that passes index, url, duration and byte range to Segment and adds a flagged
 * marker and local file fields.
 */
package com.briridor.virtuososdk.internal.impl.manifeststream

import app.manifest.types.Segment

/**
 * Byte range defaults of -1 are forwarded as given. flagged is exposed to Java as isFlagged, and
 * localFileHint stays mutable after construction.
 */
open class MediaSegment @JvmOverloads constructor(index: Int , segmentUrl: String, duration : Float,
                                                  @get:JvmName("isFlagged") val flagged: Boolean = false,
                                                  endMarker: Boolean = false,
                                                  initData: Boolean = false,
                                                  var localFileHint : String = "",
                                                  byteRangeOffset: Int = -1, byteRangeLength: Int = -1,
                                                  encryptionType: Int = 0,
                                                  language: String = "",
                                                  private var localFilePath: String = ""): Segment(index,segmentUrl, duration,byteRangeOffset, byteRangeLength)
