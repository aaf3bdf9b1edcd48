/*
 * Holds the events to upload together with the common request header, and supplies an adapter that
 * writes each event as its stored JSON text.
 */
package com.briridor.common.comms.data

import com.briridor.common.comms.internal.RequestPayload
import app.events.Event
import com.squareup.moshi.FromJson
import com.squareup.moshi.Json
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonClass
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.ToJson

@JsonClass(generateAdapter = true)
internal class LogEventsRequestPayload(
    @Json(name = "events")
    var eventList: List<Event> = arrayListOf()
) : RequestPayload() {

    /**
     * The common request header, filled when the payload is built
     */
    @Json(name = "request_header")
    var requestHeader: Map<String, Any?> = header

    /**
     * Only serializes: reading always throws, and writing copies the event's jsonData string
     * straight into the output as a raw UTF-8 value with no escaping, so that string must already
     * be valid JSON.
     */
    class EventAdapter : JsonAdapter<Event>() {
        @FromJson
        override fun fromJson(reader: JsonReader): Event? {
            throw UnsupportedOperationException("We only serialize events  to json")
        }

        @ToJson
        override fun toJson(writer: JsonWriter, value: Event?) {
            // The event's JSON text is written to the output as is
            value?.jsonData?.let { jsonData ->
                writer.valueSink().use { sink ->
                    sink.writeString(jsonData, Charsets.UTF_8)
                }
            }
        }
    }
}
