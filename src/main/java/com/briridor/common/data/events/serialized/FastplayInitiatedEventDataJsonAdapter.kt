/*
 * Converts FastplayInitiatedEventData to and from a flat JSON object with nine snake_case keys,
 * using Moshi. fromJson reads the keys in any order into nullable locals. It throws as soon as a
 * known key holds null, and after the object closes it throws for any key that never appeared, so
 * every property is required. toJson writes all nine keys in one fixed order. The options list,
 * the shared Long and String delegate adapters and the when branches must stay aligned by index.
 */
package com.briridor.common.data.events.serialized

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

public class FastplayInitiatedEventDataJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<FastplayInitiatedEventData>() {
  /**
   * selectName returns a key's position in this list, so 0 is downloaded_fastplay_bytes and 8 is
   * total_fastplay_seg. Reordering or inserting a key shifts the meaning of every branch in
   * fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("downloaded_fastplay_bytes",
      "downloaded_fastplay_seg", "drm_status", "expected_fastplay_bytes",
      "filled_fastplay_bytes", "filled_fastplay_seg", "play_manifest_hash", "play_manifest_url",
      "total_fastplay_seg")

  /**
   * One Long adapter serves all six numeric fields; the name passed here is only the first of
   * them.
   */
  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
      emptySet(), "downloadedFastplayBytes")

  /**
   * Shared by drm_status, play_manifest_hash and play_manifest_url.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
      emptySet(), "drmStatus")

  /**
   * Capacity 48 is the exact length of the result: 21 characters of prefix, 26 of class name and
   * the closing parenthesis.
   */
  public override fun toString(): String = buildString(48) {
      append("GeneratedJsonAdapter(").append("FastplayInitiatedEventData").append(')') }

  public override fun fromJson(reader: JsonReader): FastplayInitiatedEventData {
    // A null local means the key has not been seen yet. A key repeated in the JSON simply
    // overwrites the earlier value.
    var downloadedFastplayBytes: Long? = null
    var downloadedFastplaySeg: Long? = null
    var drmStatus: String? = null
    var expectedFastplayBytes: Long? = null
    var filledFastplayBytes: Long? = null
    var filledFastplaySeg: Long? = null
    var playManifestHash: String? = null
    var playManifestUrl: String? = null
    var totalFastplaySeg: Long? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // An unknown key gives -1 and falls to the else branch, which skips both the name and its
      // value, so extra fields are tolerated.
      when (reader.selectName(options)) {
        // A key that is present but holds JSON null fails here, and the error names both the
        // Kotlin property and the JSON key.
        0 -> downloadedFastplayBytes = longAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("downloadedFastplayBytes", "downloaded_fastplay_bytes", reader)
        1 -> downloadedFastplaySeg = longAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("downloadedFastplaySeg", "downloaded_fastplay_seg", reader)
        2 -> drmStatus = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("drmStatus",
            "drm_status", reader)
        3 -> expectedFastplayBytes = longAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("expectedFastplayBytes", "expected_fastplay_bytes", reader)
        4 -> filledFastplayBytes = longAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("filledFastplayBytes", "filled_fastplay_bytes", reader)
        5 -> filledFastplaySeg = longAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("filledFastplaySeg", "filled_fastplay_seg", reader)
        6 -> playManifestHash = stringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("playManifestHash", "play_manifest_hash", reader)
        7 -> playManifestUrl = stringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("playManifestUrl", "play_manifest_url", reader)
        8 -> totalFastplaySeg = longAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("totalFastplaySeg", "total_fastplay_seg", reader)
        else -> reader.skipName().also { reader.skipValue() }
      }
    }
    reader.endObject()
    // Any local still null means its key was absent. The first such property in argument order
    // raises the missing-property error.
    return FastplayInitiatedEventData(
        downloadedFastplayBytes = downloadedFastplayBytes ?: throw
            Util.missingProperty("downloadedFastplayBytes", "downloaded_fastplay_bytes", reader),
        downloadedFastplaySeg = downloadedFastplaySeg ?: throw
            Util.missingProperty("downloadedFastplaySeg", "downloaded_fastplay_seg", reader),
        drmStatus = drmStatus ?: throw Util.missingProperty("drmStatus", "drm_status", reader),
        expectedFastplayBytes = expectedFastplayBytes ?: throw
            Util.missingProperty("expectedFastplayBytes", "expected_fastplay_bytes", reader),
        filledFastplayBytes = filledFastplayBytes ?: throw
            Util.missingProperty("filledFastplayBytes", "filled_fastplay_bytes", reader),
        filledFastplaySeg = filledFastplaySeg ?: throw
            Util.missingProperty("filledFastplaySeg", "filled_fastplay_seg", reader),
        playManifestHash = playManifestHash ?: throw
            Util.missingProperty("playManifestHash", "play_manifest_hash", reader),
        playManifestUrl = playManifestUrl ?: throw
            Util.missingProperty("playManifestUrl", "play_manifest_url", reader),
        totalFastplaySeg = totalFastplaySeg ?: throw
            Util.missingProperty("totalFastplaySeg", "total_fastplay_seg", reader)
    )
  }

  public override fun toJson(writer: JsonWriter, value: FastplayInitiatedEventData?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // All nine properties are written unconditionally, in the same order as the options list.
    writer.beginObject()
    writer.name("downloaded_fastplay_bytes")
    longAdapter.toJson(writer, value.downloadedFastplayBytes)
    writer.name("downloaded_fastplay_seg")
    longAdapter.toJson(writer, value.downloadedFastplaySeg)
    writer.name("drm_status")
    stringAdapter.toJson(writer, value.drmStatus)
    writer.name("expected_fastplay_bytes")
    longAdapter.toJson(writer, value.expectedFastplayBytes)
    writer.name("filled_fastplay_bytes")
    longAdapter.toJson(writer, value.filledFastplayBytes)
    writer.name("filled_fastplay_seg")
    longAdapter.toJson(writer, value.filledFastplaySeg)
    writer.name("play_manifest_hash")
    stringAdapter.toJson(writer, value.playManifestHash)
    writer.name("play_manifest_url")
    stringAdapter.toJson(writer, value.playManifestUrl)
    writer.name("total_fastplay_seg")
    longAdapter.toJson(writer, value.totalFastplaySeg)
    writer.endObject()
  }
}
