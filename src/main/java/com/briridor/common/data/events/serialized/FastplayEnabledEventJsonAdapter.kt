/*
 * Converts FastplayEnabledEvent to and from a JSON object whose snake_case keys map one-to-one
 * onto its twelve properties. fromJson reads the object once, matches each key through the options
 * table and decodes it with one of five delegate adapters. For each of nine defaulted properties
 * it clears a bit in a mask. After the object ends, the mask chooses between a direct constructor
 * call and a cached reflective call to the Kotlin default-arguments constructor. toJson writes
 * every property back in the same key order.
 */
package com.briridor.common.data.events.serialized

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class FastplayEnabledEventJsonAdapter(moshi: Moshi) : JsonAdapter<FastplayEnabledEvent>() {
    /**
     * The position of each name fixes the index selectName returns, so the branches in fromJson
     * depend on this order, and inserting a name shifts every case after it.
     */
    private val options = JsonReader.Options.of("asset_id", "asset_uuid", "event_data", "event_name", "event_custom", "uuid", "timestamp", "user_id", "application_state", "device_type", "operating_system", "bearer")

    /**
     * Shared by the eight non-null string properties, each of which rejects JSON null after
     * decoding.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "assetId")

    /**
     * Kept separate because asset_uuid is typed String? and is stored without a null check, so
     * JSON null is accepted for it.
     */
    private val assetUuidAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "assetUuid")

    private val extraDataAdapter: JsonAdapter<FastplayEnabledEventData> = moshi.adapter(FastplayEnabledEventData::class.java, emptySet(), "extraData")

    /**
     * Requested with the primitive class to match the primitive boolean parameter of the
     * constructors used below.
     */
    private val customAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType, emptySet(), "custom")

    private val timestampAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType, emptySet(), "timestamp")

    /**
     * Caches the reflective constructor lookup; volatile makes a lookup stored by one thread
     * visible to others, and a race only repeats the lookup.
     */
    @Volatile
    private var constructorRef: Constructor<FastplayEnabledEvent>? = null

    override fun toString(): String = "GeneratedJsonAdapter(FastplayEnabledEvent)"

    override fun fromJson(reader: JsonReader): FastplayEnabledEvent {
        // Read once into a local so the field is not re-read between the null check and the call.
        var localConstructorRef = constructorRef
        // Starts with every bit set; reading event_name through bearer clears bits 3 to 11 in key
        // order, and bits 0 to 2 are never touched.
        var mask = -1
        // Placeholders for primitive parameters: if the key is absent its bit stays set and the
        // defaults constructor replaces this value.
        var custom: Boolean? = false
        var timestamp: Long? = 0L
        reader.beginObject()
        var assetId: String? = null
        var assetUuid: String? = null
        var extraData: FastplayEnabledEventData? = null
        var event: String? = null
        var uuid: String? = null
        var userId: String? = null
        var appState: String? = null
        var deviceType: String? = null
        var os: String? = null
        var bearer: String? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // asset_id and event_data leave the mask alone because they have no default, and
                // their presence is checked after the loop.
                0 -> {
                    assetId = stringAdapter.fromJson(reader)
                    // An explicit JSON null fails at once instead of counting as a missing key.
                    if (assetId == null) {
                        throw Util.unexpectedNull("assetId", "asset_id", reader)
                    }
                }

                // Stays null when the key is absent, and sets no mask bit either way.
                1 -> {
                    assetUuid = assetUuidAdapter.fromJson(reader)
                }

                2 -> {
                    extraData = extraDataAdapter.fromJson(reader)
                    if (extraData == null) {
                        throw Util.unexpectedNull("extraData", "event_data", reader)
                    }
                }

                3 -> {
                    event = stringAdapter.fromJson(reader)
                    if (event == null) {
                        throw Util.unexpectedNull("event", "event_name", reader)
                    }
                    // Clearing bit 3 records that event_name was present, so its default is not
                    // applied.
                    mask = mask and 8.inv()
                }

                4 -> {
                    custom = customAdapter.fromJson(reader)
                    if (custom == null) {
                        throw Util.unexpectedNull("custom", "event_custom", reader)
                    }
                    mask = mask and 0x10.inv()
                }

                5 -> {
                    uuid = stringAdapter.fromJson(reader)
                    if (uuid == null) {
                        throw Util.unexpectedNull("uuid", "uuid", reader)
                    }
                    mask = mask and 0x20.inv()
                }

                6 -> {
                    timestamp = timestampAdapter.fromJson(reader)
                    if (timestamp == null) {
                        throw Util.unexpectedNull("timestamp", "timestamp", reader)
                    }
                    mask = mask and 0x40.inv()
                }

                7 -> {
                    userId = stringAdapter.fromJson(reader)
                    if (userId == null) {
                        throw Util.unexpectedNull("userId", "user_id", reader)
                    }
                    mask = mask and 0x80.inv()
                }

                8 -> {
                    appState = stringAdapter.fromJson(reader)
                    if (appState == null) {
                        throw Util.unexpectedNull("appState", "application_state", reader)
                    }
                    mask = mask and 0x100.inv()
                }

                9 -> {
                    deviceType = stringAdapter.fromJson(reader)
                    if (deviceType == null) {
                        throw Util.unexpectedNull("deviceType", "device_type", reader)
                    }
                    mask = mask and 0x200.inv()
                }

                10 -> {
                    os = stringAdapter.fromJson(reader)
                    if (os == null) {
                        throw Util.unexpectedNull("os", "operating_system", reader)
                    }
                    mask = mask and 0x400.inv()
                }

                11 -> {
                    bearer = stringAdapter.fromJson(reader)
                    if (bearer == null) {
                        throw Util.unexpectedNull("bearer", "bearer", reader)
                    }
                    mask = mask and 0x800.inv()
                }

                -1 -> {
                    // selectName returns -1 for keys not in options; the name and its whole value
                    // are skipped, so unknown keys are ignored.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // All defaulted properties were present, so the primary constructor can be used directly
        if (mask == -4089) {
            // Checked here because these keys never touch the mask and can be absent even when the
            // mask matches.
            if (assetId == null) {
                throw Util.missingProperty("assetId", "asset_id", reader)
            }
            if (extraData == null) {
                throw Util.missingProperty("extraData", "event_data", reader)
            }
            // The casts and !! cannot fail in this branch, since each cleared bit means its
            // variable was assigned a non-null value.
            return FastplayEnabledEvent(assetId, assetUuid, extraData, event as String, custom!!, uuid as String, timestamp!!, userId as String, appState as String, deviceType as String, os as String, bearer as String)
        } else {
            // The twelve property types followed by an Int mask and the marker class form the
            // signature of the synthetic constructor Kotlin generates for default arguments.
            if (localConstructorRef == null) {
                localConstructorRef = FastplayEnabledEvent::class.java.getDeclaredConstructor(String::class.java, String::class.java, FastplayEnabledEventData::class.java, String::class.java, Boolean::class.javaPrimitiveType, String::class.java, Long::class.javaPrimitiveType, String::class.java, String::class.java, String::class.java, String::class.java, String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                    constructorRef = it
                }
            }
            // Bits still set in the mask make the constructor use the default for that parameter;
            // the trailing null fills the marker parameter.
            return localConstructorRef.newInstance(
                assetId ?: throw Util.missingProperty("assetId", "asset_id", reader),
                assetUuid,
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
                mask,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: FastplayEnabledEvent?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // The nine defaulted keys are always written, so reading this output back takes the
        // direct-constructor branch.
        writer.beginObject()
        writer.name("asset_id")
        stringAdapter.toJson(writer, value_.assetId)
        writer.name("asset_uuid")
        assetUuidAdapter.toJson(writer, value_.assetUuid)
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
}
