/*
 * Converts a heartbeat request payload to and from a JSON object with the keys "delay" and
 * "request_header". Reading walks the object once, matching each name against the option list and
 * handing the value to the Moshi adapter for that field's type. Writing emits both keys in a fixed
 * order. Keys missing from the input keep the values a newly constructed payload already holds,
 * while an explicit JSON null for either key is rejected.
 */
package com.briridor.common.comms.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

internal class HeartbeatRequestPayloadJsonAdapter(moshi: Moshi) : JsonAdapter<HeartbeatRequestPayload>() {

    /**
     * selectName returns a key's position in this list, or -1 for an unknown key.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("delay", "request_header")

    private val delayAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "delay")

    private val requestHeaderAdapter: JsonAdapter<Map<String, Any?>> = moshi.adapter(Types.newParameterizedType(MutableMap::class.java, String::class.java, Any::class.java), emptySet(), "request_header")

    override fun toString(): String = "GeneratedJsonAdapter(HeartbeatRequestPayload)"

    override fun fromJson(reader: JsonReader): HeartbeatRequestPayload {
        var delay: Int? = null
        var request_header: Map<String, Any?>? = null

        reader.beginObject()
        while (reader.hasNext()) {
            var index = reader.selectName(options)
            when (index) {
                0 ->
                    delay = delayAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("delay", "delay", reader)

                1 ->
                    request_header = requestHeaderAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("request_header", "request_header", reader)

                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // The payload comes from its no-argument constructor, and only fields seen in the input
        // are overwritten; for example {"delay":5} sets delay to 5 and leaves requestHeader at its
        // initial value.
        val result = HeartbeatRequestPayload()
        result.delay = delay ?: result.delay
        result.requestHeader = request_header ?: result.requestHeader
        return result
    }

    override fun toJson(writer: JsonWriter, value: HeartbeatRequestPayload?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("delay")
        delayAdapter.toJson(writer, value.delay)

        writer.name("request_header")
        requestHeaderAdapter.toJson(writer, value.requestHeader)

        writer.endObject()
    }
}
