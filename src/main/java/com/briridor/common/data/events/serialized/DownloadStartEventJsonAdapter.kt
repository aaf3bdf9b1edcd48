/*
 * Converts DownloadStartEvent to and from a JSON object with twelve fixed snake_case keys, handing
 * each value to an adapter obtained from the supplied Moshi. fromJson accepts keys in any order
 * and records which of the last nine keys it read in a bitmask. It then builds the event through
 * the primary constructor, or, if any of those nine keys was absent, through a defaults
 * constructor found by reflection and cached in constructorRef. toJson writes all twelve keys in
 * one fixed order from the event's properties.
 */
package com.briridor.common.data.events.serialized

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

import java.io.IOException
import java.lang.reflect.Constructor

class DownloadStartEventJsonAdapter(
    moshi: Moshi
) : JsonAdapter<DownloadStartEvent>() {
    /**
     * Key positions matter: selectName returns the index in this list, that index picks the branch
     * in fromJson, and for indices 3 to 11 the same index is the bit cleared in mask0, e.g.
     * "event_name" at index 3 clears 0x8.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("asset_id",
        "asset_uuid", "event_data", "event_name", "event_custom", "uuid", "timestamp",
        "user_id", "application_state", "device_type", "operating_system", "bearer")

    /**
     * One adapter serves all eight required string keys; only asset_uuid has its own adapter,
     * typed as nullable.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
        emptySet(), "assetId")

    private val assetUuidAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "assetUuid")

    private val extraDataAdapter: JsonAdapter<LongEventData> =
        moshi.adapter(LongEventData::class.java, emptySet(), "extraData")

    private val customAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
        emptySet(), "custom")

    private val timestampAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
        emptySet(), "timestamp")

    @Volatile
    private var constructorRef: Constructor<DownloadStartEvent>? = null

    override fun toString(): String {
        return "GeneratedJsonAdapter(DownloadStartEvent)"
    }

    override fun fromJson(reader: JsonReader): DownloadStartEvent? {
        // custom and timestamp start as non-null placeholders because reflection passes them to
        // primitive boolean and long parameters, which reject null; the constructor swaps in
        // defaults while their mask bits stay set.
        var custom: Boolean? = false
        var timestamp: Long? = 0L
        reader.beginObject()
        // Starts with every bit set; each of keys 3 to 11 clears its own bit when read, so a bit
        // still set afterwards marks that key as absent.
        var mask0 = -1
        var assetId: String? = null
        var assetUuid: String? = null
        var extraData: LongEventData? = null
        var eventName: String? = null
        var uuid: String? = null
        var userId: String? = null
        var appState: String? = null
        var deviceType: String? = null
        var os: String? = null
        var bearer: String? = null
        while (reader.hasNext()) {
            // Unknown keys map to -1 and are skipped along with their values; a repeated key
            // overwrites the value read earlier.
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // An explicit JSON null for a required key fails at once, naming the Kotlin
                    // property and the JSON key; assetId and extraData set no mask bit because
                    // they have no default and are checked as missing after the loop.
                    assetId =
                        stringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("assetId",
                                "asset_id", reader)
                }
                1 -> {
                    // The only key that accepts null, and it has no mask bit, so an absent key and
                    // a null value both leave assetUuid null.
                    assetUuid = assetUuidAdapter.fromJson(reader)
                }
                2 -> {
                    extraData =
                        extraDataAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("extraData",
                                "event_data", reader)
                }
                3 -> {
                    eventName =
                        stringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("event", "event_name",
                                reader)
                    mask0 = mask0 and 0x00000008.inv()
                }
                4 -> {
                    custom =
                        customAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("custom",
                                "event_custom", reader)
                    mask0 = mask0 and 0x00000010.inv()
                }
                5 -> {
                    uuid =
                        stringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("uuid", "uuid",
                                reader)
                    mask0 = mask0 and 0x00000020.inv()
                }
                6 -> {
                    timestamp =
                        timestampAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("timestamp", "timestamp",
                                reader)
                    mask0 = mask0 and 0x00000040.inv()
                }
                7 -> {
                    userId =
                        stringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("userId", "user_id",
                                reader)
                    mask0 = mask0 and 0x00000080.inv()
                }
                8 -> {
                    appState =
                        stringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("appState",
                                "application_state", reader)
                    mask0 = mask0 and 0x00000100.inv()
                }
                9 -> {
                    deviceType =
                        stringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("deviceType",
                                "device_type", reader)
                    mask0 = mask0 and 0x00000200.inv()
                }
                10 -> {
                    os = stringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("os", "operating_system",
                                reader)
                    mask0 = mask0 and 0x00000400.inv()
                }
                11 -> {
                    bearer = stringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("bearer", "bearer",
                                reader)
                    mask0 = mask0 and 0x00000800.inv()
                }
                else -> continue
            }
        }
        reader.endObject()
        // All defaulted properties were present, so the primary constructor can be used directly
        if (mask0 == 0xfffff007.toInt()) {
            // 0xfffff007 is -1 with bits 3 to 11 (0xFF8) cleared, so reaching this point means
            // each of those nine variables was assigned, which is why the !! below cannot fail.
            return DownloadStartEvent(
                assetId = assetId
                    ?: throw Util.missingProperty("assetId", "asset_id", reader),
                assetUuid = assetUuid,
                extraData = extraData
                    ?: throw Util.missingProperty("extraData", "event_data",
                        reader),
                event = eventName!!,
                custom = custom!!,
                uuid = uuid!!,
                timestamp = timestamp!!,
                userId = userId!!,
                appState = appState!!,
                deviceType = deviceType!!,
                os = os!!,
                bearer = bearer!!
            )
        }

        // Reached when any defaulted key was absent, e.g. a missing "timestamp" leaves bit 0x40
        // set and mask0 is 0xfffff047; the synthetic Kotlin constructor takes the twelve values,
        // the mask and a marker, and uses the default for each parameter whose bit is set.
        @Suppress("UNCHECKED_CAST")
        val localConstructor: Constructor<DownloadStartEvent> = constructorRef ?:
        DownloadStartEvent::class.java.getDeclaredConstructor(String::class.java,
            String::class.java, LongEventData::class.java, String::class.java,
            Boolean::class.javaPrimitiveType, String::class.java, Long::class.javaPrimitiveType,
            String::class.java, String::class.java, String::class.java, String::class.java,
            String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
            .also { constructorRef = it }
        // assetId and extraData are checked again here because no default can stand in for them;
        // the trailing null fills the marker parameter.
        return localConstructor.newInstance(
            assetId ?: throw Util.missingProperty("assetId", "asset_id",
                reader),
            assetUuid,
            extraData ?: throw Util.missingProperty("extraData",
                "event_data", reader),
            eventName,
            custom,
            uuid,
            timestamp,
            userId,
            appState,
            deviceType,
            os,
            bearer,
            mask0,
            null
        )
    }

    @Throws(IOException::class)
    override fun toJson(writer: JsonWriter, value: DownloadStartEvent?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        // Each key is written from one of the event's overridden properties, e.g. asset_uuid from
        // deviceId and timestamp from availableSpace, so the output uses the same keys that
        // fromJson reads.
        writer.name("asset_id")
        stringAdapter.toJson(writer, value.assetId)
        writer.name("asset_uuid")
        assetUuidAdapter.toJson(writer, value.deviceId)
        writer.name("event_data")
        extraDataAdapter.toJson(writer, value.extraData)
        writer.name("event_name")
        stringAdapter.toJson(writer, value.networkName)
        writer.name("event_custom")
        customAdapter.toJson(writer, value.isNetworkAvailable)
        writer.name("uuid")
        stringAdapter.toJson(writer, value.deviceModel)
        writer.name("timestamp")
        timestampAdapter.toJson(writer, value.availableSpace)
        writer.name("user_id")
        stringAdapter.toJson(writer, value.userId)
        writer.name("application_state")
        stringAdapter.toJson(writer, value.appVersion)
        writer.name("device_type")
        stringAdapter.toJson(writer, value.deviceType)
        writer.name("operating_system")
        stringAdapter.toJson(writer, value.os)
        writer.name("bearer")
        stringAdapter.toJson(writer, value.bearer)
        writer.endObject()
    }
}
