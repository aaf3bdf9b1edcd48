/*
 * Posts a list of events to the log-events endpoint, serialising them through a Moshi adapter that
 * has the event adapter registered.
 */
package com.briridor.common.comms.internal

import android.content.Context
import app.events.Event
import com.briridor.common.comms.data.LogEventsRequestPayload
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi

internal class LogEventsRequest(private val events: List<Event>, context: Context): BackplaneRequest() {
    companion object {

        /**
         * Registering EventAdapter lets Moshi write the Event list; the adapter is built once on
         * first use and shared by all instances.
         */
        private val eventPayloadAdapterLazy: Lazy<JsonAdapter<LogEventsRequestPayload>> = lazy {
            val moshiBuilder = Moshi.Builder()
            moshiBuilder.add(LogEventsRequestPayload.EventAdapter())
            val moshi = moshiBuilder.build()
            moshi.adapter(LogEventsRequestPayload::class.java)
        }

        internal fun getEventPayloadAdapter(): JsonAdapter<LogEventsRequestPayload> = eventPayloadAdapterLazy.value
    }

    /**
     * A fresh payload is filled with the list given at construction on each call.
     */
    override fun buildPayload(): String {
        val payload = LogEventsRequestPayload().apply {
            this.eventList = this@LogEventsRequest.events
        }

        return getEventPayloadAdapter().toJson(payload)
    }

    override fun path(): String = "Analytics/client/logevents"
}
