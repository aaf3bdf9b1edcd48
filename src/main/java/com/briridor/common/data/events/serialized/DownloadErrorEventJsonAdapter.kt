/*
 * Converts DownloadErrorEvent to and from a JSON object through Moshi's streaming reader and
 * writer. A sub-adapter for each value type is looked up once from the Moshi instance when the
 * adapter is built and reused for every field. Reading stores each known key in a nullable local
 * and skips unknown keys. It then builds the event, throwing for a missing required field and
 * filling the rest from the same defaults the data class uses. Writing emits all thirteen keys in
 * a fixed order.
 */
package com.briridor.common.data.events.serialized

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class DownloadErrorEventJsonAdapter(
    moshi: Moshi
) : JsonAdapter<DownloadErrorEvent>() {

    /**
     * The position of each name here is the index selectName returns, so the when branches in
     * fromJson must keep this exact order, and inserting a key shifts every later case.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("asset_id", "asset_uuid",
        "event_data", "fastplay", "event_name", "event_custom", "uuid", "timestamp", "user_id",
        "application_state", "device_type", "operating_system", "bearer")

    /**
     * One String adapter serves all eight non-nullable string fields.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "assetId")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "assetUuid")

    private val extraDataAdapter: JsonAdapter<StringAndLongEventData> =
        moshi.adapter(StringAndLongEventData::class.java, emptySet(), "extraData")

    /**
     * Shared by fastplay and custom; both branches still null-check its result, so a JSON null for
     * either key throws instead of becoming false.
     */
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
        emptySet(), "fastplay")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(),
        "timestamp")

    override fun fromJson(reader: JsonReader): DownloadErrorEvent {
        // Each local stays null until its key is read; a repeated key overwrites the earlier
        // value, so the last occurrence wins.
        var assetId: String? = null
        var assetUuid: String? = null
        var extraData: StringAndLongEventData? = null
        var fastplay: Boolean? = null
        var event: String? = null
        var custom: Boolean? = null
        var uuid: String? = null
        var timestamp: Long? = null
        var userId: String? = null
        var appState: String? = null
        var deviceType: String? = null
        var os: String? = null
        var bearer: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                0 -> assetId = this.stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "assetId", "asset_id", reader)
                // asset_uuid is the only key accepted as JSON null; a null value and a missing key
                // both leave the property null.
                1 -> assetUuid = this.nullableStringAdapter.fromJson(reader)
                2 -> extraData = this.extraDataAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "extraData", "event_data", reader)
                3 -> fastplay = this.booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "fastplay", "fastplay", reader)
                // An explicit null for a defaulted key such as event_name throws here rather than
                // falling back to its default, which applies only when the key is absent.
                4 -> event = this.stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "event", "event_name", reader)
                5 -> custom = this.booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "custom", "event_custom", reader)
                6 -> uuid = this.stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("uuid",
                    "uuid", reader)
                7 -> timestamp = this.longAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "timestamp", "timestamp", reader)
                8 -> userId = this.stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "userId", "user_id", reader)
                9 -> appState = this.stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "appState", "application_state", reader)
                10 -> deviceType = this.stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "deviceType", "device_type", reader)
                11 -> os = this.stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("os",
                    "operating_system", reader)
                12 -> bearer = this.stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "bearer", "bearer", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Both the name and its value must be skipped so that the reader sits at the
                    // next key.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Example: {"asset_id":"a","event_data":{...},"fastplay":true} passes all three required
        // checks and yields event "download_error", custom false, a null assetUuid and the other
        // seven fields from DeviceInfo.EventDefaults; leaving out fastplay instead throws
        // missingProperty here.
        return DownloadErrorEvent(
            assetId = assetId ?: throw Util.missingProperty("assetId", "asset_id", reader),
            assetUuid = assetUuid,
            extraData = extraData ?: throw Util.missingProperty("extraData", "event_data", reader),
            fastplay = fastplay ?: throw Util.missingProperty("fastplay", "fastplay", reader),
            event = event ?: "download_error",
            custom = custom ?: false,
            uuid = uuid ?: DeviceInfo.EventDefaults.defaultUuid(),
            timestamp = timestamp ?: DeviceInfo.EventDefaults.defaultTimestamp(),
            userId = userId ?: DeviceInfo.EventDefaults.defaultUserId(),
            appState = appState ?: DeviceInfo.EventDefaults.defaultAppState(),
            deviceType = deviceType ?: DeviceInfo.EventDefaults.defaultDeviceType(),
            os = os ?: DeviceInfo.EventDefaults.defaultOs(),
            bearer = bearer ?: DeviceInfo.EventDefaults.defaultBearer()
        )
    }

    /**
     * A null event is rejected rather than written as JSON null; a caller that needs null output
     * must wrap the adapter with nullSafe, as the message says.
     */
    override fun toJson(writer: JsonWriter, value_: DownloadErrorEvent?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("asset_id")
        this.stringAdapter.toJson(writer, value_.assetId)
        writer.name("asset_uuid")
        this.nullableStringAdapter.toJson(writer, value_.assetUuid)
        writer.name("event_data")
        this.extraDataAdapter.toJson(writer, value_.extraData)
        writer.name("fastplay")
        this.booleanAdapter.toJson(writer, value_.fastplay)
        writer.name("event_name")
        this.stringAdapter.toJson(writer, value_.event)
        writer.name("event_custom")
        this.booleanAdapter.toJson(writer, value_.custom)
        writer.name("uuid")
        this.stringAdapter.toJson(writer, value_.uuid)
        writer.name("timestamp")
        this.longAdapter.toJson(writer, value_.timestamp)
        writer.name("user_id")
        this.stringAdapter.toJson(writer, value_.userId)
        writer.name("application_state")
        this.stringAdapter.toJson(writer, value_.appState)
        writer.name("device_type")
        this.stringAdapter.toJson(writer, value_.deviceType)
        writer.name("operating_system")
        this.stringAdapter.toJson(writer, value_.os)
        writer.name("bearer")
        this.stringAdapter.toJson(writer, value_.bearer)
        writer.endObject()
    }


    /**
     * Returns a fixed label naming the adapter and its target type, with no field data.
     */
    override fun toString(): String {
        return buildString(40) {
            append("GeneratedJsonAdapter(")
            append("DownloadErrorEvent")
            append(')')
        }
    }

}
