/*
 * Converts DeviceRequestPayload to and from a JSON object with the keys "download_settings",
 * "nick_name" and "request_header". Reading collects each value and builds the payload through its
 * constructor, then assigns nickname and header as properties. Only download_settings is tracked
 * in the default mask, so an absent key leaves the constructor default in place while an explicit
 * null overrides it. nickname is never passed to the constructor; a separate flag records whether
 * its key appeared. Writing emits all three keys in a fixed order.
 */
package com.briridor.common.comms.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.io.IOException
import java.lang.reflect.Constructor

class DeviceRequestPayloadJsonAdapter(
    moshi: Moshi
) : JsonAdapter<DeviceRequestPayload>() {

    private val options: JsonReader.Options = JsonReader.Options.of(
        "download_settings",
        "nick_name",
        "request_header")

    private val downloadSettingsRequestInfoAdapter: JsonAdapter<DownloadSettingsRequestInfo> =
        moshi.adapter(
            DownloadSettingsRequestInfo::class.java,
            emptySet(),
            "downloadSettings")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(
        String::class.java,
        emptySet(),
        "nickname")

    private val mapStringAnyAdapter: JsonAdapter<Map<String, Any>> = moshi.adapter<Map<String, Any>>(
        Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java),
        emptySet(),
        "request_header")

    @Volatile
    private var constructorRef: Constructor<DeviceRequestPayload>? = null

    override fun toString() = "GeneratedJsonAdapter(DeviceRequestPayload)"

    @Throws(IOException::class)
    override fun fromJson(reader: JsonReader): DeviceRequestPayload {
        // A set bit marks a constructor parameter that keeps its default value
        var mask0 = -1
        var downloadSettingsValue: DownloadSettingsRequestInfo? = null
        var nicknameValue: String? = null
        // This flag tells an absent nick_name apart from an explicit null, since both leave
        // nicknameValue null.
        var nicknameSet: Boolean = false
        var headerValue: Map<String, Any>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    downloadSettingsValue = downloadSettingsRequestInfoAdapter.fromJson(reader)
                    // Clears bit 1, the position of downloadSettings among the constructor
                    // parameters, even when the value read is null.
                    mask0 = mask0 and 0x00000002.inv()
                }
                1 -> {
                    nicknameValue = stringAdapter.fromJson(reader)
                    nicknameSet = true
                }
                2 -> headerValue = mapStringAnyAdapter.fromJson(reader) ?:
                throw Util.unexpectedNull("request_header", "request_header", reader)
            }
        }
        reader.endObject()
        // mask0 equals ~2, which is -3, only when download_settings appeared, so the plain
        // constructor receives the value read, even if it is null. Example: with the key absent,
        // mask0 stays -1, the reflective path runs, and downloadSettings becomes
        // DownloadSettingsRequestInfo(null, null).
        val payload = if (mask0 == 0x00000002.inv()) {
            DeviceRequestPayload(downloadSettings = downloadSettingsValue)
        } else {
            val localConstructor = constructorRef ?:
            DeviceRequestPayload::class.java.getDeclaredConstructor(
                String::class.java,
                DownloadSettingsRequestInfo::class.java,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                    constructorRef = it
                }
            // nickname is passed as null with bit 0 still set, so its declared default applies
            // until the property assignment below.
            localConstructor.newInstance(
                null,
                downloadSettingsValue,
                mask0,
                null)
        }
        return payload.apply {
            // nickname is assigned only when its key appeared, so an explicit null stays null and
            // an absent key leaves the constructor's value.
            if (nicknameSet) {
                this.nickname = nicknameValue
            }
            header = headerValue?.toMutableMap() ?: header
        }
    }

    @Throws(IOException::class)
    override fun toJson(writer: JsonWriter, value: DeviceRequestPayload?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("download_settings")
        downloadSettingsRequestInfoAdapter.toJson(writer, value.downloadSettings)
        writer.name("nick_name")
        stringAdapter.toJson(writer, value.nickname)
        writer.name("request_header")
        mapStringAnyAdapter.toJson(writer, value.header)
        writer.endObject()
    }
}
