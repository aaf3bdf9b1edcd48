/*
 * Converts AssetRemovedFromQueueEvent to and from JSON with Moshi. fromJson matches each key
 * against the options table and reads it with one of five delegate adapters. It rejects explicit
 * nulls for non-null fields and clears a bit in mask0 for each defaultable field it finds. After
 * the object closes, the mask decides whether to call the primary constructor directly or Kotlin's
 * defaults constructor by reflection, whose lookup is cached in constructorRef. toJson writes all
 * twelve keys in a fixed order.
 */
package com.briridor.common.data.events.serialized

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonReader.Options
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class AssetRemovedFromQueueEventJsonAdapter(moshi: Moshi) : JsonAdapter<AssetRemovedFromQueueEvent>() {
    /**
     * Order matters: selectName returns the index into this list, and both the when branches and
     * the mask bits depend on it (index n clears bit 1 shl n, from index 3 up).
     */
    private val options: Options = Options.of(
        "asset_id",
        "asset_uuid",
        "event_data",
        "event_name",
        "event_custom",
        "uuid",
        "timestamp",
        "user_id",
        "application_state",
        "device_type",
        "operating_system",
        "bearer"
    )
    /**
     * One String adapter serves every non-null string field for both reading and writing, while
     * assetUuid gets its own adapter typed as nullable.
     */
    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "assetId")
    private val assetUuidAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "assetUuid")
    private val extraDataAdapter: JsonAdapter<LongEventData> =
        moshi.adapter(LongEventData::class.java, emptySet(), "extraData")
    private val booleanAdapter: JsonAdapter<Boolean> =
        moshi.adapter(Boolean::class.java, emptySet(), "custom")
    private val longAdapter: JsonAdapter<Long> =
        moshi.adapter(Long::class.java, emptySet(), "timestamp")
    @Volatile
    private var constructorRef: Constructor<AssetRemovedFromQueueEvent>? = null
    override fun toString(): String {
        return buildString(48) {
            append("GeneratedJsonAdapter(").append("AssetRemovedFromQueueEvent").append(')')
        }
    }

    override fun fromJson(reader: JsonReader): AssetRemovedFromQueueEvent {
        var assetId: String? = null
        var assetUuid: String? = null
        var extraData: LongEventData? = null
        var event: String? = null
        // custom and timestamp start as placeholders. When their keys are absent their mask bits
        // stay set, and the defaults constructor replaces these values.
        var custom = false
        var uuid: String? = null
        var timestamp: Long = 0
        var userId: String? = null
        var appState: String? = null
        var deviceType: String? = null
        var os: String? = null
        var bearer: String? = null
        // All bits set means every defaultable parameter is still missing. Bit n stands for
        // constructor parameter n. Branches 3 to 11 clear their own bit, and bits 0 to 2 are never
        // cleared.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // An unknown key is consumed together with its value, so the reader stays
                    // positioned on the next name.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    assetId = stringAdapter.fromJson(reader)
                    if (assetId == null) {
                        // An explicit JSON null for a non-null field fails with Moshi's
                        // JsonDataException rather than counting as absent.
                        throw Util.unexpectedNull("assetId", "asset_id", reader)
                    }
                }
                // There is no null check and no mask bit here, so an absent asset_uuid and a null
                // one both leave assetUuid null.
                1 -> assetUuid = assetUuidAdapter.fromJson(reader)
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
                    mask0 = mask0 and 8.inv()
                }
                4 -> {
                    custom = booleanAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("custom", "event_custom", reader)
                    mask0 = mask0 and 16.inv()
                }
                5 -> {
                    uuid = stringAdapter.fromJson(reader)
                    if (uuid == null) {
                        throw Util.unexpectedNull("uuid", "uuid", reader)
                    }
                    mask0 = mask0 and 32.inv()
                }
                6 -> {
                    timestamp = longAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("timestamp", "timestamp", reader)
                    mask0 = mask0 and 64.inv()
                }
                7 -> {
                    userId = stringAdapter.fromJson(reader)
                    if (userId == null) {
                        throw Util.unexpectedNull("userId", "user_id", reader)
                    }
                    mask0 = mask0 and 128.inv()
                }
                8 -> {
                    appState = stringAdapter.fromJson(reader)
                    if (appState == null) {
                        throw Util.unexpectedNull("appState", "application_state", reader)
                    }
                    mask0 = mask0 and 256.inv()
                }
                9 -> {
                    deviceType = stringAdapter.fromJson(reader)
                    if (deviceType == null) {
                        throw Util.unexpectedNull("deviceType", "device_type", reader)
                    }
                    mask0 = mask0 and 512.inv()
                }
                10 -> {
                    os = stringAdapter.fromJson(reader)
                    if (os == null) {
                        throw Util.unexpectedNull("os", "operating_system", reader)
                    }
                    mask0 = mask0 and 1024.inv()
                }
                11 -> {
                    bearer = stringAdapter.fromJson(reader)
                    if (bearer == null) {
                        throw Util.unexpectedNull("bearer", "bearer", reader)
                    }
                    mask0 = mask0 and 2048.inv()
                }
            }
        }
        reader.endObject()
        // 0xfffff007 is -1 with bits 3 to 11 cleared (8 + 16 + … + 2048 = 0xff8), which happens
        // only when all nine defaultable keys were present. Example: a document missing only
        // bearer leaves bit 11 set, so mask0 is 0xfffff807 and the reflective branch runs.
        if (mask0 == 0xfffff007.toInt()) {
            // asset_id and event_data have no mask bits, so a missing one is reported here as a
            // missing property.
            if (assetId == null) {
                throw Util.missingProperty("assetId", "asset_id", reader)
            }
            if (extraData == null) {
                throw Util.missingProperty("extraData", "event_data", reader)
            }
            // The casts hold because each of these keys was seen and its branch already rejected
            // null.
            return AssetRemovedFromQueueEvent(
                assetId = assetId,
                assetUuid = assetUuid,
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
        } else {
            var localConstructorRef: Constructor<AssetRemovedFromQueueEvent>? = this.constructorRef
            val constructor: Constructor<AssetRemovedFromQueueEvent> = if (localConstructorRef == null) {
                // This is Kotlin's synthetic defaults constructor: the twelve declared parameter
                // types followed by the int bitmask and the default-constructor marker.
                val c = AssetRemovedFromQueueEvent::class.java.getDeclaredConstructor(String::class.java, String::class.java, LongEventData::class.java, String::class.java, Boolean::class.java, String::class.java, Long::class.java, String::class.java, String::class.java, String::class.java, String::class.java, String::class.java, Int::class.java, Util.DEFAULT_CONSTRUCTOR_MARKER)
                constructorRef = c
                c
            } else localConstructorRef
            // Call the constructor
            if (assetId == null) {
                throw Util.missingProperty("assetId", "asset_id", reader)
            }
            if (extraData == null) {
                throw Util.missingProperty("extraData", "event_data", reader)
            }
            // Absent fields arrive as null or placeholders. Each set bit in mask0 makes the
            // constructor compute that parameter's default instead. Example: with only asset_id
            // and event_data present, mask0 stays -1 and event through bearer all take defaults.
            // The trailing null fills the marker slot.
            return constructor.newInstance(assetId, assetUuid, extraData, event, custom, uuid, timestamp, userId, appState, deviceType, os, bearer, mask0, null)
        }
    }

    override fun toJson(writer: JsonWriter, value: AssetRemovedFromQueueEvent?) {
        if (value == null) {
            // A null top-level value is refused here, and wrapping this adapter with nullSafe()
            // writes JSON null instead.
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")

        }
        // Every property is written, including a null assetUuid, so the output carries all twelve
        // keys in the order of options.
        writer.beginObject()
        writer.name("asset_id")
        stringAdapter.toJson(writer, value.assetId)

        writer.name("asset_uuid")
        assetUuidAdapter.toJson(writer, value.assetUuid)

        writer.name("event_data")
        extraDataAdapter.toJson(writer, value.extraData)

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
}
