package com.briridor.common.data.events.serialized

import e.h.a.g_2
import e.h.a.i_2

/**
 * No property has a default, so the adapter requires all three keys when reading.
 */
@i_2(generateAdapter = true)
internal data class DownloadCompleteEventData(
        @g_2(name = "lData") val lData: Long,
        @g_2(name = "asset_duration") val assetDuration: Long,
        @g_2(name = "download_elapse") val downloadElapse: Double
)
