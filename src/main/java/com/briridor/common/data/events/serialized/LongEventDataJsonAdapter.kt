/*
 * Reads and writes LongEventData as a JSON object holding one required long under lData, skipping
 * any other keys on read. The class is built directly from that single value, with no defaults
 * path.
 */
package com.briridor.common.data.events.serialized

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class LongEventDataJsonAdapter(moshi: Moshi) : JsonAdapter<LongEventData>() {

    private val options: JsonReader.Options = JsonReader.Options.of("lData")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType, emptySet(), "lData")

    override fun fromJson(reader: JsonReader): LongEventData {
        reader.beginObject()
        var lData: Long? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // An explicit null fails here; an absent key fails after the loop, once
                    // endObject has consumed the object.
                    lData = longAdapter.fromJson(reader)
                    if (lData == null) {
                        throw Util.unexpectedNull("lData",
                            "lData", reader)
                    }
                }
            }
        }
        reader.endObject()
        if (lData == null) {
            throw Util.missingProperty("lData",
                "lData", reader)
        }
        return LongEventData(lData)
    }

    /**
     * A null value throws rather than being written as JSON null.
     */
    override fun toJson(writer: JsonWriter, value: LongEventData?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("lData")
        longAdapter.toJson(writer, value.lData)
        writer.endObject()
    }

    override fun toString(): String {
        // 35 is the exact length of the result: the 21-character prefix, the 13-character type
        // name and the closing parenthesis.
        return StringBuilder(35).append("GeneratedJsonAdapter(").append("LongEventData").append(')').toString()
    }
}
