/*
 * Reads and writes ServerErrorResponse as a JSON object that holds only response_header. The
 * nested object is handed to the ServerErrorPayload adapter obtained from the same Moshi instance.
 */
package com.briridor.common.comms.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class ServerErrorResponseJsonAdapter(moshi: Moshi) : JsonAdapter<ServerErrorResponse>() {
    private val options: JsonReader.Options = JsonReader.Options.of("response_header")

    /**
     * The type is nullable, so "response_header": null decodes without error.
     */
    private val responseDataAdapter: JsonAdapter<ServerErrorPayload?> =
            moshi.adapter(ServerErrorPayload::class.java, emptySet(), "responseData")

    override fun toString(): kotlin.String {
        return buildString(41) {
            append("GeneratedJsonAdapter(").append("ServerErrorResponse").append(')')
        }
    }

    override fun fromJson(reader: JsonReader): ServerErrorResponse {
        var responseData: ServerErrorPayload? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // Any key other than response_header maps to -1 and is skipped along with its value.
            when (reader.selectName(options)) {
                0 -> {
                    // responseData
                    responseData = responseDataAdapter.fromJson(reader)
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return ServerErrorResponse().apply {
            // Only a non-null payload is assigned. An absent key and a null value both leave
            // responseData at its initial null.
            responseData?.let {
                this.responseData = it
            }
        }
    }

    override fun toJson(writer: JsonWriter, value_: ServerErrorResponse?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("response_header")
        // Written even when responseData is null; the nullable payload adapter decides how that
        // null is emitted.
        responseDataAdapter.toJson(writer, value_.responseData)
        writer.endObject()
    }
}
