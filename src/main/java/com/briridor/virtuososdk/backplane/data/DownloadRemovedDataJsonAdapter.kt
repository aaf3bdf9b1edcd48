/*
 * Reads and writes DownloadRemovedData as a JSON object with assets and assets_detailed arrays.
 * Each array goes through its own list adapter, built from a parameterized List type so its
 * elements use the String or AssetData adapter. Both keys are required and neither may be null,
 * while unknown keys are skipped whole. Writing always emits assets before assets_detailed.
 */
package com.briridor.virtuososdk.backplane.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class DownloadRemovedDataJsonAdapter(
    moshi: Moshi
) : JsonAdapter<DownloadRemovedData>() {
  /**
   * Index 0 is assets and 1 is assets_detailed; the Kotlin property for the second is
   * detailedAssets, which is why the error calls pass both names.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("assets", "assets_detailed")

  private val stringListAdapter: JsonAdapter<List<String>> =
      moshi.adapter<List<String>>(Types.newParameterizedType(List::class.java, String::class.java),
      emptySet(), "assets")

  private val assetDataListAdapter: JsonAdapter<List<AssetData>> =
      moshi.adapter<List<AssetData>>(Types.newParameterizedType(List::class.java,
      AssetData::class.java), emptySet(), "detailedAssets")

  override fun fromJson(reader: JsonReader): DownloadRemovedData {
    reader.beginObject()
    var assets: List<String>? = null
    var detailedAssets: List<AssetData>? = null
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> run {
          assets = stringListAdapter.fromJson(reader)
          ?: throw Util.unexpectedNull("assets", "assets",
              reader)
        }
        1 -> run {
          // An empty array is accepted and yields an empty list; only a null value throws.
          detailedAssets =
              assetDataListAdapter.fromJson(reader)
          ?: throw Util.unexpectedNull("detailedAssets",
              "assets_detailed", reader)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return DownloadRemovedData(
        assets = assets ?:
            throw Util.missingProperty("assets", "assets",
            reader),
        detailedAssets = detailedAssets ?:
            throw Util.missingProperty("detailedAssets",
            "assets_detailed", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: DownloadRemovedData?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("assets")
    stringListAdapter.toJson(writer, value_.assets)
    writer.name("assets_detailed")
    assetDataListAdapter.toJson(writer, value_.detailedAssets)
    writer.endObject()
  }

  /**
   * Capacity 41 is 21 + 19 + 1 characters.
   */
  override fun toString(): String = buildString(41) {
      append("GeneratedJsonAdapter(").append("DownloadRemovedData").append(')')
    }
}
