/*
 * Reports removed downloads to Backplane. The request takes both a plain list of asset strings and
 * a detailed list of AssetData, and buildPayload joins them into a single
 * DownloadRemovedRequestPayload and serializes it to JSON. path gives the endpoint for this
 * request.
 */
package com.briridor.virtuososdk.backplane.internal

import com.briridor.common.comms.internal.BackplaneRequest
import com.briridor.virtuososdk.backplane.data.AssetData
import com.squareup.moshi.Moshi

internal class DownloadRemovedRequest(private val assetsList : List<String>,
                                      private val detailedAssetsList : List<AssetData>) : BackplaneRequest() {
    companion object {
        /**
         * The lazy delegate builds the adapter only once, the first time it is needed, and the
         * companion object shares that one adapter across all requests.
         */
        private val downloadPayloadAdapter = lazy {
            Moshi.Builder().build().adapter(
                DownloadRemovedRequestPayload::class.java);
        }

        private val payloadAdapter get() = downloadPayloadAdapter.value
    }

    override fun buildPayload() : String {
        // The argument order matters here: the string list becomes assets and the AssetData list
        // becomes assets_detailed.
        val payloadObj = DownloadRemovedRequestPayload(assetsList, detailedAssetsList)
        return payloadAdapter.toJson(payloadObj)
    }
    override fun path() : String {
        return "Subscriptions/client/downloadsRemoved"
    }
}
