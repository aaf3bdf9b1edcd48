/*
 * Converts DownloadSettingsRequestInfo to and from a JSON object with the keys "devices_enabled"
 * and "devices_disabled", both lists of strings handled by one nullable list adapter. Reading
 * passes the values straight to the constructor, so a key that is absent and a key that is
 * explicitly null both yield null, and no default mask is needed. Writing always emits both keys.
 */
package com.briridor.common.comms.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.io.IOException

class DownloadSettingsRequestInfoJsonAdapter(
    moshi: Moshi
) : JsonAdapter<DownloadSettingsRequestInfo>() {

    private val options: JsonReader.Options = JsonReader.Options.of(
        "devices_enabled",
        "devices_disabled")

    private val nullableListOfStringAdapter: JsonAdapter<List<String>?> = moshi.adapter<List<String>?>(
        Types.newParameterizedType(List::class.java, String::class.java),
        emptySet(),
        "devicesEnabled")

    override fun toString() = "GeneratedJsonAdapter(DownloadSettingsRequestInfo)"

    @Throws(IOException::class)
    override fun fromJson(reader: JsonReader): DownloadSettingsRequestInfo {
        var devicesEnabledValue: List<String>? = null
        var devicesDisabledValue: List<String>? = null
        reader.beginObject()
        // Unknown keys are skipped along with their values, and a repeated key replaces the
        // earlier list.
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> devicesEnabledValue = nullableListOfStringAdapter.fromJson(reader)
                1 -> devicesDisabledValue = nullableListOfStringAdapter.fromJson(reader)
            }
        }
        reader.endObject()
        // Both constructor arguments are always supplied, so any defaults the class declares are
        // not used on this path.
        return DownloadSettingsRequestInfo(
            devicesEnabled = devicesEnabledValue,
            devicesDisabled = devicesDisabledValue
        )
    }

    @Throws(IOException::class)
    override fun toJson(writer: JsonWriter, value: DownloadSettingsRequestInfo?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("devices_enabled")
        nullableListOfStringAdapter.toJson(writer, value.devicesEnabled)
        writer.name("devices_disabled")
        nullableListOfStringAdapter.toJson(writer, value.devicesDisabled)
        writer.endObject()
    }
}
