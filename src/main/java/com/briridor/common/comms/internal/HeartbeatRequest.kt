/*
 * Sends a heartbeat: the payload is a default HeartbeatRequestPayload serialized by one lazily
 * built Moshi adapter shared across instances, and sendIfSuccessful filters the response by its
 * status.
 */
package com.briridor.common.comms.internal

import android.content.Context
import com.briridor.common.comms.data.HeartbeatRequestPayload
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import okhttp3.Response

/**
 * @internal
 * Heartbeat request.
 */
internal class HeartbeatRequest : BackplaneRequest() {

    companion object HeartbeatCompanion {
        private val heartBeatPayloadAdapter = lazy { Moshi.Builder().build().adapter(
            HeartbeatRequestPayload::class.java)
        }

        private fun heartbeatAdapter() : JsonAdapter<HeartbeatRequestPayload> {
            return heartBeatPayloadAdapter.value
        }
    }

    override fun path(): String = "Subscriptions/client/heartbeat"

    override fun buildPayload(): String = heartbeatAdapter().toJson(HeartbeatRequestPayload())

    fun sendIfSuccessful(context: Context): Response? {
        return executeRequest(context)?.let {
            // Failed responses are closed here, releasing their body, so null means either
            // executeRequest gave null or the status was not successful.
            if (it.isSuccessful) it else { it.close(); null }
        }
    }

}
