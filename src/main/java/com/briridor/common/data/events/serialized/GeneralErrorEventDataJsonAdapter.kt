/*
 * Converts GeneralErrorEventData to and from a five-key JSON object with Moshi, handing each value
 * to a field adapter built once in the constructor. fromJson reads keys in any order and skips
 * unknown ones. It requires the first three keys and uses a bit mask to record which of the two
 * optional keys appeared. When both appeared it calls the primary constructor; otherwise it passes
 * the mask to a defaults constructor, which it looks up by reflection once and caches. toJson
 * writes every key, optional ones included, in a fixed order.
 */
package com.briridor.common.data.events.serialized

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class GeneralErrorEventDataJsonAdapter(moshi: Moshi) : JsonAdapter<GeneralErrorEventData>() {

    /**
     * selectName returns the position of a key in this list, so this order must match the branch
     * numbers in fromJson and the mask bits: position 3 clears 0x8 and position 4 clears 0x10.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("general_error_cause_category",
        "general_error_cause_code", "general_error_cause_description", "general_error_sample_data",
        "event_instances")

    /**
     * Shared by the cause category and the cause description, both of which reject null on read.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
        emptySet(), "causeCategory")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, emptySet(),
        "causeCode")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "sampleData")

    /**
     * Asked for the boxed Integer type so that instances can hold null, unlike the primitive
     * intAdapter used for causeCode.
     */
    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType, emptySet(), "instances")

    /**
     * Filled lazily on the first read that lacks an optional key and reused afterwards; if two
     * threads race, both may look it up and each stores the same constructor.
     */
    @Volatile
    private var constructorRef: Constructor<GeneralErrorEventData>? = null

    override fun fromJson(reader: JsonReader): GeneralErrorEventData {
        reader.beginObject()
        // Each set bit marks an optional property left to its default value
        var mask0 = -1
        var causeCategory: String? = null
        var causeCode: Int? = null
        var causeDescription: String? = null
        var sampleData: String? = null
        var instances: Int? = null
        // A repeated key overwrites the earlier value; a key not in options yields -1 and its
        // whole value is skipped.
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    causeCategory = stringAdapter.fromJson(reader)
                    // A required key that is present but null fails here, separately from an
                    // absent key, which fails only after the loop.
                    if (causeCategory == null) {
                        throw Util.unexpectedNull("causeCategory",
                            "general_error_cause_category", reader)
                    }
                }
                1 -> {
                    causeCode = intAdapter.fromJson(reader)
                    if (causeCode == null) {
                        throw Util.unexpectedNull("causeCode",
                            "general_error_cause_code", reader)
                    }
                }
                2 -> {
                    causeDescription = stringAdapter.fromJson(reader)
                    if (causeDescription == null) {
                        throw Util.unexpectedNull("causeDescription",
                            "general_error_cause_description", reader)
                    }
                }
                3 -> {
                    sampleData = nullableStringAdapter.fromJson(reader)
                    // The bit is cleared even when the value read is null, so an explicit JSON
                    // null reaches the object instead of the default.
                    mask0 = mask0 and 0x8.inv()
                }
                4 -> {
                    instances = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0x10.inv()
                }
            }
        }
        reader.endObject()
        // Absent required keys are reported only after endObject, so the whole object has been
        // consumed first.
        if (causeCategory == null) {
            throw Util.missingProperty("causeCategory",
                "general_error_cause_category", reader)
        }
        if (causeCode == null) {
            throw Util.missingProperty("causeCode",
                "general_error_cause_code", reader)
        }
        if (causeDescription == null) {
            throw Util.missingProperty("causeDescription",
                "general_error_cause_description", reader)
        }
        // -25 is -1 with bits 0x8 and 0x10 cleared (0x18 = 24), meaning both optional keys were
        // seen and no defaults are needed.
        if (mask0 == -25) {
            return GeneralErrorEventData(
                causeCategory = causeCategory,
                causeCode = causeCode,
                causeDescription = causeDescription,
                sampleData = sampleData,
                instances = instances
            )
        }
        // The parameters mirror the five properties, followed by the int mask and the marker type
        // that selects the defaults constructor.
        val localConstructor: Constructor<GeneralErrorEventData> = this.constructorRef
            ?: GeneralErrorEventData::class.java.getDeclaredConstructor(String::class.java,
                Int::class.javaPrimitiveType, String::class.java, String::class.java,
                Int::class.javaObjectType, Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
        // Example: JSON whose only optional key is sample data gives mask0 = -1 and not 0x8 = -9,
        // so bit 0x10 is still set and instances takes its default. The trailing null fills the
        // marker parameter.
        return localConstructor.newInstance(
            causeCategory,
            causeCode,
            causeDescription,
            sampleData,
            instances,
            mask0,
            null
        )
    }

    /**
     * Throws on a null value instead of writing JSON null; writing null is left to a nullSafe
     * wrapper.
     */
    override fun toJson(writer: JsonWriter, value: GeneralErrorEventData?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("general_error_cause_category")
        stringAdapter.toJson(writer, value.causeCategory)
        writer.name("general_error_cause_code")
        intAdapter.toJson(writer, value.causeCode)
        writer.name("general_error_cause_description")
        stringAdapter.toJson(writer, value.causeDescription)
        writer.name("general_error_sample_data")
        nullableStringAdapter.toJson(writer, value.sampleData)
        writer.name("event_instances")
        nullableIntAdapter.toJson(writer, value.instances)
        writer.endObject()
    }

    override fun toString(): String {
        // 43 is the exact length of the result: the 21-character prefix, the 21-character type
        // name and the closing parenthesis.
        return StringBuilder(43).append("GeneratedJsonAdapter(").append("GeneralErrorEventData").append(')').toString()
    }
}
