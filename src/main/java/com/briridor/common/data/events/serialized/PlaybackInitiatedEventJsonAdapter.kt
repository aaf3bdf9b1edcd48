/*
 * Converts PlaybackInitiatedEvent to and from a JSON object with snake_case keys using Moshi.
 * fromJson matches each key to its index in options and reads the value with one of four delegate
 * adapters taken from the Moshi instance. It also records in a bit mask which fields with defaults
 * were seen. When the object ends, it calls the primary constructor if all of those fields were
 * present; otherwise it calls the Kotlin defaults constructor, found by reflection and cached in
 * constructorRef. toJson writes all eleven keys in the same order as options.
 */
package com.briridor.common.data.events.serialized

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

import java.lang.reflect.Constructor

class PlaybackInitiatedEventJsonAdapter(
    moshi: Moshi
) : JsonAdapter<PlaybackInitiatedEvent>() {
    /**
     * The index of each name here is the number that fromJson's when branches match, so inserting
     * or reordering a key shifts every branch after it.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("asset_id",
            "asset_uuid", "event_name", "event_custom", "uuid", "timestamp", "user_id",
            "application_state", "device_type", "operating_system", "bearer")

    /**
     * Shared by every non-null String field, not just assetId.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            emptySet(), "assetId")

    /**
     * Requested for the same type as stringAdapter; assetUuid differs only in that fromJson
     * accepts a null result from it instead of throwing.
     */
    private val assetUuidAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "assetUuid")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
            emptySet(), "custom")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java,
            emptySet(), "timestamp")

    @Volatile
    private var constructorRef: Constructor<PlaybackInitiatedEvent>? = null

    /**
     * Reads one JSON object. Unknown keys are skipped, and a repeated key overwrites the earlier
     * value. A JSON null for any field except asset_uuid throws through Util.unexpectedNull.
     */
    override fun fromJson(reader: JsonReader): PlaybackInitiatedEvent {
        // These starting values are passed only on the reflective path, where their still-set mask
        // bits make the defaults constructor use the class defaults instead.
        var custom: Boolean? = false
        var timestamp: Long? = 0L
        reader.beginObject()
        // All 32 bits start set. Reading a defaulted field clears its bit: bits 2 to 10 for event
        // through bearer, in options order.
        var mask = 0xffffffff.toInt()
        var assetId: String? = null
        var assetUuid: String? = null
        var event: String? = null
        var uuid: String? = null
        var userId: String? = null
        var appState: String? = null
        var deviceType: String? = null
        var os: String? = null
        var bearer: String? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                // assetId has no mask bit, so its absence is caught only at construction, as a
                // missing property.
                0 -> assetId = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("assetId", "asset_id", reader)
                // A JSON null and an absent key both leave assetUuid null.
                1 -> assetUuid = assetUuidAdapter.fromJson(reader)
                2 -> {
                    event = stringAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("event", "event_name", reader)
                    mask = mask and 0xfffffffb.toInt()
                }
                3 -> {
                    custom = booleanAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("custom", "event_custom", reader)
                    mask = mask and 0xfffffff7.toInt()
                }
                4 -> {
                    uuid = stringAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("uuid", "uuid", reader)
                    mask = mask and 0xffffffef.toInt()
                }
                5 -> {
                    timestamp = longAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("timestamp", "timestamp", reader)
                    mask = mask and 0xffffffdf.toInt()
                }
                6 -> {
                    userId = stringAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("userId", "user_id", reader)
                    mask = mask and 0xffffffbf.toInt()
                }
                7 -> {
                    appState = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("appState", "application_state", reader)
                    mask = mask and 0xffffff7f.toInt()
                }
                8 -> {
                    deviceType = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("deviceType", "device_type", reader)
                    mask = mask and 0xfffffeff.toInt()
                }
                9 -> {
                    os = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("os", "operating_system", reader)
                    mask = mask and 0xfffffdff.toInt()
                }
                10 -> {
                    bearer = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("bearer", "bearer", reader)
                    mask = mask and 0xfffffbff.toInt()
                }
            }
        }
        reader.endObject()
        // 0xfffff803 has only bits 2 to 10 clear, so it matches only when all nine defaulted keys
        // appeared. For example, an object holding only asset_id and event_name leaves mask at
        // 0xfffffffb, so the reflective branch runs with bits 3 to 10 still set.
        return if (mask == 0xfffff803.toInt()) {
            // All parameters with defaults were set, so the primary constructor can be called
            PlaybackInitiatedEvent(
                    assetId = assetId ?: throw Util.missingProperty("assetId", "asset_id", reader),
                    assetUuid = assetUuid,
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
            // Reflectively invoke the synthetic defaults constructor
            @Suppress("UNCHECKED_CAST")
            if (constructorRef == null) {
                // The parameters follow the eleven constructor arguments in order, then the Int
                // mask and the marker type that Kotlin appends to its synthetic defaults
                // constructor.
                constructorRef = PlaybackInitiatedEvent::class.java.getDeclaredConstructor(String::
                class.java, String::class.java, String::class.java, Boolean::class.java,
                        String::class.java, Long::class.java, String::class.java,
                        String::class.java, String::class.java, String::class.java,
                        String::class.java, Int::class.java, Util.DEFAULT_CONSTRUCTOR_MARKER)
            }
            // Copied to a local so the non-null assertion and the call use the same reference.
            val localConstructor = constructorRef!!
            localConstructor.newInstance(
                    assetId ?: throw Util.missingProperty("assetId", "asset_id", reader),
                    assetUuid,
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
                    null)
        }
    }

    /**
     * Writes every key on each call, in options order. A null value is rejected rather than
     * written, and the message says .nullSafe() must wrap this adapter to handle it.
     */
    override fun toJson(writer: JsonWriter, value: PlaybackInitiatedEvent?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("asset_id")
        stringAdapter.toJson(writer, value.assetId)
        writer.name("asset_uuid")
        assetUuidAdapter.toJson(writer, value.assetUuid)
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
        // Capacity 44 is the exact result length: 21 characters of "GeneratedJsonAdapter(", 22 of
        // the class name and 1 for the closing parenthesis.
        return StringBuilder(44)
                .append("GeneratedJsonAdapter(").append("PlaybackInitiatedEvent")
                .append(')')
                .toString()
    }
}
