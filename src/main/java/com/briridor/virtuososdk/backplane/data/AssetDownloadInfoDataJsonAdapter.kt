/*
 * Converts AssetDownloadInfoData to and from a JSON object with keys total_downloads and
 * downloads. fromJson reads the count with Moshi's Int adapter. It reads the array through a List
 * adapter that uses whatever adapter Moshi supplies for AssetDownloadsPerDevice. Both values must
 * be present and non-null. toJson writes the two keys in that order.
 */
package com.briridor.virtuososdk.backplane.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

internal class AssetDownloadInfoDataJsonAdapter(moshi: Moshi) :
    JsonAdapter<AssetDownloadInfoData>() {

  /**
   * Index 0 is total_downloads and 1 is downloads, matching the branches in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("total_downloads", "downloads")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
      "totalDownloads")

  /**
   * Built from a parameterized List type so the element type survives erasure; each array element
   * becomes one AssetDownloadsPerDevice.
   */
  private val listAdapter: JsonAdapter<List<AssetDownloadsPerDevice>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, AssetDownloadsPerDevice::class.java),
      emptySet(), "downloads")

  override fun fromJson(reader: JsonReader): AssetDownloadInfoData {
    var totalDownloads: Int? = null
    var downloads: List<AssetDownloadsPerDevice>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> totalDownloads = intAdapter.fromJson(reader)
                ?: throw Util.unexpectedNull("totalDownloads", "total_downloads", reader)

        1 -> downloads = listAdapter.fromJson(reader)
                ?: throw Util.unexpectedNull("downloads", "downloads", reader)

        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Errors name both the Kotlin property and the JSON key, so a missing count reports
    // totalDownloads and total_downloads.
    return AssetDownloadInfoData(
        totalDownloads = totalDownloads ?: throw Util.missingProperty("totalDownloads",
            "total_downloads", reader),
        downloads = downloads ?: throw Util.missingProperty("downloads", "downloads", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: AssetDownloadInfoData?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("total_downloads")
    intAdapter.toJson(writer, value_.totalDownloads)
    writer.name("downloads")
    listAdapter.toJson(writer, value_.downloads)
    writer.endObject()
  }

  override fun toString(): String = buildString(43) {
      append("GeneratedJsonAdapter(").append("AssetDownloadInfoData").append(')')
  }
}
