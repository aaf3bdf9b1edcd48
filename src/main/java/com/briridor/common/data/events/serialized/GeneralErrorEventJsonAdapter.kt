/*
 * Converts GeneralErrorEvent to and from a ten-key JSON object. The nested event data goes to the
 * adapter Moshi supplies for GeneralErrorEventData, and scalar values go to built-in adapters.
 * fromJson requires event_data and treats the other nine keys as optional, clearing one mask bit
 * for each optional key it finds and rejecting explicit nulls for all of them. If all nine were
 * seen it calls the primary constructor directly; otherwise a defaults constructor, looked up by
 * reflection once and cached, receives the mask so that missing properties get their defaults.
 * toJson writes all ten keys in a fixed order.
 */
package com.briridor.common.data.events.serialized

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class GeneralErrorEventJsonAdapter(moshi: Moshi) : JsonAdapter<GeneralErrorEvent>() {

    /**
     * A key's position here is its branch number in fromJson, and positions 1 to 9 map to mask
     * bits 0x2 to 0x200, one bit per position, so any reordering must keep all three in step.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("event_data", "event_name", "event_custom", "uuid",
        "timestamp", "user_id", "application_state", "device_type", "operating_system", "bearer")

    private val eventDataAdapter: JsonAdapter<GeneralErrorEventData> = moshi.adapter(GeneralErrorEventData::class.java,
        emptySet(), "extraData")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
        emptySet(), "event")

    /**
     * Primitive boolean and long adapters back custom and timestamp, which are read into non-null
     * locals rather than nullable ones.
     */
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType, emptySet(), "custom")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType, emptySet(), "timestamp")

    /**
     * Set on the first read that lacks an optional key and reused afterwards; a race between
     * threads only repeats the lookup.
     */
    @Volatile
    private var constructorRef: Constructor<GeneralErrorEvent>? = null

    override fun fromJson(reader: JsonReader): GeneralErrorEvent {
        // These are primitive placeholders because reflection cannot pass null to the
        // constructor's boolean and long parameters. When their keys are absent, the mask bits
        // stay set so that the constructor's defaults apply instead.
        var custom = false
        var timestamp: Long = 0
        reader.beginObject()
        // Each set bit marks a property left to its default value
        var mask0 = -1
        var extraData: GeneralErrorEventData? = null
        var event: String? = null
        var uuid: String? = null
        var userId: String? = null
        var appState: String? = null
        var deviceType: String? = null
        var os: String? = null
        var bearer: String? = null
        // Unknown keys are skipped and a repeated key overwrites the earlier value; a mask bit,
        // once cleared, stays cleared.
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    extraData = eventDataAdapter.fromJson(reader)
                    // event_data has no mask bit, since bit 0 is never cleared, and its absence
                    // fails after the loop.
                    if (extraData == null) {
                        throw Util.unexpectedNull("extraData",
                            "event_data", reader)
                    }
                }
                1 -> {
                    event = stringAdapter.fromJson(reader)
                    if (event == null) {
                        throw Util.unexpectedNull("event",
                            "event_name", reader)
                    }
                    mask0 = mask0 and 0x2.inv()
                }
                2 -> {
                    // The elvis throw rejects an explicit null, which could not be stored in the
                    // non-null primitive local.
                    custom = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("custom",
                        "event_custom", reader)
                    mask0 = mask0 and 0x4.inv()
                }
                3 -> {
                    uuid = stringAdapter.fromJson(reader)
                    if (uuid == null) {
                        throw Util.unexpectedNull("uuid",
                            "uuid", reader)
                    }
                    mask0 = mask0 and 0x8.inv()
                }
                4 -> {
                    timestamp = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("timestamp",
                        "timestamp", reader)
                    mask0 = mask0 and 0x10.inv()
                }
                5 -> {
                    userId = stringAdapter.fromJson(reader)
                    if (userId == null) {
                        throw Util.unexpectedNull("userId",
                            "user_id", reader)
                    }
                    mask0 = mask0 and 0x20.inv()
                }
                6 -> {
                    appState = stringAdapter.fromJson(reader)
                    if (appState == null) {
                        throw Util.unexpectedNull("appState",
                            "application_state", reader)
                    }
                    mask0 = mask0 and 0x40.inv()
                }
                7 -> {
                    deviceType = stringAdapter.fromJson(reader)
                    if (deviceType == null) {
                        throw Util.unexpectedNull("deviceType",
                            "device_type", reader)
                    }
                    mask0 = mask0 and 0x80.inv()
                }
                8 -> {
                    os = stringAdapter.fromJson(reader)
                    if (os == null) {
                        throw Util.unexpectedNull("os",
                            "operating_system", reader)
                    }
                    mask0 = mask0 and 0x100.inv()
                }
                9 -> {
                    bearer = stringAdapter.fromJson(reader)
                    if (bearer == null) {
                        throw Util.unexpectedNull("bearer",
                            "bearer", reader)
                    }
                    mask0 = mask0 and 0x200.inv()
                }
            }
        }
        reader.endObject()
        // Checked after endObject, so a missing nested object is reported only after the whole
        // outer object has been read.
        if (extraData == null) {
            throw Util.missingProperty("extraData",
                "event_data", reader)
        }
        // -1023 is -1 with bits 0x2 through 0x200 cleared (0x3FE = 1022), so every optional key
        // was present; each cast below then holds because every branch rejected null.
        if (mask0 == -1023) {
            return GeneralErrorEvent(
                extraData = extraData,
                event = event as String,
                custom = custom,
                uuid = uuid as String,
                timestamp = timestamp,
                userId = userId as String,
                appState = appState as String,
                deviceType = deviceType as String,
                os = os as String,
                bearer = bearer as String
            )
        }
        // The parameter list matches the ten properties, followed by the int mask and the marker
        // type that selects the defaults constructor.
        val localConstructor: Constructor<GeneralErrorEvent> = this.constructorRef
            ?: GeneralErrorEvent::class.java.getDeclaredConstructor(GeneralErrorEventData::class.java,
                String::class.java, Boolean::class.javaPrimitiveType, String::class.java,
                Long::class.javaPrimitiveType, String::class.java, String::class.java, String::class.java,
                String::class.java, String::class.java, Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
        // Example: JSON with only event_data and event_name gives mask0 = -1 and not 0x2 = -3. The
        // bits still set for custom through bearer let those properties take their defaults
        // instead of the null strings and the false and 0 placeholders passed here.
        return localConstructor.newInstance(
            extraData,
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
            null
        )
    }

    /**
     * Rejects a null value with an exception instead of writing JSON null; callers that need null
     * use nullSafe.
     */
    override fun toJson(writer: JsonWriter, value: GeneralErrorEvent?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("event_data")
        // The nested object is written through the same delegated adapter that reads it, so both
        // directions share one format.
        eventDataAdapter.toJson(writer, value.extraData)
        writer.name("event_name")
        stringAdapter.toJson(writer, value.event)
        writer.name("event_custom")
        booleanAdapter.toJson(writer, value.custom)
        writer.name("uuid")
        stringAdapter.toJson(writer, value.uuid)
        writer.name("timestamp")
        longAdapter.toJson(writer, value.timestamp)
        writer.name("user_id")
        stringAdapter.toJson(writer, value.userId)
        writer.name("application_state")
        stringAdapter.toJson(writer, value.appState)
        writer.name("device_type")
        stringAdapter.toJson(writer, value.deviceType)
        writer.name("operating_system")
        stringAdapter.toJson(writer, value.os)
        writer.name("bearer")
        stringAdapter.toJson(writer, value.bearer)
        writer.endObject()
    }

    override fun toString(): String {
        // 39 is the exact length of the result: the 21-character prefix, the 17-character type
        // name and the closing parenthesis.
        return StringBuilder(39).append("GeneratedJsonAdapter(").append("GeneralErrorEvent").append(')').toString()
    }
}
