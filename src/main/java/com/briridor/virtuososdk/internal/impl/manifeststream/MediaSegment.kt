package com.briridor.virtuososdk.internal.impl.manifeststream

import app.shared.core.types.Segment

open class MediaSegment @JvmOverloads constructor(index: Int , segmentUrl: String, duration : Float,
                                                  val flagged: Boolean = false,
                                                  isLive: Boolean = false,
                                                  ignore: Boolean = false,
                                                  var localFileHint : String = "",
                                                  byteOffset: Int = -1, byteLength: Int = -1,
                                                  encryptionType: Int = 0,
                                                  private var localFilePath: String = ""): Segment(index,segmentUrl, duration,byteOffset, byteLength)
