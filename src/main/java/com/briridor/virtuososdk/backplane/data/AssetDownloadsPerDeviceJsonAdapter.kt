/*
 * Converts AssetDownloadsPerDevice to and from a JSON object of four keys. fromJson walks the
 * object once and matches each key against the options table. It reads each value with the shared
 * String or Int adapter and skips keys it does not know. After the closing brace it requires all
 * four values. toJson writes device, then the three counts. A single Int adapter serves all three
 * counts.
 */
package com.briridor.virtuososdk.backplane.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class AssetDownloadsPerDeviceJsonAdapter(moshi: Moshi) :
    JsonAdapter<AssetDownloadsPerDevice>() {

  /**
   * Positions fix the selectName results: device 0, total_downloads 1, current_downloads 2,
   * pending_downloads 3.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("device", "total_downloads",
      "current_downloads", "pending_downloads")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "device")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
      "totalDownloads")

  override fun fromJson(reader: JsonReader): AssetDownloadsPerDevice {
    var device: String? = null
    var totalDownloads: Int? = null
    var currDownloads: Int? = null
    var pendingDownloadsC: Int? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> device = stringAdapter.fromJson(reader)
                ?: throw Util.unexpectedNull("device", "device", reader)

        1 -> totalDownloads = intAdapter.fromJson(reader)
                ?: throw Util.unexpectedNull("totalDownloads", "total_downloads", reader)

        2 -> currDownloads = intAdapter.fromJson(reader)
                ?: throw Util.unexpectedNull("currDownloads", "current_downloads", reader)

        3 -> pendingDownloadsC = intAdapter.fromJson(reader)
                ?: throw Util.unexpectedNull("pendingDownloadsC", "pending_downloads", reader)

        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // skipName drops the key and skipValue drops its whole value, nested objects included,
          // so the loop resumes at the next key.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Example: {"device":"d","total_downloads":3,"current_downloads":1} lacks pending_downloads,
    // so pendingDownloadsC stays null and the missing-property error names pendingDownloadsC and
    // pending_downloads.
    return AssetDownloadsPerDevice(
        device = device ?: throw Util.missingProperty("device", "device", reader),
        totalDownloads = totalDownloads ?: throw Util.missingProperty("totalDownloads",
            "total_downloads", reader),
        currDownloads = currDownloads ?: throw Util.missingProperty("currDownloads",
            "current_downloads", reader),
        pendingDownloadsC = pendingDownloadsC ?: throw Util.missingProperty("pendingDownloadsC",
            "pending_downloads", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: AssetDownloadsPerDevice?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Keys are written in a fixed order, whatever order they were read in.
    writer.beginObject()
    writer.name("device")
    stringAdapter.toJson(writer, value_.device)
    writer.name("total_downloads")
    intAdapter.toJson(writer, value_.totalDownloads)
    writer.name("current_downloads")
    intAdapter.toJson(writer, value_.currDownloads)
    writer.name("pending_downloads")
    intAdapter.toJson(writer, value_.pendingDownloadsC)
    writer.endObject()
  }

  override fun toString(): String = buildString(45) {
      append("GeneratedJsonAdapter(").append("AssetDownloadsPerDevice").append(')')
  }
}
