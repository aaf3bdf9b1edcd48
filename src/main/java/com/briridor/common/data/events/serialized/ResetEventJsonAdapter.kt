/*
 * Converts a ResetEvent to and from a JSON object, with the nested event_data object handled by
 * its own adapter. fromJson stores each recognised key in a local variable and records in mask0
 * which defaulted parameters were supplied. If all were supplied, it builds the event with its
 * normal constructor. Otherwise it calls Kotlin's synthetic defaults constructor reflectively, so
 * absent fields get fresh values from ResetEvent's defaults. toJson always emits all ten keys.
 */
package com.briridor.common.data.events.serialized

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ResetEventJsonAdapter(moshi: Moshi) : JsonAdapter<ResetEvent>() {
    /**
     * The branch numbers in fromJson are positions in this list, so the order of these keys and
     * those branches must change together.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("event_data", "event_name", "event_custom", "uuid", "timestamp", "user_id", "application_state", "device_type", "operating_system", "bearer")

    private val stringEventDataAdapter: JsonAdapter<StringEventData> = moshi.adapter(StringEventData::class.java, emptySet(), "extraData")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "event")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(), "custom")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(), "timestamp")

    /**
     * Holds the looked-up defaults constructor after its first use so later reads skip the
     * reflection lookup; a race between threads only repeats that lookup.
     */
    @Volatile
    private var constructorRef: Constructor<ResetEvent>? = null

    /**
     * The capacity 32 is 21 characters of "GeneratedJsonAdapter(", 10 of "ResetEvent" and the
     * closing parenthesis.
     */
    override fun toString(): String = buildString(32) {
        append("GeneratedJsonAdapter(").append("ResetEvent").append(')')
    }
    override fun fromJson(reader: JsonReader): ResetEvent {
        var extraData: StringEventData? = null
        var event: String? = null
        // The false and 0L start values only keep newInstance from unboxing null into the
        // primitive boolean and long parameters; if the key is absent, the mask tells the
        // constructor to replace them.
        var custom: kotlin.Boolean? = false
        var uuid: String? = null
        var timestamp: kotlin.Long? = 0L
        var userId: String? = null
        var appState: String? = null
        var deviceType: String? = null
        var os: String? = null
        var bearer: String? = null
        // Bit i stands for constructor parameter i. Reading event_name through bearer clears bits
        // 1 to 9, and bit 0 for extraData stays set because it has no default.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // event_data has no mask bit, so its absence is caught only after the loop, by
                // missingProperty in either branch.
                0 -> extraData = stringEventDataAdapter.fromJson(reader)?: throw Util.unexpectedNull("extraData", "event_data", reader)
                1 -> {
                    event = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("event", "event_name", reader)
                    mask0 = mask0 and 0x00000002.inv()
                }
                2 -> {
                    custom = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("custom", "event_custom", reader)
                    mask0 = mask0 and 0x00000004.inv()
                }
                3 -> {
                    uuid = stringAdapter.fromJson(reader)?: throw Util.unexpectedNull("uuid", "uuid", reader)
                    mask0 = mask0 and 0x00000008.inv()
                }
                4 -> {
                    timestamp = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("timestamp", "timestamp", reader)
                    mask0 = mask0 and 0x00000010.inv()
                }
                5 -> {
                    userId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("userId", "user_id", reader)
                    mask0 = mask0 and 0x00000020.inv()
                }
                6 -> {
                    appState = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("appState", "application_state", reader)
                    mask0 = mask0 and 0x00000040.inv()
                }
                7 -> {
                    deviceType = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("deviceType", "device_type", reader)
                    mask0 = mask0 and 0x00000080.inv()
                }
                8 -> {
                    os = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("os", "operating_system", reader)
                    mask0 = mask0 and 0x00000100.inv()
                }
                9 -> {
                    bearer = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("bearer", "bearer", reader)
                    mask0 = mask0 and 0x00000200.inv()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // 0xfffffc01 is all bits set except 1 to 9, so it matches only when every defaulted key
        // appeared. JSON with only event_data and bearer gives 0xfffffdff and goes to the
        // reflective path.
        if (mask0 == 0xfffffc01.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            return ResetEvent(
                extraData = extraData ?: throw Util.missingProperty("extraData", "event_data", reader),
                event = event!!,
                custom = custom!!,
                uuid = uuid!!,
                timestamp = timestamp!!,
                userId = userId!!,
                appState = appState!!,
                deviceType = deviceType!!,
                os = os!!,
                bearer = bearer!!
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            val localConstructor: Constructor<ResetEvent> = this.constructorRef ?:
                    ResetEvent::class.java.getDeclaredConstructor(StringEventData::class.java, String::class.java,
                            Boolean::class.javaPrimitiveType, String::class.java, Long::class.javaPrimitiveType,
                            String::class.java, String::class.java, String::class.java, String::class.java,
                            String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it
            }
            // The mask and the null marker fill the two trailing parameters of the synthetic
            // constructor, which computes a default for every parameter whose bit is still set.
            return localConstructor.newInstance(
                extraData ?: throw Util.missingProperty("extraData", "event_data", reader),
                event,
                custom,
                uuid,
                timestamp,
                userId,
                appState,
                deviceType,
                os,
                bearer,
                mask0,
                /* DefaultConstructorMarker */ null)
        }
    }

    /**
     * Writes the keys in the same order as the options list. Passing a null event throws instead
     * of writing a JSON null.
     */
    override fun toJson(writer: JsonWriter, value_: ResetEvent?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("event_data")
        stringEventDataAdapter.toJson(writer, value_.extraData)
        writer.name("event_name")
        stringAdapter.toJson(writer, value_.event)
        writer.name("event_custom")
        booleanAdapter.toJson(writer, value_.custom)
        writer.name("uuid")
        stringAdapter.toJson(writer, value_.uuid)
        writer.name("timestamp")
        longAdapter.toJson(writer, value_.timestamp)
        writer.name("user_id")
        stringAdapter.toJson(writer, value_.userId)
        writer.name("application_state")
        stringAdapter.toJson(writer, value_.appState)
        writer.name("device_type")
        stringAdapter.toJson(writer, value_.deviceType)
        writer.name("operating_system")
        stringAdapter.toJson(writer, value_.os)
        writer.name("bearer")
        stringAdapter.toJson(writer, value_.bearer)
        writer.endObject()
    }
}
