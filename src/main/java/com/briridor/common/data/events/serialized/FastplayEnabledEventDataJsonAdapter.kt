/*
 * Reads and writes FastplayEnabledEventData as a JSON object with two Long keys, cache_size and
 * enable_time, and both are required. fromJson fills nullable locals in whatever order the keys
 * appear and skips unknown keys. After the object closes, it throws missingProperty for any key
 * that never appeared, while a JSON null for either key fails at once with unexpectedNull. toJson
 * writes both keys in a fixed order, and because no parameter has a default, there is no bit mask
 * or reflective constructor path.
 */
package com.briridor.common.data.events.serialized

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * ```kotlin
 * public constructor(moshi: Moshi) : JsonAdapter<FastplayEnabledEventData>()
 * ```
 *
 * ```kotlin
 * public override fun toString(): String
 * ```
 *
 *
 * ## Other symbols
 * ```kotlin
 * public override fun fromJson(reader: JsonReader): FastplayEnabledEventData
 * ```
 *
 * ```kotlin
 * public override fun toJson(writer: JsonWriter, value_: FastplayEnabledEventData?)
 * ```
 */
@Suppress("ObjectPropertyName")
internal class FastplayEnabledEventDataJsonAdapter(

  moshi: Moshi
) : JsonAdapter<FastplayEnabledEventData>() {
  /**
   * Index 0 is cache_size and index 1 is enable_time, matching the when branches in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("cache_size", "enable_time")

  /**
   * The same Long adapter decodes and encodes both cache_size and enable_time.
   */
  private val cacheSizeAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(),
      "cacheSize")

  public override fun toString(): String = buildString(46) {
      append("GeneratedJsonAdapter(").append("FastplayEnabledEventData").append(')') }

  public override fun fromJson(reader: JsonReader): FastplayEnabledEventData {
    // Nullable holders tell an absent key, still null at the end, apart from a present one; a
    // repeated key keeps the last value.
    var cacheSize: Long? = null
    var enableTime: Long? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(this.options)) {
        0 -> cacheSize = this.cacheSizeAdapter.fromJson(reader) ?: throw Util.unexpectedNull("cacheSize",
            "cache_size", reader)
        1 -> enableTime = this.cacheSizeAdapter.fromJson(reader) ?: throw Util.unexpectedNull("enableTime",
            "enable_time", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Runs only after endObject, so an input such as {"cache_size": 5} reads fully and then fails
    // with missingProperty for enableTime under the JSON name enable_time.
    return FastplayEnabledEventData(
      cacheSize = cacheSize ?: throw Util.missingProperty("cacheSize", "cache_size", reader),
      enableTime = enableTime ?: throw Util.missingProperty("enableTime", "enable_time", reader)
    )
  }

  /**
   * Rejects a null top-level value before writing anything, and otherwise always emits exactly two
   * keys.
   */
  public override fun toJson(writer: JsonWriter, value_: FastplayEnabledEventData?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("cache_size")
    this.cacheSizeAdapter.toJson(writer, value_.cacheSize)
    writer.name("enable_time")
    this.cacheSizeAdapter.toJson(writer, value_.enableTime)
    writer.endObject()
  }
}
