/*
 * Converts DeregisterRequestPayload to and from a JSON object with the keys "device_id" and
 * "request_header". device_id is required: a missing key raises a missing-property error, and an
 * explicit null raises an unexpected-null error. request_header is optional, but an explicit null
 * is also rejected. Keys outside these two are skipped with their values.
 */
package com.briridor.common.comms.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.io.IOException

class DeregisterRequestPayloadJsonAdapter(
    moshi: Moshi
) : JsonAdapter<DeregisterRequestPayload>() {

    private val options: JsonReader.Options = JsonReader.Options.of("device_id", "request_header")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(
        String::class.java,
        emptySet(),
        "deviceIdVal")

    private val mapStringAnyAdapter: JsonAdapter<Map<String, Any>> = moshi.adapter<Map<String, Any>>(
        Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java),
        emptySet(),
        "request_header")

    override fun toString() = "GeneratedJsonAdapter(DeregisterRequestPayload)"

    @Throws(IOException::class)
    override fun fromJson(reader: JsonReader): DeregisterRequestPayload {
        var deviceIdValValue: String? = null
        var headerValue: Map<String, Any>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> deviceIdValValue = stringAdapter.fromJson(reader) ?:
                throw Util.unexpectedNull("deviceIdVal", "device_id", reader)
                1 -> headerValue = mapStringAnyAdapter.fromJson(reader) ?:
                throw Util.unexpectedNull("request_header", "request_header", reader)
            }
        }
        reader.endObject()
        return DeregisterRequestPayload(
            deviceIdVal = deviceIdValValue ?: throw Util.missingProperty(
                "deviceIdVal",
                "device_id", reader)).apply {
            // A header that was read replaces the payload's header as a mutable copy, so it can be
            // changed later. When the key was absent, the elvis keeps the header the payload
            // already held after construction.
            header = headerValue?.toMutableMap() ?: header
        }
    }

    @Throws(IOException::class)
    override fun toJson(writer: JsonWriter, value: DeregisterRequestPayload?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("device_id")
        stringAdapter.toJson(writer, value.deviceIdVal)
        writer.name("request_header")
        // Both keys are always written, with the header going through the generic map adapter.
        mapStringAnyAdapter.toJson(writer, value.header)
        writer.endObject()
    }
}
