/*
 * Converts a QueueForDownloadEvent to and from a JSON object with snake_case keys, using Moshi's
 * reader and writer. fromJson reads each recognised key into a local variable and clears one bit
 * in mask0 for each parameter that has a default. Once the object is closed, it checks the mask.
 * If every defaulted key was present, it calls the constructor directly; otherwise it calls
 * Kotlin's synthetic defaults constructor through reflection so missing values get their defaults.
 * toJson writes all eleven keys in a fixed order.
 */
package com.briridor.common.data.events.serialized

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class QueueForDownloadEventJsonAdapter(moshi: Moshi) : JsonAdapter<QueueForDownloadEvent>() {
    /**
     * selectName returns the position of a key in this list, so the order here must match the
     * numbered branches in fromJson; reordering it would assign values to the wrong variables.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("asset_id", "asset_uuid", "event_name", "event_custom", "uuid", "timestamp", "user_id", "application_state", "device_type", "operating_system", "bearer")

    /**
     * One adapter per value type is shared by every field of that type, so stringAdapter also
     * reads event, uuid, userId and the other non-null strings.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "assetId")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "assetUuid")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(), "custom")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(), "timestamp")

    /**
     * The reflective constructor lookup is done lazily and cached here; Volatile makes a stored
     * reference visible to other threads, and a race between threads at most repeats the lookup.
     */
    @Volatile
    private var constructorRef: Constructor<QueueForDownloadEvent>? = null

    /**
     * The capacity 43 is exactly 21 characters of "GeneratedJsonAdapter(", 21 of the class name
     * and one closing parenthesis.
     */
    override fun toString(): String = buildString(43) {
        append("GeneratedJsonAdapter(").append("QueueForDownloadEvent").append(')')
    }
    override fun fromJson(reader: JsonReader): QueueForDownloadEvent {
        var assetId: String? = null
        var assetUuid: String? = null
        var event: String? = null
        // The primitive parameters start as false and 0L rather than null because newInstance
        // cannot unbox null into a primitive slot; when the key is absent, the defaults
        // constructor ignores these placeholders.
        var custom: kotlin.Boolean? = false
        var uuid: String? = null
        var timestamp: kotlin.Long? = 0L
        var userId: String? = null
        var appState: String? = null
        var deviceType: String? = null
        var os: String? = null
        var bearer: String? = null
        // All 32 bits start set, meaning "use the default". Reading parameter i clears bit i, so
        // bits 2 to 10 track event through bearer. Bits 0 and 1 (assetId, assetUuid) are never
        // cleared.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            // A repeated key overwrites the earlier value, and an explicit JSON null for a
            // non-null field throws at once, before any other key is read.
            when (reader.selectName(options)) {
                0 -> assetId = stringAdapter.fromJson(reader)?: throw Util.unexpectedNull("assetId", "asset_id", reader)
                1 -> assetUuid = nullableStringAdapter.fromJson(reader)
                2 -> {
                    event = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("event", "event_name", reader)
                    mask0 = mask0 and 0x00000004.inv()
                }
                3 -> {
                    custom = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("custom", "event_custom", reader)
                    mask0 = mask0 and 0x00000008.inv()
                }
                4 -> {
                    uuid = stringAdapter.fromJson(reader)?: throw Util.unexpectedNull("uuid", "uuid", reader)
                    mask0 = mask0 and 0x00000010.inv()
                }
                5 -> {
                    timestamp = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("timestamp", "timestamp", reader)
                    mask0 = mask0 and 0x00000020.inv()
                }
                6 -> {
                    userId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("userId", "user_id", reader)
                    mask0 = mask0 and 0x00000040.inv()
                }
                7 -> {
                    appState = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("appState", "application_state", reader)
                    mask0 = mask0 and 0x00000080.inv()
                }
                8 -> {
                    deviceType = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("deviceType", "device_type", reader)
                    mask0 = mask0 and 0x00000100.inv()
                }
                9 -> {
                    os = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("os", "operating_system", reader)
                    mask0 = mask0 and 0x00000200.inv()
                }
                10 -> {
                    bearer = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("bearer", "bearer", reader)
                    mask0 = mask0 and 0x00000400.inv()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // 0xfffff803 is the starting value with bits 2 to 10 cleared, so it matches only when all
        // nine defaulted keys were read. For example, JSON holding only asset_id, event_name and
        // uuid leaves mask0 at 0xffffffeb, which does not match, so the reflective path runs.
        if (mask0 == 0xfffff803.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            return QueueForDownloadEvent(
                    assetId = assetId ?: throw Util.missingProperty("assetId", "asset_id", reader),
                    assetUuid = assetUuid,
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
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<QueueForDownloadEvent> = this.constructorRef ?:
                        QueueForDownloadEvent::class.java.getDeclaredConstructor(String::class.java, String::class.java,
                                String::class.java, Boolean::class.javaPrimitiveType, String::class.java,
                                Long::class.javaPrimitiveType, String::class.java, String::class.java,
                                String::class.java, String::class.java, String::class.java, Int::class.javaPrimitiveType,
                                Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it
            }
            // Passing mask0 lets the synthetic constructor substitute the default value for each
            // parameter whose bit is still set. The trailing null fills the marker parameter that
            // separates this constructor's signature from the normal one.
            return localConstructor.newInstance(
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
                mask0,
                /* DefaultConstructorMarker */ null)
        }
    }

    /**
     * Every property is written, including asset_uuid when it is null. A null event is rejected
     * rather than written, unless the adapter is wrapped with nullSafe.
     */
    override fun toJson(writer: JsonWriter, value_: QueueForDownloadEvent?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("asset_id")
        stringAdapter.toJson(writer, value_.assetId)
        writer.name("asset_uuid")
        nullableStringAdapter.toJson(writer, value_.assetUuid)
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
