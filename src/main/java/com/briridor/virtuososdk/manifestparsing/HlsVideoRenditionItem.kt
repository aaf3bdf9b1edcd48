package com.briridor.virtuososdk.manifestparsing

import com.briridor.virtuososdk.client.IHLSManifestRenditionSelector

/**
 * implementation of [com.briridor.virtuososdk.client.IHLSManifestRenditionSelector.IHLSVideoRendition]
 *
 * Only the uuid is retained; the remaining values are accepted but not stored.
 */
@Suppress("UNUSED_PARAMETER")
internal class HlsVideoRenditionItem(val uuid: String,
                                     bandwidth:Int,
                                     averageBandwidth:Int,
                                     resolution:String,
                                     codecs:String,
                                     audio:String,
                                     video:String,
                                     subtitles:String,
                                     closedCaptions:String)
    : IHLSManifestRenditionSelector.IHLSVideoRendition
