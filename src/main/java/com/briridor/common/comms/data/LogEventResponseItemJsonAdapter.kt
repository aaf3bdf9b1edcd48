/*
 * Reads and writes a log event response item as a JSON object with the string keys "event_uuid"
 * and "error_reason". Both fields are required, so reading fails if either is missing or null, and
 * unknown keys are skipped. Writing always emits both keys in that order.
 */
package com.briridor.common.comms.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class LogEventResponseItemJsonAdapter(moshi: Moshi) : JsonAdapter<LogEventResponseItem>() {

    private val options: JsonReader.Options = JsonReader.Options.of("event_uuid", "error_reason")

    /**
     * One String adapter serves both fields because they share a type.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "eventUuid")

    override fun toString(): String = "GeneratedJsonAdapter(LogEventResponseItem)"

    override fun fromJson(reader: JsonReader): LogEventResponseItem? {
        var eventUuid: String? = null
        var errorReason: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            var index = reader.selectName(options)
            when (index) {
                // An explicit JSON null throws at once, and the error names both the property and
                // its JSON key.
                0 -> eventUuid = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("eventUuid", "event_uuid", reader)
                1 -> errorReason = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("errorReason", "error_reason", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A key that never appeared is reported here, after the whole object has been read, so
        // {"event_uuid":"a"} fails on error_reason.
        return LogEventResponseItem(
                eventUuid = eventUuid ?: throw Util.missingProperty("eventUuid", "event_uuid", reader),
                errorReason = errorReason ?: throw Util.missingProperty("errorReason", "error_reason", reader))
    }

    override fun toJson(writer: JsonWriter, value: LogEventResponseItem?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("event_uuid")
        stringAdapter.toJson(writer, value.eventUuid)

        writer.name("error_reason")
        stringAdapter.toJson(writer, value.errorReason)

        writer.endObject()
    }
}
