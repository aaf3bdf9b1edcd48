/*
 * Converts PushRegistrationData to and from a JSON object with the keys "service" and "token",
 * using one String adapter for both. While reading, a bit mask records which keys appeared. With
 * both present the constructor is called directly; otherwise a cached reflective constructor that
 * takes the mask fills the missing fields with their defaults. An explicit JSON null for either
 * key is rejected, and writing always emits both keys.
 */
package com.briridor.common.comms

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.io.IOException
import java.lang.reflect.Constructor

class PushRegistrationDataJsonAdapter(
    moshi: Moshi
) : JsonAdapter<PushRegistrationData>() {

    private val options: JsonReader.Options = JsonReader.Options.of("service", "token")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(
        String::class.java,
        emptySet(),
        "service")

    @Volatile
    private var constructorRef: Constructor<PushRegistrationData>? = null

    override fun toString() = "GeneratedJsonAdapter(PushRegistrationData)"

    @Throws(IOException::class)
    override fun fromJson(reader: JsonReader): PushRegistrationData {
        var serviceVal: String? = null
        var tokenVal: String? = null
        // A set bit marks a constructor parameter that keeps its default value
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    serviceVal = stringAdapter.fromJson(reader)
                    if (serviceVal == null) {
                        throw Util.unexpectedNull("service", "service", reader)
                    }
                    mask0 = mask0 and 0x00000001.inv()
                }
                1 -> {
                    tokenVal = stringAdapter.fromJson(reader)
                    if (tokenVal == null) {
                        throw Util.unexpectedNull("token", "token", reader)
                    }
                    mask0 = mask0 and 0x00000002.inv()
                }
            }
        }
        reader.endObject()
        // If both bits were cleared, mask0 is ~3, which is -4, and the casts hold because a null
        // value would already have thrown. Example: {"token":"x"} turns -1 into ~2, which is -3,
        // so the reflective path runs and service takes its default.
        return if (mask0 == 0x00000003.inv()) {
            PushRegistrationData(
                service = serviceVal as String,
                token = tokenVal as String)
        } else {
            val localConstructor = constructorRef ?:
            PushRegistrationData::class.java.getDeclaredConstructor(
                String::class.java,
                String::class.java,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                    constructorRef = it
                }
            // The trailing null fills the marker parameter. Each parameter whose bit is still set
            // gets its declared default instead of the null passed for it.
            localConstructor.newInstance(
                serviceVal,
                tokenVal,
                mask0,
                null)
        }
    }

    @Throws(IOException::class)
    override fun toJson(writer: JsonWriter, value: PushRegistrationData?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("service")
        stringAdapter.toJson(writer, value.service)
        writer.name("token")
        stringAdapter.toJson(writer, value.token)
        writer.endObject()
    }
}
