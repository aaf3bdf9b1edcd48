/*
 * Sends a list of viewed assets as a Backplane request: buildPayload wraps the list in an
 * AssetsRequestPayload and serializes it to JSON, and path names the endpoint.
 */
package com.briridor.virtuososdk.backplane.internal

import com.briridor.common.comms.internal.BackplaneRequest
import com.briridor.virtuososdk.backplane.data.AssetData
import com.squareup.moshi.Moshi

internal class AssetsViewedRequest(private val compList: List<AssetData>) : BackplaneRequest() {
    companion object {
        private val assetsPayloadAdapter = lazy {
            Moshi.Builder().build().adapter(
                AssetsRequestPayload::class.java);
        }

        private val payloadAdapter get() = assetsPayloadAdapter.value
    }

    override fun buildPayload() : String {
        val payloadObj = AssetsRequestPayload(compList)
        return payloadAdapter.toJson(payloadObj)
    }
    override fun path() : String {
        return "Subscriptions/client/logAssetsViewed"
    }
}
