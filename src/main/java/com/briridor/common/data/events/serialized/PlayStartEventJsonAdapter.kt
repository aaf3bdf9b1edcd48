/*
 * Reads and writes PlayStartEvent as a JSON object whose twelve snake_case keys map to the event's
 * properties. Parsing matches each name against one option table and decodes the value with a
 * per-type Moshi adapter. For each of the nine keys from event_name through bearer, it also clears
 * one bit of mask0. After the object ends, the mask chooses the constructor. If all nine were
 * seen, the primary constructor is called. Otherwise a reflectively found constructor fills
 * defaults for the unseen ones; it is looked up once and cached. Writing emits all twelve keys in
 * a fixed order.
 */
package com.briridor.common.data.events.serialized

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class PlayStartEventJsonAdapter(
    moshi: Moshi
) : JsonAdapter<PlayStartEvent>() {

    /**
     * The position of each name here is the index selectName returns below, so reordering this
     * list without renumbering the when branches would send values into the wrong properties.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("asset_id", "asset_uuid", "event_data", "event_name",
                "event_custom", "uuid", "timestamp", "user_id", "application_state",
                "device_type", "operating_system", "bearer")

    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "assetId")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "assetUuid")

    private val extraDataAdapter: JsonAdapter<PlayStartEventData> =
        moshi.adapter(PlayStartEventData::class.java, emptySet(), "extraData")

    private val customAdapter: JsonAdapter<Boolean> =
        moshi.adapter(Boolean::class.java, emptySet(), "custom")

    private val timestampAdapter: JsonAdapter<Long> =
        moshi.adapter(Long::class.java, emptySet(), "timestamp")

    @Volatile
    private var constructorRef: Constructor<PlayStartEvent>? = null

    override fun fromJson(reader: JsonReader): PlayStartEvent? {
        var assetId: String? = null
        var assetUuid: String? = null
        var extraData: PlayStartEventData? = null
        var event: String? = null
        var custom: Boolean? = false
        var uuid: String? = null
        var timestamp: Long? = 0L
        var userId: String? = null
        var appState: String? = null
        var deviceType: String? = null
        var os: String? = null
        var bearer: String? = null
        // One bit per constructor parameter, all set at the start. Reading the key for parameter n
        // clears bit n. Bits 0 to 2 (asset_id, asset_uuid, event_data) are never cleared, because
        // those keys are checked by null instead.
        var mask0: Int = -1

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> assetId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("assetId", "asset_id", reader)
                // asset_uuid is the only key that accepts a JSON null, and it leaves the mask
                // untouched.
                1 -> assetUuid = nullableStringAdapter.fromJson(reader)
                2 -> extraData = extraDataAdapter.fromJson(reader) ?: throw Util.unexpectedNull("extraData", "event_data", reader)
                3 -> {
                    event = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("event", "event_name", reader)
                    // Clears bit 3, matching event as the fourth constructor parameter.
                    mask0 = mask0 and 0x00000008.inv()
                }
                4 -> {
                    custom = customAdapter.fromJson(reader) ?: throw Util.unexpectedNull("custom", "event_custom", reader)
                    mask0 = mask0 and 0x00000010.inv()
                }
                5 -> {
                    uuid = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("uuid", "uuid", reader)
                    mask0 = mask0 and 0x00000020.inv()
                }
                6 -> {
                    timestamp = timestampAdapter.fromJson(reader) ?: throw Util.unexpectedNull("timestamp", "timestamp", reader)
                    mask0 = mask0 and 0x00000040.inv()
                }
                7 -> {
                    userId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("userId", "user_id", reader)
                    mask0 = mask0 and 0x00000080.inv()
                }
                8 -> {
                    appState = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("appState", "application_state", reader)
                    mask0 = mask0 and 0x00000100.inv()
                }
                9 -> {
                    deviceType = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("deviceType", "device_type", reader)
                    mask0 = mask0 and 0x00000200.inv()
                }
                10 -> {
                    os = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("os", "operating_system", reader)
                    mask0 = mask0 and 0x00000400.inv()
                }
                11 -> {
                    bearer = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("bearer", "bearer", reader)
                    mask0 = mask0 and 0x00000800.inv()
                }
                -1 -> {
                    // Unknown keys are dropped together with their values, so extra fields in the
                    // input do not cause a failure.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // All defaulted properties were present, so the primary constructor can be used directly.
        return if (mask0 == 0xfffff007.toInt()) {
            // Example: with every key present, bits 3 through 11 are cleared and mask0 is
            // 0xfffff007. The casts and !! here cannot fail, because each of those variables was
            // assigned a checked non-null result.
            PlayStartEvent(
                assetId = assetId ?: throw Util.missingProperty("assetId", "asset_id", reader),
                assetUuid = assetUuid,
                extraData = extraData ?: throw Util.missingProperty("extraData", "event_data", reader),
                event = event as String,
                custom = custom!!,
                uuid = uuid as String,
                timestamp = timestamp!!,
                userId = userId as String,
                appState = appState as String,
                deviceType = deviceType as String,
                os = os as String,
                bearer = bearer as String
            )
        } else {
            // Example: if only timestamp is missing, bit 6 (0x40) stays set and mask0 is
            // 0xfffff047. This branch then runs, and the constructor uses PlayStartEvent's default
            // for timestamp.
            var constructor: Constructor<PlayStartEvent>? = this.constructorRef
            if (constructor == null) {
                // The twelve property types, then an Int for the mask, then Moshi's marker type.
                // This list must match PlayStartEvent's parameters exactly, or
                // getDeclaredConstructor throws NoSuchMethodException.
                constructor = PlayStartEvent::class.java.getDeclaredConstructor(
                        String::class.java, String::class.java, PlayStartEventData::class.java,
                        String::class.java, Boolean::class.javaPrimitiveType, String::class.java,
                        Long::class.javaPrimitiveType, String::class.java, String::class.java,
                        String::class.java, String::class.java, String::class.java,
                        Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
                this.constructorRef = constructor
            }
            // assetId and extraData still fail when absent. The mask and a null marker follow the
            // twelve values.
            constructor.newInstance(assetId ?: throw Util.missingProperty("assetId", "asset_id", reader),
                    assetUuid, extraData ?: throw Util.missingProperty("extraData", "event_data", reader),
                    event, custom, uuid, timestamp, userId, appState, deviceType,
                    os, bearer, mask0, null)
        }
    }

    override fun toJson(writer: JsonWriter, value_: PlayStartEvent?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("asset_id")
        stringAdapter.toJson(writer, value_.assetId)
        writer.name("asset_uuid")
        // The one property written through the nullable adapter, since it is the only one the
        // reader lets stay null.
        nullableStringAdapter.toJson(writer, value_.assetUuid)
        writer.name("event_data")
        extraDataAdapter.toJson(writer, value_.extraData)
        writer.name("event_name")
        stringAdapter.toJson(writer, value_.event)
        writer.name("event_custom")
        customAdapter.toJson(writer, value_.custom)
        writer.name("uuid")
        stringAdapter.toJson(writer, value_.uuid)
        writer.name("timestamp")
        timestampAdapter.toJson(writer, value_.timestamp)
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

    override fun toString(): String {
        // Capacity 36 is the exact output length: the 21-character prefix, the 14-character class
        // name and the closing parenthesis.
        return StringBuilder(36).apply { append("GeneratedJsonAdapter(").append("PlayStartEvent").append(')') }.toString()
    }
}
