/*
 * Moshi adapter that reads and writes StringAndLongEventData as a JSON object with the keys sData
 * and lData. fromJson walks the object once, matching names by index, and builds the data class
 * only after the object closes.
 */
package com.briridor.common.data.events.serialized

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class StringAndLongEventDataJsonAdapter(moshi: Moshi) : JsonAdapter<StringAndLongEventData>() {
    private val options: JsonReader.Options = JsonReader.Options.of("sData", "lData")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "sData")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(),
        "lData")

    override fun fromJson(reader: JsonReader): StringAndLongEventData {
        reader.beginObject()

        var stringData: String? = null
        var longData: Long? = null
        while (reader.hasNext()) {
            // selectName gives the key's index in options, or -1 for an unknown name, whose value
            // is skipped; a repeated key overwrites the earlier value.
            when (reader.selectName(this.options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                // A key present with a JSON null fails here at once with unexpectedNull.
                0 -> stringData = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sData", "sData", reader)
                1 -> longData = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("lData", "lData", reader)
            }
        }
        reader.endObject()
        // An absent key is reported only here, after endObject; for example {"sData":"a"} fails
        // with missingProperty for lData.
        return StringAndLongEventData(
            sData = stringData ?: throw Util.missingProperty("sData", "sData", reader),
            lData = longData ?: throw Util.missingProperty("lData", "lData", reader))
    }

    override fun toJson(writer: JsonWriter, value: StringAndLongEventData?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("sData")
        stringAdapter.toJson(writer, value.sData)
        writer.name("lData")
        longAdapter.toJson(writer, value.lData)
        writer.endObject()
    }

    /**
     * The capacity 44 is the exact length: 21 for the prefix, 22 for the class name and 1 for the
     * parenthesis.
     */
    override fun toString(): String = buildString(44) {
        append("GeneratedJsonAdapter(")
        append("StringAndLongEventData")
        append(')')
    }
}
