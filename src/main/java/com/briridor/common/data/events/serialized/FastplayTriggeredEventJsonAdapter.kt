/*
 * Converts FastplayTriggeredEvent to and from JSON for Moshi. Reading walks the object once,
 * matching each key to an index in options and decoding it with a per-type adapter, while a
 * bitmask records which defaulted fields were seen. When all of them appeared the public
 * constructor is called; otherwise the Kotlin defaults constructor is found by reflection, cached
 * in constructorRef, and given the mask so it fills in the rest. Writing emits all eleven keys in
 * a fixed order.
 */
package com.briridor.common.data.events.serialized

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class FastplayTriggeredEventJsonAdapter(moshi: Moshi) : JsonAdapter<FastplayTriggeredEvent>() {

    /**
     * Holds the reflectively found defaults constructor after its first lookup, so later reads
     * that lack some field skip the getDeclaredConstructor call; volatile makes a stored value
     * visible to other threads.
     */
    @Volatile
    private var constructorRef: Constructor<FastplayTriggeredEvent>? = null

    /**
     * Key order here must match the when branches in fromJson, since selectName returns the
     * position of the matched key, or -1 for any other key.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "asset_id", "asset_uuid", "event_name", "event_custom", "uuid", "timestamp", "user_id",
        "application_state", "device_type", "operating_system", "bearer"
    )

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "assetId")
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "assetUuid")
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(), "custom")
    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(), "timestamp")

    override fun fromJson(reader: JsonReader): FastplayTriggeredEvent {
        // custom and timestamp start as placeholders; if their keys never arrive, their mask bits
        // stay set and the defaults constructor ignores these values.
        var custom: Boolean = false
        var timestamp: Long = 0L
        // Each cleared bit marks a parameter with a default value that was present in the JSON
        var mask0 = -1
        var bearer: String? = null
        var assetId: String? = null
        var assetUuid: String? = null
        var event: String? = null
        var os: String? = null
        // Holds the value of the uuid key.
        var device: String? = null
        var appState: String? = null
        var deviceType: String? = null
        var userId: String? = null

        reader.beginObject()
        while(reader.hasNext()) {
            when(reader.selectName(options)) {
                // asset_id must be present and non-null: an explicit null throws here, and a
                // missing key throws when the object is built.
                0 -> assetId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("assetId", "asset_id", reader)
                // asset_uuid accepts null and stays null if absent, as it has no default.
                1 -> assetUuid = nullableStringAdapter.fromJson(reader)
                2 -> {
                    event = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("event", "event_name", reader)
                    // Bit positions follow constructor parameter order, so event, the third
                    // parameter, clears 0x4; assetId and assetUuid have no defaults and their bits
                    // 0x1 and 0x2 are never cleared.
                    mask0 = mask0 and 0x4.inv()
                }
                3 -> {
                    custom = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("custom", "event_custom", reader)
                    mask0 = mask0 and 0x8.inv()
                }
                4 -> {
                    device = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("uuid", "uuid", reader)
                    mask0 = mask0 and 0x10.inv()
                }
                5 -> {
                    timestamp = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("timestamp", "timestamp", reader)
                    mask0 = mask0 and 0x20.inv()
                }
                6 -> {
                    userId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("userId", "user_id", reader)
                    mask0 = mask0 and 0x40.inv()
                }
                7 -> {
                    appState = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("appState", "application_state", reader)
                    mask0 = mask0 and 0x80.inv()
                }
                8 -> {
                    deviceType = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("deviceType", "device_type", reader)
                    mask0 = mask0 and 0x100.inv()
                }
                9 -> {
                    os = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("os", "operating_system", reader)
                    mask0 = mask0 and 0x200.inv()
                }
                10 -> {
                    bearer = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("bearer", "bearer", reader)
                    mask0 = mask0 and 0x400.inv()
                }
                -1 -> {
                    // Unknown keys are consumed together with their values so parsing continues
                    // with the next key.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // All parameters with defaults were read, so the constructor can be called directly
        if (mask0 == -2045) {
            // -2045 is -1 with bits 0x4 through 0x400 cleared, meaning all nine defaulted keys
            // were read; if bearer were missing, bit 0x400 would remain and the mask would be
            // -1021, sending control to the reflective path.
            return FastplayTriggeredEvent(
                assetId ?: throw Util.missingProperty("assetId", "asset_id", reader),
                assetUuid,
                event as String,
                custom,
                device as String,
                timestamp,
                userId as String,
                appState as String,
                deviceType as String,
                os as String,
                bearer as String
            )
        }
        // Otherwise the synthetic defaults constructor fills in the missing values
        val localConstructor: Constructor<FastplayTriggeredEvent> = this.constructorRef
            ?: FastplayTriggeredEvent::class.java.getDeclaredConstructor(
                String::class.java, String::class.java, String::class.java, Boolean::class.javaPrimitiveType,
                String::class.java, Long::class.javaPrimitiveType, String::class.java, String::class.java,
                String::class.java, String::class.java, String::class.java, Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also { this.constructorRef = it }
        // The trailing Int is the mask telling the defaults constructor which parameters to
        // replace with their defaults, and the final null fills the marker parameter.
        return localConstructor.newInstance(
            assetId ?: throw Util.missingProperty("assetId", "asset_id", reader),
            assetUuid,
            event,
            custom,
            device,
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

    override fun toJson(writer: JsonWriter, value: FastplayTriggeredEvent?) {
        // A null event cannot be written directly; the message points to nullSafe for callers that
        // need null support.
        if(value == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        // Every defaulted property is written, so reading this output back clears all nine mask
        // bits and takes the direct-constructor path.
        writer.name("asset_id")
        stringAdapter.toJson(writer, value.assetId)
        writer.name("asset_uuid")
        nullableStringAdapter.toJson(writer, value.assetUuid)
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

    override fun toString(): String = "GeneratedJsonAdapter(FastplayTriggeredEvent)"
}
