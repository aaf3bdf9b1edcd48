/*
 * Reads and writes AssetData as a JSON object with keys asset, uuid and timestamp, using Moshi's
 * String and Long adapters. fromJson collects each known key into a nullable local as it appears,
 * in any order, and skips unknown keys. It builds the object only after the closing brace. toJson
 * writes the three keys in a fixed order.
 */
package com.briridor.virtuososdk.backplane.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class AssetDataJsonAdapter(moshi: Moshi) : JsonAdapter<AssetData>() {

  /**
   * Key order here fixes the indexes that selectName returns in fromJson: 0 asset, 1 uuid, 2
   * timestamp.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("asset", "uuid", "timestamp")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "asset")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(),
      "timestamp")

  override fun fromJson(reader: JsonReader): AssetData {
    var asset: String? = null
    var uuid: String? = null
    var timestamp: Long? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> asset = stringAdapter.fromJson(reader)
                ?: throw Util.unexpectedNull("asset", "asset", reader)

        1 -> uuid = stringAdapter.fromJson(reader)
                ?: throw Util.unexpectedNull("uuid", "uuid", reader)

        // A JSON null for any of the three keys throws at once rather than waiting for the end of
        // the object.
        2 -> timestamp = longAdapter.fromJson(reader)
                ?: throw Util.unexpectedNull("timestamp", "timestamp", reader)

        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A key that never appeared leaves its local null and throws a missing-property error; a key
    // given more than once keeps its last value.
    return AssetData(
        asset = asset ?: throw Util.missingProperty("asset", "asset", reader),
        uuid = uuid ?: throw Util.missingProperty("uuid", "uuid", reader),
        timestamp = timestamp ?: throw Util.missingProperty("timestamp", "timestamp", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: AssetData?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("asset")
    stringAdapter.toJson(writer, value_.asset)
    writer.name("uuid")
    stringAdapter.toJson(writer, value_.uuid)
    writer.name("timestamp")
    longAdapter.toJson(writer, value_.timestamp)
    writer.endObject()
  }

  override fun toString(): String = buildString(31) {
      append("GeneratedJsonAdapter(").append("AssetData").append(')')
  }
}
