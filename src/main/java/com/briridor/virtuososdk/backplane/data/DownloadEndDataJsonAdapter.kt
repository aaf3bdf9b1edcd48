/*
 * Converts DownloadEndData to and from a JSON object with the keys asset, uuid and reason. Reading
 * walks the object's names once and matches each against a fixed option table. It keeps each match
 * in a nullable local and builds the data class only after the object closes. Writing emits the
 * three keys in a fixed order through one shared string adapter.
 */
package com.briridor.virtuososdk.backplane.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class DownloadEndDataJsonAdapter(
    moshi: Moshi
) : JsonAdapter<DownloadEndData>() {
  private val options: JsonReader.Options = JsonReader.Options.of("asset", "uuid", "reason")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
      emptySet(), "asset")

  override fun fromJson(reader: JsonReader): DownloadEndData {
    reader.beginObject()
    var asset: String? = null
    var uuid: String? = null
    var reason: String? = null
    while (reader.hasNext()) {
      // selectName gives the key's index in options (asset 0, uuid 1, reason 2) or -1 for an
      // unknown key; a repeated key overwrites the earlier value.
      when (reader.selectName(options)) {
        0 -> run {
          asset = stringAdapter.fromJson(reader)
          ?: throw Util.unexpectedNull("asset", "asset", reader)
        }
        1 -> run {
          uuid = stringAdapter.fromJson(reader)
          ?: throw Util.unexpectedNull("uuid", "uuid",
              reader)
        }
        2 -> run {
          reason = stringAdapter.fromJson(reader)
          ?: throw Util.unexpectedNull("reason", "reason",
              reader)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A key that never appeared leaves its local null, so missingProperty reports the first absent
    // field in asset, uuid, reason order.
    return DownloadEndData(
        asset = asset ?:
            throw Util.missingProperty("asset", "asset",
            reader),
        uuid = uuid ?:
            throw Util.missingProperty("uuid", "uuid",
            reader),
        reason = reason ?:
            throw Util.missingProperty("reason", "reason",
            reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: DownloadEndData?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("asset")
    stringAdapter.toJson(writer, value_.asset)
    writer.name("uuid")
    stringAdapter.toJson(writer, value_.uuid)
    writer.name("reason")
    stringAdapter.toJson(writer, value_.reason)
    writer.endObject()
  }

  /**
   * Capacity 37 is the exact length, 21 + 15 + 1 characters.
   */
  override fun toString(): String = buildString(37) {
      append("GeneratedJsonAdapter(").append("DownloadEndData").append(')')
    }
}
