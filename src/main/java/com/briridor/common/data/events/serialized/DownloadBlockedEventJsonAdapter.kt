/*
 * Converts DownloadBlockedEvent to and from a JSON object of twelve keys, passing the nested
 * event_data object to the DownloadBlockedEventData adapter obtained from Moshi. fromJson stores
 * each key in a local and clears one bit of a mask for each of the nine keys from event_name to
 * bearer that it sees. When all nine were seen, the regular constructor is called. Otherwise a
 * constructor found by reflection takes the mask and fills the gaps with Kotlin default values,
 * and that constructor is cached in constructorRef after the first lookup. toJson writes all
 * twelve keys in a fixed order.
 */
package com.briridor.common.data.events.serialized

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class DownloadBlockedEventJsonAdapter(moshi: Moshi) : JsonAdapter<DownloadBlockedEvent>() {
    /**
     * Volatile so that a constructor stored by one thread is seen by the others; if two threads
     * miss at the same moment, both look it up and either result is kept.
     */
    @Volatile
    private var constructorRef: Constructor<DownloadBlockedEvent>? = null

    /**
     * Indexes must match the when branches and the mask bits: index 3 clears bit 3, and so on up
     * to index 11.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("asset_id", "asset_uuid", "event_data",
            "event_name", "event_custom", "uuid", "timestamp", "user_id", "application_state", "device_type",
            "operating_system", "bearer")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "assetId")
    /**
     * Its result is stored without a null check, so asset_uuid alone may be JSON null.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "assetUuid")
    private val dataAdapter: JsonAdapter<DownloadBlockedEventData> =
            moshi.adapter(DownloadBlockedEventData::class.java, emptySet(), "extraData")
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(), "custom")
    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(), "timestamp")

    override fun fromJson(reader: JsonReader): DownloadBlockedEvent {
        reader.beginObject()
        // Each cleared bit marks a parameter with a default value that was present in the JSON.
        var mask = -1
        var assetId: String? = null
        var assetUuid: String? = null
        var extraData: DownloadBlockedEventData? = null
        var eventName: String? = null
        // custom and timestamp start at placeholder values; those values reach the object only
        // when the key was absent, and then the mask makes the constructor replace them with
        // defaults.
        var custom = false
        var uuid: String? = null
        var timestamp: Long = 0
        var userId: String? = null
        var appState: String? = null
        var deviceType: String? = null
        var os: String? = null
        var bearer: String? = null

        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> assetId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("assetId", "asset_id", reader)
                // There is no null check and no mask bit, so an absent or null asset_uuid simply
                // stays null.
                1 -> assetUuid = nullableStringAdapter.fromJson(reader)
                // The nested adapter throws on its own if any of its eight integers is missing.
                2 -> extraData = dataAdapter.fromJson(reader) ?: throw Util.unexpectedNull("extraData", "event_data", reader)
                3 -> {
                    eventName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("event", "event_name", reader)
                    // Clearing bit 3 marks event_name as supplied; indexes 4 through 11 each clear
                    // the bit of their own index.
                    mask = mask and (1 shl 3).inv()
                }
                4 -> {
                    custom = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("custom", "event_custom", reader)
                    mask = mask and (1 shl 4).inv()
                }
                5 -> {
                    uuid = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("uuid", "uuid", reader)
                    mask = mask and (1 shl 5).inv()
                }
                6 -> {
                    timestamp = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("timestamp", "timestamp", reader)
                    mask = mask and (1 shl 6).inv()
                }
                7 -> {
                    userId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("userId", "user_id", reader)
                    mask = mask and (1 shl 7).inv()
                }
                8 -> {
                    appState = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("appState", "application_state", reader)
                    mask = mask and (1 shl 8).inv()
                }
                9 -> {
                    deviceType = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("deviceType", "device_type", reader)
                    mask = mask and (1 shl 9).inv()
                }
                10 -> {
                    os = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("os", "operating_system", reader)
                    mask = mask and (1 shl 10).inv()
                }
                11 -> {
                    bearer = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("bearer", "bearer", reader)
                    mask = mask and (1 shl 11).inv()
                }
                -1 -> {
                    // Unknown keys are skipped, name and value together.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // All defaulted parameters were read: use the primary constructor.
        if (mask == -4089) {
            // Clearing bits 3 to 11 (4088) from -1 gives -4089, so this branch runs only when all
            // nine tracked keys appeared, and the casts below cannot meet null.
            return DownloadBlockedEvent (
                    assetId = assetId ?: throw Util.missingProperty("assetId", "asset_id", reader),
                    assetUuid = assetUuid,
                    extraData = extraData ?: throw Util.missingProperty("extraData", "event_data", reader),
                    event = eventName as String,
                    custom = custom,
                    uuid = uuid as String,
                    timestamp = timestamp,
                    userId = userId as String,
                    appState = appState as String,
                    deviceType = deviceType as String,
                    os = os as String,
                    bearer = bearer as String)
        }
        // Otherwise let the synthetic default-arguments constructor fill in the missing values.
        val localConstructor: Constructor<DownloadBlockedEvent> = this.constructorRef
                ?: DownloadBlockedEvent::class.java.getDeclaredConstructor(String::class.java, String::class.java,
                        DownloadBlockedEventData::class.java, String::class.java, Boolean::class.javaPrimitiveType,
                        String::class.java, Long::class.javaPrimitiveType, String::class.java, String::class.java,
                        String::class.java, String::class.java, String::class.java, Int::class.javaPrimitiveType,
                        Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
        // The mask's set bits tell the Kotlin-generated constructor which parameters to replace
        // with their declared defaults, and the trailing null fills its marker parameter. For
        // example, JSON without timestamp leaves bit 6 set, so the placeholder 0 is discarded.
        // asset_id and event_data remain required on this path too.
        return localConstructor.newInstance(
                assetId ?: throw Util.missingProperty("assetId", "asset_id", reader),
                assetUuid,
                extraData ?: throw Util.missingProperty("extraData", "event_data", reader),
                eventName,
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

    override fun toJson(writer: JsonWriter, event: DownloadBlockedEvent?) {
        if (event == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("asset_id")
        stringAdapter.toJson(writer, event.assetId)
        writer.name("asset_uuid")
        nullableStringAdapter.toJson(writer, event.assetUuid)
        writer.name("event_data")
        // The nested data is written by its own adapter as an inner object.
        dataAdapter.toJson(writer, event.extraData)
        writer.name("event_name")
        stringAdapter.toJson(writer, event.event)
        writer.name("event_custom")
        booleanAdapter.toJson(writer, event.custom)
        writer.name("uuid")
        stringAdapter.toJson(writer, event.uuid)
        writer.name("timestamp")
        longAdapter.toJson(writer, event.timestamp)
        writer.name("user_id")
        stringAdapter.toJson(writer, event.userId)
        writer.name("application_state")
        stringAdapter.toJson(writer, event.appState)
        writer.name("device_type")
        stringAdapter.toJson(writer, event.deviceType)
        writer.name("operating_system")
        stringAdapter.toJson(writer, event.os)
        writer.name("bearer")
        stringAdapter.toJson(writer, event.bearer)
        writer.endObject()
    }

    override fun toString(): String {
        // 42 is the exact length: 21 characters of prefix, 20 of type name and 1 closing
        // parenthesis.
        return buildString(42) {
            append("GeneratedJsonAdapter(")
            append("DownloadBlockedEvent")
            append(')')
        }
    }
}
