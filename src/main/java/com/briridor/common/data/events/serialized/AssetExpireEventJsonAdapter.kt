/*
 * Converts AssetExpireEvent to and from a JSON object with snake_case keys, delegating each value
 * to a String, nullable String, Boolean or Long adapter obtained once from the Moshi instance.
 * fromJson collects every recognised key into locals and records in a bit mask which defaulted
 * properties were present. It then either calls the normal constructor or the synthetic defaults
 * constructor, whose reflective lookup is cached in constructorRef. toJson writes the keys back in
 * the same order as the options table.
 */
package com.briridor.common.data.events.serialized

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import com.squareup.moshi.internal.Util.missingProperty
import com.squareup.moshi.internal.Util.unexpectedNull
import java.lang.reflect.Constructor

class AssetExpireEventJsonAdapter(moshi: Moshi): JsonAdapter<AssetExpireEvent>() {

    /**
     * The position of each name here is the index that selectName returns, so the when branches in
     * fromJson must keep this exact order.
     */
    private val options = JsonReader.Options.of("asset_id",
        "asset_uuid",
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
     * These adapters can still return null for a JSON null, so each call site except asset_uuid
     * converts null into an unexpectedNull error.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "assetId")
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "assetUuid")
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(), "custom")
    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(), "timestamp")

    /**
     * Holds the reflective defaults constructor once it has been looked up. Volatile makes a
     * stored reference visible to other threads, and a race only repeats the same lookup.
     */
    @Volatile
    private var constructorRef: Constructor<AssetExpireEvent>? = null

    override fun fromJson(reader: JsonReader): AssetExpireEvent {
        // These start as non-null placeholders because the defaults constructor takes primitive
        // boolean and long parameters, and reflection rejects null for a primitive.
        var isCustom: Boolean? = false
        var time: Long? = 0L

        var assetId: String? = null
        var assetUuid: String? = null
        var event: String? = null
        var uuid: String? = null
        var userId: String? = null
        var appState: String? = null
        var device: String? = null
        var os: String? = null
        var bearer: String? = null

        reader.beginObject()
        // Starts with all bits set. Reading a defaulted key clears the bit for its constructor
        // parameter index, so a bit that remains set means the property takes its default.
        var mask = -1
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown keys are skipped together with their values. If a key is repeated,
                    // the later value overwrites the earlier one.
                    reader.skipName()
                    reader.skipValue()
                }
                // asset_id clears no mask bit because it has no default. A missing asset_id is
                // reported through missingProperty after the object is read.
                0 -> assetId = stringAdapter.fromJson(reader) ?: throw unexpectedNull("assetId", "asset_id", reader)
                1 -> assetUuid = nullableStringAdapter.fromJson(reader)
                2 -> {
                    event = stringAdapter.fromJson(reader) ?: throw unexpectedNull("event", "event_name", reader)
                    // event is constructor parameter 2, so this clears bit 1 shl 2 = 4. Later keys
                    // clear 8, 16 and so on up to 1024 for bearer at parameter 10.
                    mask = mask and 4.inv()
                }
                3 -> {
                    isCustom = booleanAdapter.fromJson(reader) ?: throw unexpectedNull("custom", "event_custom", reader)
                    mask = mask and 8.inv()
                }
                4 -> {
                    uuid = stringAdapter.fromJson(reader) ?: throw unexpectedNull("uuid", "uuid", reader)
                    mask = mask and 16.inv()
                }
                5 -> {
                    time = longAdapter.fromJson(reader) ?: throw unexpectedNull("timestamp", "timestamp", reader)
                    mask = mask and 32.inv()
                }
                6 -> {
                    userId = stringAdapter.fromJson(reader) ?: throw unexpectedNull("userId", "user_id", reader)
                    mask = mask and 64.inv()
                }
                7 -> {
                    appState = stringAdapter.fromJson(reader) ?: throw unexpectedNull("appState", "application_state", reader)
                    mask = mask and 128.inv()
                }
                8 -> {
                    device = stringAdapter.fromJson(reader) ?: throw unexpectedNull("deviceType", "device_type", reader)
                    mask = mask and 256.inv()
                }
                9 -> {
                    os = stringAdapter.fromJson(reader) ?: throw unexpectedNull("os", "operating_system", reader)
                    mask = mask and 512.inv()
                }
                10 -> {
                    bearer = stringAdapter.fromJson(reader) ?: throw unexpectedNull("bearer", "bearer", reader)
                    mask = mask and 1024.inv()
                }
            }
        }
        reader.endObject()

        // Every property that has a default value was present in the JSON
        if (mask == -2045) {
            return AssetExpireEvent(
                assetId = assetId ?: throw missingProperty("assetId", "asset_id", reader),
                assetUuid = assetUuid,
                event = event!!,
                custom = isCustom!!,
                uuid = uuid!!,
                timestamp = time!!,
                userId = userId!!,
                appState = appState!!,
                deviceType = device!!,
                os = os!!,
                bearer = bearer!!
            )
        } else {
            // Missing properties are filled in by the synthetic defaults constructor
            val localConstructor = this.constructorRef ?: AssetExpireEvent::class.java.getDeclaredConstructor(String::class.java, String::class.java,
                String::class.java, java.lang.Boolean.TYPE, String::class.java, java.lang.Long.TYPE,
                String::class.java, String::class.java, String::class.java, String::class.java, String::class.java,
                Integer.TYPE, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // The remaining bits in mask tell the synthetic constructor which arguments to replace
            // with defaults. The trailing null fills the marker parameter.
            return localConstructor.newInstance(
                assetId ?: throw missingProperty("assetId", "asset_id", reader),
                assetUuid,
                event,
                isCustom,
                uuid,
                time,
                userId,
                appState,
                device,
                os,
                bearer,
                mask,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, event: AssetExpireEvent?) {
        if (event == null) {
            // A null event is rejected rather than written as JSON null. Callers that need null
            // must wrap this adapter with nullSafe().
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Every key is written each time, including asset_uuid, whose value may be null.
        writer.beginObject()
        writer.name("asset_id")
        stringAdapter.toJson(writer, event.assetId)
        writer.name("asset_uuid")
        nullableStringAdapter.toJson(writer, event.deviceId)
        writer.name("event_name")
        stringAdapter.toJson(writer, event.networkName)
        writer.name("event_custom")
        booleanAdapter.toJson(writer, event.isNetworkAvailable)
        writer.name("uuid")
        stringAdapter.toJson(writer, event.deviceModel)
        writer.name("timestamp")
        longAdapter.toJson(writer, event.availableSpace)
        writer.name("user_id")
        stringAdapter.toJson(writer, event.userId)
        writer.name("application_state")
        stringAdapter.toJson(writer, event.appVersion)
        writer.name("device_type")
        stringAdapter.toJson(writer, event.deviceType)
        writer.name("operating_system")
        stringAdapter.toJson(writer, event.os)
        writer.name("bearer")
        stringAdapter.toJson(writer, event.bearer)
        writer.endObject()
    }

    override fun toString(): String {
        // The capacity is precomputed as 21 + 16 + 1 = 38 characters, the exact length of the
        // resulting string.
        return buildString("GeneratedJsonAdapter(".length + "AssetExpireEvent".length + 1) {
            append("GeneratedJsonAdapter(").append("AssetExpireEvent").append(')')
        }
    }
}
