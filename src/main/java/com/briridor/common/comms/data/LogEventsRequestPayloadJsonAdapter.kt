/*
 * Converts a log events request payload to and from a JSON object with the keys "events" and
 * "request_header". Reading collects each known field and uses a bitmask to track which defaulted
 * constructor parameters were absent. It then builds the payload either directly or through
 * Kotlin's default-arguments constructor, and finally overwrites the header if the input had one.
 * Writing emits both keys in a fixed order and throws on a null payload.
 */
package com.briridor.common.comms.data

import app.events.Event
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class LogEventsRequestPayloadJsonAdapter(moshi: Moshi) : JsonAdapter<LogEventsRequestPayload>() {

    private val options: JsonReader.Options = JsonReader.Options.of("events", "request_header")

    private val eventListAdapter: JsonAdapter<List<Event>> = moshi.adapter(Types.newParameterizedType(MutableList::class.java, Event::class.java), emptySet(), "eventList")

    private val requestHeaderAdapter: JsonAdapter<Map<String, Any?>> = moshi.adapter(Types.newParameterizedType(MutableMap::class.java, String::class.java, Any::class.java), emptySet(), "request_header")

    /**
     * Looked up on first need and then reused; two threads may both look it up, which only repeats
     * the same reflection.
     */
    @Volatile
    private var mostSpecificConstructor: Constructor<LogEventsRequestPayload>? = null

    override fun toString(): String = "GeneratedJsonAdapter(LogEventsRequestPayload)"

    override fun fromJson(reader: JsonReader): LogEventsRequestPayload {
        // Every bit starts set, meaning each defaulted parameter should take its default; bit 0
        // stands for eventList.
        var mask: Int = -1
        var eventList: List<Event>? = null
        var request_header: Map<String, Any?>? = null

        reader.beginObject()
        while (reader.hasNext()) {
            var index = reader.selectName(options)
            when (index) {
                0 -> {
                    eventList = eventListAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("eventList", "events", reader)
                    mask = mask and 0xfffffffe.toInt()
                }
                1 -> request_header = requestHeaderAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("request_header", "request_header", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        var result: LogEventsRequestPayload
        // -2 means only bit 0 was cleared, so every defaulted parameter has a value and the
        // ordinary constructor can be called.
        if (mask == -2) {
            result = LogEventsRequestPayload(
                    eventList = eventList!!)
        } else {
            var localConstructor: Constructor<LogEventsRequestPayload>? = mostSpecificConstructor
            if (localConstructor == null) {
                localConstructor = LogEventsRequestPayload::class.java.getDeclaredConstructor(List::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
                mostSpecificConstructor = localConstructor
            }
            // The constructor takes the arguments, the mask and a marker; with no "events" key the
            // mask stays -1, eventList is passed as null, and the set bit 0 makes it default to an
            // empty list.
            result = localConstructor.newInstance(eventList, mask, null)
        }
        result.requestHeader = request_header ?: result.requestHeader
        return result
    }

    override fun toJson(writer: JsonWriter, value: LogEventsRequestPayload?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("events")
        eventListAdapter.toJson(writer, value.eventList)

        writer.name("request_header")
        requestHeaderAdapter.toJson(writer, value.requestHeader)

        writer.endObject()
    }
}
