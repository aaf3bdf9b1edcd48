/*
 * Converts DownloadWarningEvent to and from a JSON object whose keys are the snake_case names in
 * options. fromJson walks the object once. It matches each key to an index with selectName, stores
 * the decoded value in a local, and clears that key's bit in mask0 when the key belongs to a
 * parameter with a default. Unknown keys are skipped. After the object closes, mask0 decides
 * between calling the constructor directly and a cached reflective call to the Kotlin defaults
 * constructor. toJson writes all twelve keys in a fixed order, and constructorRef is the adapter's
 * only mutable field.
 */
package com.briridor.common.data.events.serialized

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

import java.lang.reflect.Constructor

/**
 * ```kotlin
 * public constructor(moshi: Moshi) : JsonAdapter<DownloadWarningEvent>()
 * ```
 *
 * ```kotlin
 * public override fun toString(): String
 * ```
 *
 *
 * ## Other symbols
 * ```kotlin
 * public override fun fromJson(reader: JsonReader): DownloadWarningEvent
 * ```
 *
 * ```kotlin
 * public override fun toJson(writer: JsonWriter, value_: DownloadWarningEvent?)
 * ```
 */
@Suppress("ObjectPropertyName")
internal class DownloadWarningEventJsonAdapter(

  moshi: Moshi
) : JsonAdapter<DownloadWarningEvent>() {
  /**
   * Key order here fixes the index that selectName returns, so it must stay aligned with the when
   * branches in fromJson: index 0 is asset_id and index 11 is bearer.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("asset_id", "asset_uuid",
      "event_data", "event_name", "event_custom", "uuid", "timestamp", "user_id",
      "application_state", "device_type", "operating_system", "bearer")

  /**
   * One String adapter serves every non-null string key (asset_id, event_name, uuid, user_id,
   * application_state, device_type, operating_system, bearer) in both directions; a JSON null for
   * any of them becomes an unexpectedNull error in fromJson.
   */
  private val assetIdAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "assetId")

  /**
   * Typed as nullable so asset_uuid may be null or absent; fromJson stores whatever this adapter
   * returns without a null check.
   */
  private val assetUuidAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "assetUuid")

  private val extraDataAdapter: JsonAdapter<StringAndLongEventData> =
      moshi.adapter(StringAndLongEventData::class.java, emptySet(), "extraData")

  private val customAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
      "custom")

  private val timestampAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(),
      "timestamp")

  @Volatile
  private var constructorRef: Constructor<DownloadWarningEvent>? = null

  public override fun toString(): String = buildString(42) {
      append("GeneratedJsonAdapter(").append("DownloadWarningEvent").append(')') }

  /**
   * Keys may arrive in any order, and a repeated key overwrites the earlier value; a JSON null for
   * a required key throws unexpectedNull, while an asset_id or event_data key that never appears
   * throws missingProperty after the object closes.
   */
  public override fun fromJson(reader: JsonReader): DownloadWarningEvent {
    var assetId: String? = null
    var assetUuid: String? = null
    var extraData: StringAndLongEventData? = null
    var event: String? = null
    // The false and 0L start values reach the object only when their keys were read; if
    // event_custom or timestamp is absent, its bit stays set and the defaults constructor ignores
    // that argument.
    var custom: Boolean = false
    var uuid: String? = null
    var timestamp: Long = 0L
    var userId: String? = null
    var appState: String? = null
    var deviceType: String? = null
    var os: String? = null
    var bearer: String? = null
    // Starts with every bit set, and bit n stands for constructor parameter n; bits 3 to 11 (event
    // through bearer) are cleared as their keys are read, and any bit still set tells the defaults
    // constructor to use that parameter's default.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(this.options)) {
        0 -> assetId = this.assetIdAdapter.fromJson(reader) ?: throw Util.unexpectedNull("assetId",
            "asset_id", reader)
        1 -> assetUuid = this.assetUuidAdapter.fromJson(reader)
        2 -> extraData = this.extraDataAdapter.fromJson(reader) ?: throw Util.unexpectedNull("extraData",
            "event_data", reader)
        3 -> {
          event = this.assetIdAdapter.fromJson(reader) ?: throw Util.unexpectedNull("event",
              "event_name", reader)
          // 0xfffffff7 is ~(1 shl 3), which clears the bit for parameter 3, event; each later
          // branch clears the next bit, up to 0xfffff7ff for bearer at bit 11.
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          custom = this.customAdapter.fromJson(reader) ?: throw Util.unexpectedNull("custom",
              "event_custom", reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
          uuid = this.assetIdAdapter.fromJson(reader) ?: throw Util.unexpectedNull("uuid", "uuid",
              reader)
          mask0 = mask0 and 0xffffffdf.toInt()
        }
        6 -> {
          timestamp = this.timestampAdapter.fromJson(reader) ?: throw Util.unexpectedNull("timestamp",
              "timestamp", reader)
          mask0 = mask0 and 0xffffffbf.toInt()
        }
        7 -> {
          userId = this.assetIdAdapter.fromJson(reader) ?: throw Util.unexpectedNull("userId",
              "user_id", reader)
          mask0 = mask0 and 0xffffff7f.toInt()
        }
        8 -> {
          appState = this.assetIdAdapter.fromJson(reader) ?: throw Util.unexpectedNull("appState",
              "application_state", reader)
          mask0 = mask0 and 0xfffffeff.toInt()
        }
        9 -> {
          deviceType = this.assetIdAdapter.fromJson(reader) ?: throw Util.unexpectedNull("deviceType",
              "device_type", reader)
          mask0 = mask0 and 0xfffffdff.toInt()
        }
        10 -> {
          os = this.assetIdAdapter.fromJson(reader) ?: throw Util.unexpectedNull("os",
              "operating_system", reader)
          mask0 = mask0 and 0xfffffbff.toInt()
        }
        11 -> {
          bearer = this.assetIdAdapter.fromJson(reader) ?: throw Util.unexpectedNull("bearer",
              "bearer", reader)
          mask0 = mask0 and 0xfffff7ff.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // skipValue consumes a nested object or array whole, so an unknown key of any shape
          // leaves the reader at the next name.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xfffff007 is -1 with bits 3 to 11 (0xff8) cleared, which means all nine defaulted keys were
    // present; the casts below hold because each cleared bit means that local got a non-null
    // value. For example, a payload without timestamp leaves bit 6 set, which gives 0xfffff047 and
    // takes the reflective path.
    if (mask0 == 0xfffff007.toInt()) {
      return DownloadWarningEvent(
        assetId = assetId ?: throw Util.missingProperty("assetId", "asset_id", reader),
        assetUuid = assetUuid,
        extraData = extraData ?: throw Util.missingProperty("extraData", "event_data", reader),
        event = event as String,
        custom = custom,
        uuid = uuid as String,
        timestamp = timestamp,
        userId = userId as String,
        appState = appState as String,
        deviceType = deviceType as String,
        os = os as String,
        bearer = bearer as String
      )
    } else {
      // Calls the synthetic constructor whose trailing Int is the mask and whose last parameter is
      // the DefaultConstructorMarker, passed as null; locals for absent defaulted keys are still
      // null or at their start values, and their set bits make the constructor use the defaults
      // instead.
      @Suppress("UNCHECKED_CAST")
      return (this.constructorRef ?: DownloadWarningEvent::class.java.getDeclaredConstructor(
          String::class.java, String::class.java, StringAndLongEventData::class.java,
          String::class.java, Boolean::class.javaPrimitiveType, String::class.java,
          Long::class.javaPrimitiveType, String::class.java, String::class.java,
          String::class.java, String::class.java, String::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }).newInstance(
          assetId ?: throw Util.missingProperty("assetId", "asset_id", reader),
          assetUuid,
          extraData ?: throw Util.missingProperty("extraData", "event_data", reader),
          event,
          custom,
          uuid,
          timestamp,
          userId,
          appState,
          deviceType,
          os,
          bearer,
          mask0,
          null)
    }
  }

  /**
   * Writes each key in the same order as options, including asset_uuid, and the nested event_data
   * object is written by extraDataAdapter.
   */
  public override fun toJson(writer: JsonWriter, value_: DownloadWarningEvent?) {
    // A null top-level value is rejected before beginObject, so nothing is written to writer in
    // that case.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("asset_id")
    this.assetIdAdapter.toJson(writer, value_.assetId)
    writer.name("asset_uuid")
    this.assetUuidAdapter.toJson(writer, value_.deviceId)
    writer.name("event_data")
    this.extraDataAdapter.toJson(writer, value_.extraData)
    writer.name("event_name")
    this.assetIdAdapter.toJson(writer, value_.networkName)
    writer.name("event_custom")
    this.customAdapter.toJson(writer, value_.isNetworkAvailable)
    writer.name("uuid")
    this.assetIdAdapter.toJson(writer, value_.deviceModel)
    writer.name("timestamp")
    this.timestampAdapter.toJson(writer, value_.availableSpace)
    writer.name("user_id")
    this.assetIdAdapter.toJson(writer, value_.userId)
    writer.name("application_state")
    this.assetIdAdapter.toJson(writer, value_.appVersion)
    writer.name("device_type")
    this.assetIdAdapter.toJson(writer, value_.deviceType)
    writer.name("operating_system")
    this.assetIdAdapter.toJson(writer, value_.os)
    writer.name("bearer")
    this.assetIdAdapter.toJson(writer, value_.bearer)
    writer.endObject()
  }
}
