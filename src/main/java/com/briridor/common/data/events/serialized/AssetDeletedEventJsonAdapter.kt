/*
 * Converts AssetDeletedEvent to and from JSON with Moshi. fromJson reads the object key by key and
 * matches each key to its position in the options table. It passes each value to an adapter for
 * its type and records in a bitmask which defaultable keys arrived. It then builds the event
 * through the plain constructor when every such key arrived, or else through a cached reflective
 * constructor that takes the mask and fills in defaults. toJson writes all twelve keys in a fixed
 * order, taking values from the event's DeviceInfo-style properties.
 */
package com.briridor.common.data.events.serialized

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class AssetDeletedEventJsonAdapter(moshi: Moshi): JsonAdapter<AssetDeletedEvent>() {
    /**
     * selectName returns the position of a key in this list, so the when branches in fromJson
     * depend on this order; reordering keys without renumbering the branches would send values
     * into the wrong variables.
     */
    private val options = JsonReader.Options.of(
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
     * Although it is named for asset_id, this String adapter reads and writes every required
     * string field, including event_name, uuid, user_id and bearer.
     */
    private val assetIdAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "assetId")

    private val assetUuidAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "assetUuid")

    private val extraDataAdapter: JsonAdapter<StringEventData?> = moshi.adapter(StringEventData::class.java, emptySet(), "extraData")

    /**
     * The primitive boolean and long adapters give null for a JSON null, which fromJson turns into
     * an error through the elvis throws.
     */
    private val customAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType, emptySet(), "custom")

    private val timestampAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType, emptySet(), "timestamp")

    /**
     * Holds the defaults-aware constructor after its first reflective lookup; two threads may both
     * do the lookup before either stores it, which only repeats work.
     */
    @Volatile
    private var constructorRef: Constructor<AssetDeletedEvent>? = null

    @Suppress("UNCHECKED_CAST")
    override fun fromJson(reader: JsonReader): AssetDeletedEvent {
        // Each variable starts unset. The primitives custom and timestamp start at false and 0,
        // and these values only stand until the key is read or the constructor substitutes a
        // default.
        var assetId: String? = null
        var assetUuid: String? = null
        var extraData: StringEventData? = null
        var name: String? = null
        var custom = false
        var deviceId: String? = null
        var userId: String? = null
        var appVersion: String? = null
        var deviceType: String? = null
        var os: String? = null
        var bearer: String? = null
        var timestamp: Long = 0

        reader.beginObject()
        // All bits start set, and each of keys 3 to 11 clears one bit, 0x8 through 0x800, when it
        // is read. Keys 0 to 2 clear nothing, so their bits stay set. A repeated key overwrites
        // its variable and clears the same bit again.
        var mask = -1
        while (reader.hasNext())
            when (reader.selectName(options)) {
                0 -> {
                    assetId = assetIdAdapter.fromJson(reader)
                    // A JSON null for a required field fails at once, naming both the property and
                    // the JSON key.
                    if (assetId == null) {
                        throw Util.unexpectedNull("assetId", "asset_id", reader)
                    }
                }
                // There is no null check here, so a JSON null or an absent asset_uuid leaves
                // assetUuid null.
                1 -> assetUuid = assetUuidAdapter.fromJson(reader)
                2 -> {
                    extraData = extraDataAdapter.fromJson(reader)
                    if (extraData == null) {
                        throw Util.unexpectedNull("extraData", "event_data", reader)
                    }
                }
                3 -> {
                    name = assetIdAdapter.fromJson(reader)
                    if (name == null) {
                        throw Util.unexpectedNull("event", "event_name", reader)
                    }
                    mask = mask and 0x8.inv()
                }
                4 -> {
                    custom = customAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("custom", "event_custom", reader)
                    mask = mask and 0x10.inv()
                }
                5 -> {
                    deviceId = assetIdAdapter.fromJson(reader)
                    if (deviceId == null) {
                        throw Util.unexpectedNull("uuid", "uuid", reader)
                    }
                    mask = mask and 0x20.inv()
                }
                6 -> {
                    timestamp = timestampAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("timestamp", "timestamp", reader)
                    mask = mask and 0x40.inv()
                }
                7 -> {
                    userId = assetIdAdapter.fromJson(reader)
                    if (userId == null) {
                        throw Util.unexpectedNull("userId", "user_id", reader)
                    }
                    mask = mask and 0x80.inv()
                }
                8 -> {
                    appVersion = assetIdAdapter.fromJson(reader)
                    if (appVersion == null) {
                        throw Util.unexpectedNull("appState", "application_state", reader)
                    }
                    mask = mask and 0x100.inv()
                }
                9 -> {
                    deviceType = assetIdAdapter.fromJson(reader)
                    if (deviceType == null) {
                        throw Util.unexpectedNull("deviceType", "device_type", reader)
                    }
                    mask = mask and 0x200.inv()
                }
                10 -> {
                    os = assetIdAdapter.fromJson(reader)
                    if (os == null) {
                        throw Util.unexpectedNull("os", "operating_system", reader)
                    }
                    mask = mask and 0x400.inv()
                }
                11 -> {
                    bearer = assetIdAdapter.fromJson(reader)
                    if (bearer == null) {
                        throw Util.unexpectedNull("bearer", "bearer", reader)
                    }
                    mask = mask and 0x800.inv()
                }
                -1 -> {
                    // Unknown keys are discarded rather than rejected, so extra fields in the
                    // payload do not make parsing fail.
                    reader.let {
                        // Unknown name, skip it.
                        it.skipName()
                        it.skipValue()
                    }
                }
            }
        reader.endObject()
        // Clearing bits 0x8 through 0x800 from -1 subtracts 0xFF8 = 4088, which gives -4089.
        // Equality means all nine defaultable keys were read, so the direct constructor can be
        // used and the casts below cannot fail.
        return if (mask == -4089) {
            // All parameters must be present in arg list so check assignment
            @Suppress("CONDITION_ALWAYS_TRUE_WARNING")
            if (assetId != null) {
                // All parameters must be present in arg list so check assignment
                @Suppress("CONDITION_ALWAYS_TRUE_WARNING")
                AssetDeletedEvent(
                    assetId,
                    assetUuid,
                    extraData
                        ?: throw Util.missingProperty("extraData", "event_data", reader),
                    name as String,
                    custom,
                    deviceId as String,
                    timestamp,
                    userId as String,
                    appVersion as String,
                    deviceType as String,
                    os as String,
                    bearer as String
                )
            } else {
                // Reached when asset_id never appeared in the object.
                throw Util.missingProperty("assetId", "asset_id", reader)
            }
        } else {
            // At least one defaultable key was missing. Kotlin's synthetic constructor takes the
            // mask and a marker after the twelve arguments, and each set bit makes it use that
            // parameter's declared default. For example, with only timestamp absent the mask is
            // -4089 | 0x40 = -4025, so the timestamp default replaces the 0 passed in.
            val localConstructor: Constructor<AssetDeletedEvent> = constructorRef ?: AssetDeletedEvent::class.java.getDeclaredConstructor(
                String::class.java,
                String::class.java,
                StringEventData::class.java,
                String::class.java,
                Boolean::class.javaPrimitiveType,
                String::class.java,
                Long::class.javaPrimitiveType,
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER
            )
                .also { constructorRef = it }
            // Required values are still checked on this path: an absent assetId or extraData
            // throws missingProperty.
            localConstructor.newInstance(
                assetId ?: throw Util.missingProperty("assetId", "asset_id", reader),
                assetUuid,
                extraData
                    ?: throw Util.missingProperty("extraData", "event_data", reader),
                name,
                custom,
                deviceId,
                timestamp,
                userId,
                appVersion,
                deviceType,
                os,
                bearer,
                mask,
                null
            )
        }
    }

    /**
     * Keys are written in the same order as options. Each key is paired with a DeviceInfo-facing
     * property of the event, for example asset_uuid with deviceId and timestamp with
     * availableSpace.
     */
    override fun toJson(writer: JsonWriter, value: AssetDeletedEvent?) {
        if (value == null) {
            // A null top-level value is rejected, so callers that want null output must wrap this
            // adapter.
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("asset_id")
        assetIdAdapter.toJson(writer, value.assetId)

        writer.name("asset_uuid")
        assetUuidAdapter.toJson(writer, value.deviceId)

        writer.name("event_data")
        extraDataAdapter.toJson(writer, value.extraData)

        writer.name("event_name")
        assetIdAdapter.toJson(writer, value.networkName)

        writer.name("event_custom")
        customAdapter.toJson(writer, value.isNetworkAvailable)

        writer.name("uuid")
        assetIdAdapter.toJson(writer, value.deviceModel)

        writer.name("timestamp")
        timestampAdapter.toJson(writer, value.availableSpace)

        writer.name("user_id")
        assetIdAdapter.toJson(writer, value.userId)

        writer.name("application_state")
        assetIdAdapter.toJson(writer, value.appVersion)

        writer.name("device_type")
        assetIdAdapter.toJson(writer, value.deviceType)

        writer.name("operating_system")
        assetIdAdapter.toJson(writer, value.os)

        writer.name("bearer")
        assetIdAdapter.toJson(writer, value.bearer)

        writer.endObject()
    }

    override fun toString(): String {
        // A capacity of 39 is exactly the length of GeneratedJsonAdapter(AssetDeletedEvent): 21 +
        // 17 + 1 characters.
        return buildString(39) {
            append("GeneratedJsonAdapter(").append("AssetDeletedEvent").append(')')
        }
    }
}
