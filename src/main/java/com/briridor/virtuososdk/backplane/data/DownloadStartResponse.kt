/*
 * Models the start-download server reply: a header, limits, and download counts for the asset and
 * for the account. It converts the reply to and from JSON through one lazily built Moshi adapter
 * kept in the companion. parseResponse turns a reply string into the object, and createSampleJson
 * builds a placeholder reply and serializes it.
 */
package com.briridor.virtuososdk.backplane.data

import com.briridor.common.comms.internal.ResponseHeader
import app.clock.Logger
import com.squareup.moshi.Json
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonClass
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi

/**
 * The JSON Response format for the server response of Start Download request.
 */

@JsonClass(generateAdapter = true)internal data class DownloadStartResponse(
        @Json(name = "response_header")
        val header: ResponseHeader,
        @Json(name = "download_allowed")
        val downloadAllowed: Boolean,
        @Json(name = "account_max")
        val accountMax: Long,
        @Json(name = "asset_max")
        val assetMax: Long,
        @Json(name = "copies_max")
        val copiesMax: Long,
        @Json(name = "asset")
        val asset: AssetDownloadInfoData,
        @Json(name = "account")
        val account: DownloadInfoData
) {
    companion object {
        /**
         * lazy builds the Moshi instance and its adapter on first use and reuses them for every
         * later call.
         */
        private val responseAdapter = lazy { Moshi.Builder().build().adapter(DownloadStartResponse::class.java) }
        private val adapter: JsonAdapter<DownloadStartResponse> get() = responseAdapter.value

        fun createSampleJson(responseCode: Int = -10000,
                             accountTotalDownloads: Int = Int.MIN_VALUE,
                             assetTotalDownloads: Int = Int.MIN_VALUE): String {

            // Every limit field is Int.MIN_VALUE widened to Long (-2147483648), both download
            // lists are empty and downloadAllowed is false.
            val data = DownloadStartResponse(
                    ResponseHeader(System.currentTimeMillis(), responseCode, ""),
                    downloadAllowed = false,
                    accountMax = Int.MIN_VALUE.toLong(),
                    assetMax = Int.MIN_VALUE.toLong(),
                    copiesMax = Int.MIN_VALUE.toLong(), AssetDownloadInfoData(assetTotalDownloads, emptyList()),
                    DownloadInfoData(accountTotalDownloads, emptyList())
            )
            return adapter.toJson(data)
        }

        fun parseResponse(json: String): DownloadStartResponse {
            return try {
                adapter.fromJson(json)!!
            } catch (e: JsonDataException) {
                Logger.e(e)
                throw IllegalArgumentException("Invalid json in server response: ${e.message}")
            }
        }

    }
}
