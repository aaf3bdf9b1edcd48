/*
 * Maps DownloadInfoData to and from a JSON object holding total_downloads and downloads. Reading
 * matches each key against a two-entry option table and skips unknown keys together with their
 * values. It hands the number to an Int adapter and the array to a list adapter for
 * DownloadsPerDevice. Construction waits until endObject, so a missing key fails only after the
 * whole object is consumed.
 */
package com.briridor.virtuososdk.backplane.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class DownloadInfoDataJsonAdapter(
    moshi: Moshi
) : JsonAdapter<DownloadInfoData>() {
  private val options: JsonReader.Options = JsonReader.Options.of("total_downloads", "downloads")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter<Int>(Int::class.java, emptySet(),
      "totalDownloads")

  /**
   * Types.newParameterizedType describes the full List<DownloadsPerDevice> type so Moshi can
   * resolve the adapter for each element.
   */
  private val downloadsAdapter: JsonAdapter<List<DownloadsPerDevice>> =
      moshi.adapter<List<DownloadsPerDevice>>(Types.newParameterizedType(List::class.java,
      DownloadsPerDevice::class.java), emptySet(), "downloads")

  override fun fromJson(reader: JsonReader): DownloadInfoData {
    reader.beginObject()
    var totalDownloads: Int? = null
    var downloads: List<DownloadsPerDevice>? = null
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A JSON null here throws at once rather than defaulting to 0.
        0 -> run {
          totalDownloads = intAdapter.fromJson(reader)
          ?: throw Util.unexpectedNull("totalDownloads",
              "total_downloads", reader)
        }
        1 -> run {
          downloads = downloadsAdapter.fromJson(reader)
          ?: throw Util.unexpectedNull("downloads",
              "downloads", reader)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return DownloadInfoData(
        totalDownloads = totalDownloads ?:
            throw Util.missingProperty("totalDownloads",
            "total_downloads", reader),
        downloads = downloads ?:
            throw Util.missingProperty("downloads",
            "downloads", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: DownloadInfoData?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("total_downloads")
    intAdapter.toJson(writer, value_.totalDownloads)
    writer.name("downloads")
    downloadsAdapter.toJson(writer, value_.downloads)
    writer.endObject()
  }

  /**
   * Capacity 38 is 21 + 16 + 1 characters, the exact output length.
   */
  override fun toString(): String = buildString(38) {
      append("GeneratedJsonAdapter(").append("DownloadInfoData").append(')')
    }
}
