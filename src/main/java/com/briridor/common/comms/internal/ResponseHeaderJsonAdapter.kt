/*
 * Converts ResponseHeader to and from a JSON object with Moshi: fromJson reads the three keys in
 * any order, skipping unknown ones, and rejects a null or missing value for any of them, while
 * toJson writes them back in options order.
 */
package com.briridor.common.comms.internal

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class ResponseHeaderJsonAdapter(moshi: Moshi) : JsonAdapter<ResponseHeader>() {
    /**
     * selectName returns a position in this list, so indexes 0, 1 and 2 must stay matched to the
     * timestamp, code and response branches.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("timestamp", "response_code", "response_string")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType!!,
        emptySet(), "timestamp")

    /**
     * Looked up for the primitive int type; the name argument is only a lookup error hint.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType!!,
        emptySet(), "code")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "response")

    /**
     * 36 is the exact length: 21 for GeneratedJsonAdapter(, 14 for ResponseHeader and 1 for the
     * parenthesis.
     */
    override fun toString(): String = buildString(36) {
        append("GeneratedJsonAdapter(").append("ResponseHeader").append(')')
    }

    override fun fromJson(reader: JsonReader): ResponseHeader {
        reader.beginObject()
        var timestamp: Long? = null
        var code: Int? = null
        // Error messages report these local names with the JSON keys, so a null response_code
        // raises unexpectedNull naming code, not responseCode.
        var response: String? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    timestamp = longAdapter.fromJson(reader)
                    if (timestamp == null) {
                        throw Util.unexpectedNull("timestamp",
                            "timestamp", reader)
                    }
                }
                1 -> {
                    code = intAdapter.fromJson(reader)
                    if (code == null) {
                        throw Util.unexpectedNull("code", "response_code",
                            reader)
                    }
                }
                2 -> {
                    response = stringAdapter.fromJson(reader)
                    if (response == null) {
                        throw Util.unexpectedNull("response", "response_string",
                            reader)
                    }
                }
            }
        }
        // After the object closes, any key never seen leaves its local null and raises
        // missingProperty, checked in the order timestamp, code, response.
        reader.endObject()
        if (timestamp == null) {
            throw Util.missingProperty("timestamp", "timestamp", reader)
        }
        if (code == null) {
            throw Util.missingProperty("code", "response_code", reader)
        }
        if (response == null) {
            throw Util.missingProperty("response", "response_string", reader)
        }
        return ResponseHeader(
            timestamp = timestamp,
            responseCode = code,
            responseString = response
        )
    }

    /**
     * A null header throws instead of writing JSON null; wrapping the adapter with nullSafe() is
     * needed for nullable values.
     */
    override fun toJson(writer: JsonWriter, header: ResponseHeader?) {
        if (header == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("timestamp")
        longAdapter.toJson(writer, header.timestamp)
        writer.name("response_code")
        intAdapter.toJson(writer, header.responseCode)
        writer.name("response_string")
        stringAdapter.toJson(writer, header.responseString)
        writer.endObject()
    }
}
