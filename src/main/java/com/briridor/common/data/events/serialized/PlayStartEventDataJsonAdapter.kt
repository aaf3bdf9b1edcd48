/*
 * Converts PlayStartEventData to and from a JSON object holding one required number under "ttff".
 * Reading matches each name against a one-entry option table, decodes the match with a Moshi
 * Double adapter and skips every other name and value. Writing emits only that key. A read fails
 * rather than building an instance without ttff.
 */
package com.briridor.common.data.events.serialized

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class PlayStartEventDataJsonAdapter(
    moshi: Moshi
) : JsonAdapter<PlayStartEventData>() {

    private val options: JsonReader.Options =
        JsonReader.Options.of("ttff")

    private val ttffAdapter: JsonAdapter<Double> =
        moshi.adapter(Double::class.java, emptySet(), "ttff")

    override fun fromJson(reader: JsonReader): PlayStartEventData? {
        var ttff: Double? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // An explicit JSON null fails here; a missing key gets past the loop and fails
                    // when the object is built.
                    ttff = ttffAdapter.fromJson(reader) ?: throw Util.unexpectedNull("ttff", "ttff", reader)
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        return PlayStartEventData(
            ttff = ttff ?: throw Util.missingProperty("ttff", "ttff", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: PlayStartEventData?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("ttff")
        ttffAdapter.toJson(writer, value_.ttff)
        writer.endObject()
    }

    override fun toString(): String {
        // Capacity 40 is the exact output length: the 21-character prefix, the 18-character class
        // name and the closing parenthesis.
        return StringBuilder(40).apply { append("GeneratedJsonAdapter(").append("PlayStartEventData").append(')') }.toString()
    }
}
