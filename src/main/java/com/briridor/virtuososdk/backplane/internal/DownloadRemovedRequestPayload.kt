/*
 * Carries removed downloads in two forms, a list of asset strings under assets and a list of
 * AssetData under assets_detailed; both lists default to empty, and the inherited request header
 * goes with them.
 */
package com.briridor.virtuososdk.backplane.internal

import com.briridor.common.comms.internal.RequestPayload
import com.briridor.virtuososdk.backplane.data.AssetData
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class DownloadRemovedRequestPayload(assetsList : List<String> = emptyList(),
                                    detailedAssetsList : List<AssetData> = emptyList()) : RequestPayload() {
    @Json(name = "assets")
    var assetList : List<String> = assetsList
    @Json(name = "assets_detailed")
    var detailedList : List<AssetData> = detailedAssetsList
}
