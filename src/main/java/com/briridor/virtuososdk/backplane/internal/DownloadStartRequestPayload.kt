/*
 * Defines the JSON body of the pre-download permission check. Defaults let any field be missing,
 * and the property mad is sent under the key asset_mad.
 */
package com.briridor.virtuososdk.backplane.internal

import com.briridor.common.comms.internal.RequestPayload
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal class DownloadStartRequestPayload(
        @Json(name = "asset") val asset: String = "",
        @Json(name = "uuid") val uuid: String = "",
        @Json(name = "asset_mad") var mad: Int = 0
) : RequestPayload()
