package com.briridor.virtuososdk.backplane.internal

import com.briridor.common.comms.internal.RequestPayload
import com.briridor.virtuososdk.backplane.data.AssetData
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * AssetsRequest
 * This wrapper is used to post the completion_list to Backplane.
 */
@JsonClass(generateAdapter = true)
class AssetsRequestPayload(compList : List<AssetData> = emptyList()) : RequestPayload() {
    /**
     * Sent under the key "completion_list". When that key is absent, the adapter keeps this empty
     * default.
     */
    @Json(name = "completion_list")
    var completionList : List<AssetData> = compList
}
