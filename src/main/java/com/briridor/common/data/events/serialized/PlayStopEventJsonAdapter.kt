/*
 * Converts PlayStopEvent to and from a JSON object with twelve snake_case keys using Moshi.
 * fromJson matches each key against a prebuilt options table and hands the value to a per-type
 * adapter. Along the way it records in a bit mask which defaulted constructor parameters were
 * present. When all of them were present it calls the primary constructor. Otherwise it
 * reflectively calls the Kotlin synthetic default-argument constructor, passing the mask so that
 * omitted parameters get their declared defaults. toJson writes every property back under the same
 * keys in a fixed order.
 */
package com.briridor.common.data.events.serialized

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * The adapters are resolved once from the supplied Moshi when the adapter is built, and reused on
 * every call.
 */
internal class PlayStopEventJsonAdapter(moshi: Moshi) : JsonAdapter<PlayStopEvent>() {
    /**
     * Order matters: selectName returns the index of the matched key in this list, and the
     * branches 0 through 11 in fromJson rely on these positions.
     */
    private val options: JsonReader.Options =
            JsonReader.Options.of("asset_id", "asset_uuid", "event_data", "event_name",
                    "event_custom", "uuid", "timestamp", "user_id", "application_state",
                    "device_type", "operating_system", "bearer")

    /**
     * Shared by every non-null String property (asset_id, event_name, uuid, user_id,
     * application_state, device_type, operating_system, bearer), not only the asset id.
     */
    private val assetIdAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
            emptySet(), "assetId")

    private val assetUuidAdapter: JsonAdapter<String?> = moshi.adapter<String?>(String::class.java,
            emptySet(), "assetUuid")

    private val extraDataAdapter: JsonAdapter<LongEventData> = moshi.adapter<LongEventData>(
            LongEventData::class.java, emptySet(), "extraData")

    private val customAdapter: JsonAdapter<Boolean> = moshi.adapter<Boolean>(Boolean::class.java,
            emptySet(), "custom")

    private val timestampAdapter: JsonAdapter<Long> = moshi.adapter<Long>(Long::class.java, emptySet(),
        "timestamp")

    /**
     * Caches the reflective constructor lookup. If two threads race, each may look it up once and
     * the last write wins, with an equivalent value.
     */
    @Volatile
    private var constructorRef: Constructor<PlayStopEvent>? = null

    override fun toString(): String = buildString(35) {
        append("GeneratedJsonAdapter(").append("PlayStopEvent").append(')')
    }
    
    override fun fromJson(reader: JsonReader): PlayStopEvent {
        var assetId: String? = null
        var assetUuid: String? = null
        // The 0L and false starting values are placeholders. When the key is absent, its mask bit
        // stays set and the default-argument constructor uses the declared default instead of the
        // value passed.
        var timestamp: Long? = 0L
        var extraData: LongEventData? = null
        var custom: Boolean? = false
        var event: String? = null
        var uuid: String? = null
        var userId: String? = null
        var applicationState: String? = null
        var deviceType: String? = null
        var os: String? = null
        var bearer: String? = null
        reader.beginObject()
        // Starts with all bits set, and bit n stands for constructor parameter n. Reading keys 3
        // (event_name) through 11 (bearer) clears bits 3 through 11. If only timestamp is missing,
        // bit 6 stays set and the mask ends as 0xfffff047 rather than 0xfffff007.
        var mask = -1
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // selectName yields -1 for any key not in options, so both the name and its
                    // value are consumed and ignored.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // An explicit JSON null here throws through Util.unexpectedNull, whereas an
                    // absent key is caught after the loop by Util.missingProperty.
                    assetId = assetIdAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "assetId", "asset_id", reader
                    )
                }
                1 -> {
                    // Only asset_uuid accepts null. It also has no mask bit, so an absent key
                    // passes null to the constructor.
                    assetUuid = assetUuidAdapter.fromJson(reader)
                }
                2 -> {
                    // event_data clears no mask bit, so it is treated as required: an absent key
                    // throws missingProperty when the object is built.
                    extraData = extraDataAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "extraData", "event_data", reader
                    )
                }
                3 -> {
                    event = assetIdAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "event", "event_name", reader
                    )
                    // Clears bit 3, marking the event parameter as supplied.
                    mask = mask and 0xfffffff7.toInt()
                }
                4 -> {
                    custom = customAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "custom", "event_custom", reader
                    )
                    mask = mask and 0xffffffef.toInt()
                }
                5 -> {
                    uuid = assetIdAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "uuid", "uuid", reader
                    )
                    mask = mask and 0xffffffdf.toInt()
                }
                6 -> {
                    timestamp = timestampAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "timestamp", "timestamp", reader
                    )
                    mask = mask and 0xffffffbf.toInt()
                }
                7 -> {
                    userId = assetIdAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "userId", "user_id", reader
                    )
                    mask = mask and 0xffffff7f.toInt()
                }
                8 -> {
                    applicationState = assetIdAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "appState", "application_state", reader
                    )
                    mask = mask and 0xfffffeff.toInt()
                }
                9 -> {
                    deviceType = assetIdAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "deviceType", "device_type", reader
                    )
                    mask = mask and 0xfffffdff.toInt()
                }
                10 -> {
                    os = assetIdAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "os", "operating_system", reader
                    )
                    mask = mask and 0xfffffbff.toInt()
                }
                11 -> {
                    bearer = assetIdAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "bearer", "bearer", reader
                    )
                    mask = mask and 0xfffff7ff.toInt()
                }
            }
        }
        reader.endObject()
        // Every defaulted property was read, so the primary constructor can be used directly
        if (mask == 0xfffff007.toInt()) {
            // These casts cannot fail here, because the mask check guarantees that the loop
            // assigned a non-null value to each property they cover.
            return PlayStopEvent(
                    assetId = assetId ?: throw Util.missingProperty("assetId", "asset_id", reader),
                    assetUuid = assetUuid,
                    extraData = extraData ?: throw Util.missingProperty("extraData", "event_data", reader),
                    event = event as String,
                    custom = custom as Boolean,
                    uuid = uuid as String,
                    timestamp = timestamp as Long,
                    userId = userId as String,
                    appState = applicationState as String,
                    deviceType = deviceType as String,
                    os = os as String,
                    bearer = bearer as String
            )
        }
        // The parameter list mirrors PlayStopEvent's twelve properties, plus the Int mask and
        // Moshi's DefaultConstructorMarker, which together identify Kotlin's synthetic
        // default-argument constructor.
        val localConstructor: Constructor<PlayStopEvent> = constructorRef ?:
        PlayStopEvent::class.java.getDeclaredConstructor(String::class.java,
                String::class.java, LongEventData::class.java, String::class.java,
                Boolean::class.javaPrimitiveType, String::class.java, Long::class.javaPrimitiveType,
                String::class.java, String::class.java, String::class.java, String::class.java,
                String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER
                ).also {
            constructorRef = it
        }
        // The trailing null fills the marker parameter. The mask tells the constructor which of
        // parameters 3 to 11 to replace with their defaults.
        return localConstructor.newInstance(
                assetId ?: throw Util.missingProperty("assetId", "asset_id", reader),
                assetUuid,
                extraData ?: throw Util.missingProperty("extraData", "event_data", reader),
                event,
                custom,
                uuid,
                timestamp,
                userId,
                applicationState,
                deviceType,
                os,
                bearer,
                mask,
                null
        )
    }

    override fun toJson(writer: JsonWriter, value: PlayStopEvent?) {
        // This adapter never writes a JSON null for the whole event; callers who need that must
        // wrap it with nullSafe().
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Every key is written even when the property holds its default value, so the output
        // always contains all twelve names.
        writer.beginObject()
        writer.name("asset_id")
        assetIdAdapter.toJson(writer, value.assetId)
        writer.name("asset_uuid")
        assetUuidAdapter.toJson(writer, value.assetUuid)
        writer.name("event_data")
        extraDataAdapter.toJson(writer, value.extraData)
        writer.name("event_name")
        assetIdAdapter.toJson(writer, value.event)
        writer.name("event_custom")
        customAdapter.toJson(writer, value.custom)
        writer.name("uuid")
        assetIdAdapter.toJson(writer, value.uuid)
        writer.name("timestamp")
        timestampAdapter.toJson(writer, value.timestamp)
        writer.name("user_id")
        assetIdAdapter.toJson(writer, value.userId)
        writer.name("application_state")
        assetIdAdapter.toJson(writer, value.appState)
        writer.name("device_type")
        assetIdAdapter.toJson(writer, value.deviceType)
        writer.name("operating_system")
        assetIdAdapter.toJson(writer, value.os)
        writer.name("bearer")
        assetIdAdapter.toJson(writer, value.bearer)
        writer.endObject()
    }
}
