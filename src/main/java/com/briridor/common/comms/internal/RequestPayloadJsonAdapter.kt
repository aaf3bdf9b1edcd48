/*
 * Converts RequestPayload to and from JSON by hand in the shape Moshi's code generator produces,
 * with request_header as the only property. Reading builds a fresh RequestPayload, whose
 * initializer fills a default header from stored settings, and then replaces that header with the
 * parsed map when one was present. Writing emits just that map.
 */
package com.briridor.common.comms.internal

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.io.IOException

internal class RequestPayloadJsonAdapter(moshi: Moshi) : JsonAdapter<RequestPayload>() {
    private val options: JsonReader.Options = JsonReader.Options.of("request_header")
    private val headerAdapter: JsonAdapter<MutableMap<String, Any>> = moshi.adapter(
        Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java),
        emptySet(),
        "request_header")
    override fun toString(): String =
        StringBuilder(36).apply { append("GeneratedJsonAdapter("); append("RequestPayload");append(')') }.toString()

    override fun fromJson(reader: JsonReader): RequestPayload {
        reader.beginObject()
        var header: MutableMap<String, Any>? = null
        while (reader.hasNext()) {
            val index = reader.selectName(options)
            // Unknown names are skipped together with their values, so extra fields in the input
            // are ignored.
            if (index == -1) {
                reader.skipName()
                reader.skipValue()
                continue
            } else when (index) {
                // An explicit JSON null for request_header throws instead of falling back to the
                // default header.
                0 ->
                    header = headerAdapter.fromJson(reader) ?: throw Util.unexpectedNull("request_header", "request_header", reader)
            }
        }
        reader.endObject()
        return RequestPayload().apply {
            // When the key is absent, the header built by the constructor is kept, so an input of
            // {} yields the full default header.
            this.header = header ?: this.header
        }
    }

    @Throws(IOException::class)
    override fun toJson(writer: JsonWriter, payload: RequestPayload?) {
        // Null payloads are rejected here; wrapping the adapter with nullSafe() makes it write a
        // JSON null instead.
        if (payload == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("request_header")
        headerAdapter.toJson(writer, payload.header)

        writer.endObject()
    }
}
