/*
 * Reads and writes a DownloadsPerDevice as a JSON object with the keys device and total_downloads.
 * Each value goes to a String or Int adapter that is taken from Moshi at construction. Reading
 * accepts the keys in any order and skips unknown ones. It builds the object only after the
 * closing brace, so both keys must appear with non-null values.
 */
package com.briridor.virtuososdk.backplane.data

import android.annotation.SuppressLint
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

@Suppress("UNCHECKED", "NAME_SHADOWING", "unused", "unchecked", "UNUSED_EXPRESSION")
@SuppressLint("ReflectionMethod")
internal class DownloadsPerDeviceJsonAdapter(moshi: Moshi) : JsonAdapter<DownloadsPerDevice>() {
    /**
     * Index 0 is device and index 1 is total_downloads, which matches the when branches in
     * fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("device", "total_downloads")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "device")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "totalDownloads")

    override fun toString(): String = "GeneratedJsonAdapter(${"DownloadsPerDevice"})"

    override fun fromJson(reader: JsonReader): DownloadsPerDevice {
        reader.beginObject()
        var device: String? = null
        var totalDownloads: Int? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {

                0 -> device = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("device", "device", reader)

                // A JSON null here, as in {"total_downloads": null}, throws at once instead of
                // waiting for the missing-property check after endObject.
                1 -> totalDownloads = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("totalDownloads",
                        "total_downloads", reader)

                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return DownloadsPerDevice(
                device = device ?: throw Util.missingProperty("device", "device", reader),
                totalDownloads = totalDownloads ?: throw Util.missingProperty("totalDownloads", "total_downloads",
                        reader)
        )
    }

    /**
     * Writes device and then total_downloads. A null value throws before beginObject, so nothing
     * partial reaches the writer.
     */
    override fun toJson(writer: JsonWriter, value: DownloadsPerDevice?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("device")
        stringAdapter.toJson(writer, value.device)
        writer.name("total_downloads")
        intAdapter.toJson(writer, value.totalDownloads)
        writer.endObject()
    }
}
