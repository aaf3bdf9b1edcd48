/*
 * Reads and writes DownloadRequestedEvent as a JSON object with snake_case keys, following Moshi's
 * generated-adapter pattern. fromJson matches each key against options and decodes it with one of
 * the shared sub-adapters, which are built once from the Moshi instance. It also records in an Int
 * mask which defaulted properties appeared. If all of them appeared, it calls the primary
 * constructor. Otherwise it calls Kotlin's default-arguments constructor by reflection, caches
 * that constructor in constructorRef, and lets absent properties take the class's own defaults.
 * toJson writes all twelve keys in the same order.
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
import java.util.Objects

class DownloadRequestedEventJsonAdapter(
    moshi: Moshi
) : JsonAdapter<DownloadRequestedEvent>() {
    /**
     * fromJson depends on this key order, because selectName returns a key's position in this
     * list: asset_id is 0 and bearer is 11. Reordering the keys means renumbering the when
     * branches and their mask bits too.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("asset_id", "asset_uuid", "event_data", "event_name",
            "event_custom", "uuid", "timestamp", "user_id", "application_state", "device_type",
            "operating_system", "bearer")

    /**
     * This single non-null String adapter is shared by every required string property.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            emptySet(), "assetId")

    /**
     * It has the same String type but is kept separate, so asset_uuid can decode to null without
     * the null check that the other string keys apply.
     */
    private val assetUuidAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "assetUuid")

    private val extraDataAdapter: JsonAdapter<DownloadRequestedEventData> =
            moshi.adapter(DownloadRequestedEventData::class.java, emptySet(), "extraData")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
            emptySet(), "custom")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java,
            emptySet(), "timestamp")

    @Volatile
    private var constructorRef: Constructor<DownloadRequestedEvent>? = null

    override fun toString(): String = buildString(44) {
        append("GeneratedJsonAdapter(").append("DownloadRequestedEvent").append(')') }

    override fun fromJson(reader: JsonReader): DownloadRequestedEvent {
        var assetId: String? = null
        var assetUuid: String? = null
        var extraData: DownloadRequestedEventData? = null
        var event: String? = null
        // custom and timestamp start as non-null false and 0L because they feed boolean and long
        // parameters of the reflective call, which cannot take null. While their mask bit stays
        // set, the constructor computes the real default.
        var custom: Boolean? = false
        var uuid: String? = null
        var timestamp: Long? = 0L
        var userId: String? = null
        var appState: String? = null
        var deviceType: String? = null
        var os: String? = null
        var bearer: String? = null
        // A cleared bit marks a defaulted property that was present in the JSON
        var mask: Int = -1
        reader.beginObject()
        // Keys may arrive in any order and may repeat. A repeated key overwrites the earlier
        // value, and its mask bit is already cleared.
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                -1 -> {
                    // An unknown key is dropped together with its value, so the reader stays
                    // positioned on the next key.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    assetId = this.stringAdapter.fromJson(reader)
                    // An explicit null is rejected here, but a missing asset_id is only caught
                    // after the object has ended.
                    if (assetId == null) {
                        throw unexpectedNull("assetId", "asset_id", reader)
                    }
                }
                // asset_uuid has no default and no mask bit, so an absent key and a JSON null both
                // leave it null.
                1 -> assetUuid = this.assetUuidAdapter.fromJson(reader)
                2 -> {
                    extraData = this.extraDataAdapter.fromJson(reader)
                    if (extraData == null) {
                        throw unexpectedNull("extraData", "event_data", reader)
                    }
                }
                3 -> {
                    event = this.stringAdapter.fromJson(reader)
                    if (event == null) {
                        throw unexpectedNull("event", "event_name", reader)
                    }
                    // The cleared bit matches constructor parameter index 3. Each defaulted branch
                    // below clears 1 shl its parameter index, so 16 is index 4 and 2048 is index
                    // 11.
                    mask = mask and 8.inv()
                }
                4 -> {
                    custom = this.booleanAdapter.fromJson(reader)
                    if (custom == null) {
                        throw unexpectedNull("custom", "event_custom", reader)
                    }
                    mask = mask and 16.inv()
                }
                5 -> {
                    uuid = this.stringAdapter.fromJson(reader)
                    if (uuid == null) {
                        throw unexpectedNull("uuid", "uuid", reader)
                    }
                    mask = mask and 32.inv()
                }
                6 -> {
                    timestamp = this.longAdapter.fromJson(reader)
                    if (timestamp == null) {
                        throw unexpectedNull("timestamp", "timestamp", reader)
                    }
                    mask = mask and 64.inv()
                }
                7 -> {
                    userId = this.stringAdapter.fromJson(reader)
                    if (userId == null) {
                        throw unexpectedNull("userId", "user_id", reader)
                    }
                    mask = mask and 128.inv()
                }
                8 -> {
                    appState = this.stringAdapter.fromJson(reader)
                    if (appState == null) {
                        throw unexpectedNull("appState",
                                "application_state", reader)
                    }
                    mask = mask and 256.inv()
                }
                9 -> {
                    deviceType = this.stringAdapter.fromJson(reader)
                    if (deviceType == null) {
                        throw unexpectedNull("deviceType",
                                "device_type", reader)
                    }
                    mask = mask and 512.inv()
                }
                10 -> {
                    os = this.stringAdapter.fromJson(reader)
                    if (os == null) {
                        throw unexpectedNull("os",
                                "operating_system", reader)
                    }
                    mask = mask and 1024.inv()
                }
                11 -> {
                    bearer = this.stringAdapter.fromJson(reader)
                    if (bearer == null) {
                        throw unexpectedNull("bearer", "bearer", reader)
                    }
                    mask = mask and 2048.inv()
                }
            }
        }
        reader.endObject()
        // Every defaulted property was read, so the primary constructor can be used directly
        if (mask == -4089) {
            // -4089 is -1 with bits 8 through 2048 cleared: those bits sum to 4088, and -1 and
            // 4088.inv() gives -4089. assetId and extraData have no defaults, so they still need
            // checking here.
            if (assetId == null) {
                throw missingProperty("assetId", "asset_id", reader)
            }
            if (extraData == null) {
                throw missingProperty("extraData", "event_data", reader)
            }
            // None of these casts can fail here, because each local was assigned a non-null value
            // in its branch.
            return DownloadRequestedEvent(assetId, assetUuid, extraData,
                    event as String, custom as Boolean, uuid as String, timestamp as Long,
                    userId as String, appState as String, deviceType as String,
                    os as String, bearer as String)
        }
        // This path runs when at least one defaulted key was absent. For example, a payload
        // without timestamp leaves bit 64 set, so mask is -4025.
        var constructor: Constructor<DownloadRequestedEvent>? = this.constructorRef
        if (constructor == null) {
            // Kotlin's synthetic default-arguments constructor takes the twelve parameters, then
            // the Int mask, then a marker. Each set bit in the mask makes it compute that
            // parameter's default instead of using the passed value.
            constructor = DownloadRequestedEvent::class.java.getDeclaredConstructor(
                    String::class.java, String::class.java, DownloadRequestedEventData::class.java,
                    String::class.java, Boolean::class.javaPrimitiveType, String::class.java,
                    Long::class.javaPrimitiveType, String::class.java, String::class.java,
                    String::class.java, String::class.java, String::class.java,
                    Integer.TYPE, Util.DEFAULT_CONSTRUCTOR_MARKER)
            this.constructorRef = constructor
        }
        // There are fourteen slots: the twelve properties, the mask at index 12, and the marker,
        // which stays null at index 13.
        val args: Array<Any?> = arrayOfNulls<Any>(14)
        // This check runs after the lookup, so a payload missing asset_id still performs the
        // one-time reflection before failing.
        if (assetId == null) {
            throw missingProperty("assetId", "asset_id", reader)
        }
        args[0] = assetId
        args[1] = assetUuid
        if (extraData == null) {
            throw missingProperty("extraData", "event_data", reader)
        }
        args[2] = extraData
        args[3] = event
        args[4] = custom
        args[5] = uuid
        args[6] = timestamp
        args[7] = userId
        args[8] = appState
        args[9] = deviceType
        args[10] = os
        args[11] = bearer
        args[12] = mask
        args[13] = null
        // Java reflection wraps any exception thrown inside the constructor in an
        // InvocationTargetException.
        val newInstance: DownloadRequestedEvent = constructor.newInstance(*args)
        return newInstance
    }

    override fun toJson(writer: JsonWriter, value_: DownloadRequestedEvent?) {
        // Null is rejected here; callers who need JSON null must use the nullSafe wrapper named in
        // the message.
        val nonNullValue: DownloadRequestedEvent = Objects.requireNonNull<DownloadRequestedEvent>(value_,
                "value_ was null! Wrap in .nullSafe() to write nullable values.")
        // Every key is written, defaults included, so output read back by fromJson clears every
        // mask bit and takes the primary-constructor path.
        writer.beginObject()
        writer.name("asset_id")
        this.stringAdapter.toJson(writer, nonNullValue.assetId)
        writer.name("asset_uuid")
        this.assetUuidAdapter.toJson(writer, nonNullValue.assetUuid)
        writer.name("event_data")
        this.extraDataAdapter.toJson(writer, nonNullValue.extraData)
        writer.name("event_name")
        this.stringAdapter.toJson(writer, nonNullValue.event)
        writer.name("event_custom")
        this.booleanAdapter.toJson(writer, nonNullValue.custom)
        writer.name("uuid")
        this.stringAdapter.toJson(writer, nonNullValue.uuid)
        writer.name("timestamp")
        this.longAdapter.toJson(writer, nonNullValue.timestamp)
        writer.name("user_id")
        this.stringAdapter.toJson(writer, nonNullValue.userId)
        writer.name("application_state")
        this.stringAdapter.toJson(writer, nonNullValue.appState)
        writer.name("device_type")
        this.stringAdapter.toJson(writer, nonNullValue.deviceType)
        writer.name("operating_system")
        this.stringAdapter.toJson(writer, nonNullValue.os)
        writer.name("bearer")
        this.stringAdapter.toJson(writer, nonNullValue.bearer)
        writer.endObject()
    }
}
