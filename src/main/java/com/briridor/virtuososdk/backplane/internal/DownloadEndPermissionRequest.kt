/*
 * Builds the Backplane request sent when downloads complete: buildPayload wraps the
 * DownloadEndData list in a DownloadEndRequestPayload and turns it into JSON, and path gives the
 * endpoint it is posted to.
 */
package com.briridor.virtuososdk.backplane.internal

import com.briridor.common.comms.internal.BackplaneRequest
import com.briridor.virtuososdk.backplane.data.DownloadEndData
import com.squareup.moshi.Moshi

internal class DownloadEndPermissionRequest(private val completionList : List<DownloadEndData>) : BackplaneRequest() {
    companion object {
        /**
         * This is created lazily on the first buildPayload call and then reused by all instances,
         * because it lives in the companion object.
         */
        private val downloadPayloadAdapter = lazy {
            Moshi.Builder().build().adapter(
                DownloadEndRequestPayload::class.java);
        }

        private val payloadAdapter get() = downloadPayloadAdapter.value
    }

    override fun buildPayload() : String {
        val payloadObj = DownloadEndRequestPayload(completionList)
        return payloadAdapter.toJson(payloadObj)
    }

    override fun path() : String {
        return "Subscriptions/client/checkPermissionOnDownloadComplete"
    }
}
