/*
 * Moshi adapter that maps StringEventData to and from a JSON object with a single sData key,
 * reading every name first and constructing the object only after the object closes.
 */
package com.briridor.common.data.events.serialized

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class StringEventDataJsonAdapter(moshi: Moshi) : JsonAdapter<StringEventData>() {
    private val options: JsonReader.Options = JsonReader.Options.of("sData")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(
        String::class.java,
        emptySet(),
        "sData"
    )

    override fun fromJson(reader: JsonReader): StringEventData {
        reader.beginObject()

        var stringData: String? = null
        while (reader.hasNext()) {
            // The only index in options is 0, so every other name, -1, is skipped together with
            // its value.
            when (reader.selectName(this.options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> stringData =
                    stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sData", "sData", reader)
            }
        }
        reader.endObject()
        // Ending without sData, as for {} or {"x":1}, throws missingProperty; a null sData has
        // already thrown unexpectedNull while reading.
        return StringEventData(sData = stringData
            ?: throw Util.missingProperty("sData", "sData", reader))
    }

    override fun toJson(writer: JsonWriter, value: StringEventData?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("sData")
        stringAdapter.toJson(writer, value.sData)
        writer.endObject()
    }

    /**
     * 37 matches the result's length: 21 for the prefix, 15 for the class name and 1 for the
     * parenthesis.
     */
    override fun toString(): String = buildString(37) {
            append("GeneratedJsonAdapter(")
            append("StringEventData")
            append(')')
        }
}
