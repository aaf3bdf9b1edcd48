/*
 * Builds the JSON body for a sync request to "Analytics/client/sync" from the constructor's asset
 * lists, push registration and analytics flag, using one shared Moshi adapter. Its timing
 * accessors pass through the inherited BackplaneRequest getters.
 */
package com.briridor.common.comms.internal

import com.briridor.common.comms.PushRegistrationData
import com.briridor.common.comms.data.SyncRequestPayload
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi

internal class SyncRequestEvent(private val currentAssets: List<String>, private val permittedAssets: List<String>, private val pushRegistration: PushRegistrationData?, private val analyticsEnabled: Boolean) : BackplaneRequest() {

    override fun buildPayload(): String {
        // The payload takes its arguments in its own positional order, with the analytics flag
        // first.
        return syncPayloadAdapter.toJson(SyncRequestPayload(analyticsEnabled, currentAssets, permittedAssets, pushRegistration))
    }

    fun requestStartTime(): Long = getRequestTime()

    fun requestEndTime(): Long = getResponseTime()

    fun requestDuration(): Long = getEndElapsedTime()

    override fun path(): String = "Analytics/client/sync"

    companion object {
        /**
         * The adapter is built on first use, and Kotlin's lazy synchronizes that first access by
         * default; every instance then reuses it.
         */
        private val syncPayloadAdapterLazy = lazy { Moshi.Builder().build().adapter(SyncRequestPayload::class.java) }
        private val syncPayloadAdapter: JsonAdapter<SyncRequestPayload> get() = syncPayloadAdapterLazy.value
    }
}
