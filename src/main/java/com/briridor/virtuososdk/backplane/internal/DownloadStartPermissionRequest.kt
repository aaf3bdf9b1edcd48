/*
 * Builds the backplane request that asks whether a download may start. The asset, uuid and
 * asset_mad values go into a DownloadStartRequestPayload, which is serialised to JSON and sent to
 * a fixed permission-check path.
 */
package com.briridor.virtuososdk.backplane.internal

import com.briridor.common.comms.internal.BackplaneRequest
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi

internal class DownloadStartPermissionRequest (
    private val asset: String,
    private val uuid: String,
    private val assetMad: Int
) : BackplaneRequest() {
    companion object {
        /**
         * Built once on first use and shared by every instance of this request.
         */
        private val downloadPayloadAdapter: JsonAdapter<DownloadStartRequestPayload> by lazy {
            Moshi.Builder().build().adapter(DownloadStartRequestPayload::class.java)
        }
    }

    override fun buildPayload(): String {
        val objectToParse = DownloadStartRequestPayload(asset, uuid, assetMad)
        return downloadPayloadAdapter.toJson(objectToParse)
    }

    override fun path(): String {
        return "Subscriptions/client/checkPermissionPreDownloadStart"
    }
}
