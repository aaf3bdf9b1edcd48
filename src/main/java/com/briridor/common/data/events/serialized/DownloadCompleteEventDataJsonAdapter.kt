/*
 * Converts DownloadCompleteEventData to and from JSON with Moshi, in the generated-adapter style.
 * fromJson accepts keys in any order, matching each one against options and reading it with the
 * long or double adapter. It builds the object only after the whole JSON object has been consumed.
 * toJson writes the three keys in a fixed order. All three values are required in both directions.
 */
package com.briridor.common.data.events.serialized

import com.squareup.moshi.internal.Util
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

internal class DownloadCompleteEventDataJsonAdapter(
    moshi: Moshi
) : JsonAdapter<DownloadCompleteEventData>() {
  /**
   * Each name's position here is its branch number in fromJson(). Reordering the list would store values
   * in the wrong property.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("lData",
      "asset_duration", "download_elapse")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
      emptySet(), "lData")

  private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.javaPrimitiveType,
      emptySet(), "downloadElapse")

  override fun toString(): String = buildString(47) {
    append("GeneratedJsonAdapter(").append("DownloadCompleteEventData").append(')')
  }

  override fun fromJson(reader: JsonReader): DownloadCompleteEventData {
    // A null local means the key has not been seen yet. If it is still null after the loop,
    // missingProperty reports the absent key.
    var lData: Long? = null
    var assetDuration: Long? = null
    var downloadElapse: Double? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown keys (-1) are skipped by both name and value, so extra fields are ignored
          // instead of failing the parse.
          reader.skipName()
          reader.skipValue()
        }
        // An explicit JSON null throws unexpectedNull, which is a different error from an absent
        // key. If a key appears twice, the last value wins.
        0 -> lData = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("lData", "lData",
            reader)
        1 -> assetDuration = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("assetDuration",
            "asset_duration", reader)
        2 -> downloadElapse = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("downloadElapse",
            "download_elapse", reader)
      }
    }
    reader.endObject()
    return DownloadCompleteEventData(
        lData = lData ?: throw Util.missingProperty("lData", "lData",
            reader),
        assetDuration = assetDuration ?: throw Util.missingProperty("assetDuration", "asset_duration",
            reader),
        downloadElapse = downloadElapse ?: throw Util.missingProperty("downloadElapse", "download_elapse",
            reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: DownloadCompleteEventData?) {
    // Only non-null values can be written. Callers that need null must use the nullSafe() wrapper.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("lData")
    longAdapter.toJson(writer, value_.lData)
    writer.name("asset_duration")
    longAdapter.toJson(writer, value_.assetDuration)
    writer.name("download_elapse")
    doubleAdapter.toJson(writer, value_.downloadElapse)
    writer.endObject()
  }
}
