/*
 * Holds the DownloadEndData list for a download-complete request, together with the inherited
 * request header.
 */
package com.briridor.virtuososdk.backplane.internal

import com.briridor.common.comms.internal.RequestPayload
import com.briridor.virtuososdk.backplane.data.DownloadEndData
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class DownloadEndRequestPayload(completionList: List<DownloadEndData> = emptyList()) : RequestPayload() {
    /**
     * The Kotlin property is compList, but in JSON it appears under completion_list.
     */
    @Json(name = "completion_list")
    var compList : List<DownloadEndData> = completionList
}
