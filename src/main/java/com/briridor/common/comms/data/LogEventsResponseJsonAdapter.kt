/*
 * Turns a LogEventsResponse to and from JSON by reading members into locals and skipping unknown
 * names. The header must be present and non-null. event_error passes straight through, so an
 * absent member and a null member both leave errors null.
 */
package com.briridor.common.comms.data

import com.briridor.common.comms.internal.ResponseHeader
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

/**
 * Moshi adapter for LogEventsResponse. response_header is required; event_error may be absent or null.
 */
internal class LogEventsResponseJsonAdapter(moshi: Moshi) : JsonAdapter<LogEventsResponse>() {

    /**
     * Index 0 is response_header and index 1 is event_error. selectName returns -1 for any other
     * name.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("response_header", "event_error")

    private val responseHeaderAdapter: JsonAdapter<ResponseHeader> =
        moshi.adapter(ResponseHeader::class.java, emptySet(), "header")

    /**
     * This adapter is typed as nullable, so a JSON null for event_error is taken as it is rather
     * than raising an error.
     */
    private val nullableListOfLogEventResponseItemAdapter: JsonAdapter<List<LogEventResponseItem>?> =
        moshi.adapter(Types.newParameterizedType(List::class.java, LogEventResponseItem::class.java), emptySet(), "errors")

    /**
     * 21 characters of "GeneratedJsonAdapter(", 17 of "LogEventsResponse" and 1 of ")" give the
     * capacity of 39.
     */
    override fun toString(): String = buildString(39) {
        append("GeneratedJsonAdapter(").append("LogEventsResponse").append(')')
    }

    override fun fromJson(reader: JsonReader): LogEventsResponse {
        var header: ResponseHeader? = null
        var errors: List<LogEventResponseItem>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> header = responseHeaderAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("header", "response_header", reader)
                // There is no null check here. A later event_error, even a null one, replaces an
                // earlier one.
                1 -> errors = nullableListOfLogEventResponseItemAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it and its value.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Only the header is checked for absence. errors stays null when event_error never
        // appeared.
        return LogEventsResponse(
            header = header ?: throw Util.missingProperty("header", "response_header", reader),
            errors = errors
        )
    }

    /**
     * The event_error name is always written. A null errors list is still handed to the nullable
     * list adapter after it.
     */
    override fun toJson(writer: JsonWriter, value_: LogEventsResponse?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("response_header")
        responseHeaderAdapter.toJson(writer, value_.header)
        writer.name("event_error")
        nullableListOfLogEventResponseItemAdapter.toJson(writer, value_.errors)
        writer.endObject()
    }
}
