/*
 * Converts DownloadCompleteEvent to and from JSON through Moshi. fromJson walks the object once
 * and routes each known key, by its index in options, to a type-specific adapter. Along the way it
 * records in a bitmask which defaulted properties were present. After the loop, it calls the
 * primary constructor directly if nothing is missing. Otherwise it calls Kotlin's synthetic
 * defaults constructor, found by reflection and cached in constructorRef, which fills in the gaps.
 * assetId and extraData are required, assetUuid may be absent or null, and toJson always writes
 * all twelve keys.
 */
package com.briridor.common.data.events.serialized

import com.squareup.moshi.internal.Util
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import java.lang.reflect.Constructor

internal class DownloadCompleteEventJsonAdapter(
    moshi: Moshi
) : JsonAdapter<DownloadCompleteEvent>() {
  @Volatile
  private var constructorRef: Constructor<DownloadCompleteEvent>? = null

  /**
   * Each name's index is both its branch in fromJson() and its bit in mask0. Reordering the list
   * would misroute values and clear the wrong default bits.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("asset_id",
      "asset_uuid", "event_data", "event_name", "event_custom", "uuid",
      "timestamp", "user_id", "application_state", "device_type", "operating_system",
      "bearer")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "assetId")

  /**
   * Used only for assetUuid, the one property that accepts JSON null.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "assetUuid")

  private val extraDataAdapter: JsonAdapter<DownloadCompleteEventData> = moshi.adapter(DownloadCompleteEventData::class.java,
      emptySet(), "extraData")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
      emptySet(), "custom")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
      emptySet(), "timestamp")

  override fun toString(): String = buildString(43) {
    append("GeneratedJsonAdapter(").append("DownloadCompleteEvent").append(')')
  }

  override fun fromJson(reader: JsonReader): DownloadCompleteEvent {
    // These locals start with placeholder values rather than null because the defaults constructor
    // takes primitive boolean and long parameters, and reflection cannot unbox null into them.
    // While a property's bit stays set, the constructor ignores the placeholder and uses its
    // default.
    var custom: Boolean? = false
    var timestamp: Long? = 0L
    // one bit per defaulted constructor parameter, cleared when the property is read
    var mask0 = -1
    var assetId: String? = null
    var assetUuid: String? = null
    var extraData: DownloadCompleteEventData? = null
    var event: String? = null
    var uuid: String? = null
    var userId: String? = null
    var appState: String? = null
    var deviceType: String? = null
    var os: String? = null
    var bearer: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
        0 -> assetId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("assetId", "asset_id",
            reader)
        // No exception is thrown and no mask bit is touched, since assetUuid has no default. A
        // missing key and an explicit null both leave it null.
        1 -> assetUuid = nullableStringAdapter.fromJson(reader)
        2 -> extraData = extraDataAdapter.fromJson(reader) ?: throw Util.unexpectedNull("extraData",
            "event_data", reader)
        3 -> {
          event = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("event",
              "event_name", reader)
          // Bit indices match option indices. Only indices 3 to 11 have constructor defaults, so
          // only those branches clear a bit.
          mask0 = mask0 and (1 shl 3).inv()
        }
        4 -> {
          custom = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("custom",
              "event_custom", reader)
          mask0 = mask0 and (1 shl 4).inv()
        }
        5 -> {
          uuid = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("uuid",
              "uuid", reader)
          mask0 = mask0 and (1 shl 5).inv()
        }
        6 -> {
          timestamp = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("timestamp",
              "timestamp", reader)
          mask0 = mask0 and (1 shl 6).inv()
        }
        7 -> {
          userId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("userId", "user_id",
              reader)
          mask0 = mask0 and (1 shl 7).inv()
        }
        8 -> {
          appState = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("appState",
              "application_state", reader)
          mask0 = mask0 and (1 shl 8).inv()
        }
        9 -> {
          deviceType = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("deviceType",
              "device_type", reader)
          mask0 = mask0 and (1 shl 9).inv()
        }
        10 -> {
          os = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("os",
              "operating_system", reader)
          mask0 = mask0 and (1 shl 10).inv()
        }
        11 -> {
          bearer = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("bearer", "bearer",
              reader)
          mask0 = mask0 and (1 shl 11).inv()
        }
      }
    }
    reader.endObject()
    // Starting from -1 (all bits set), clearing bits 3 through 11 (0xff8) leaves 0xfffff007. If
    // only bearer were missing, bit 11 would stay set, giving 0xfffff807 and taking the else
    // branch.
    if (mask0 == 0xfffff007.toInt()) {
      // every defaulted property was present, so the primary constructor can be used
      return DownloadCompleteEvent(
          assetId = assetId ?: throw Util.missingProperty("assetId", "asset_id", reader),
          assetUuid = assetUuid,
          extraData = extraData ?: throw Util.missingProperty("extraData", "event_data",
              reader),
          event = event as String,
          custom = custom as Boolean,
          uuid = uuid as String,
          timestamp = timestamp as Long,
          userId = userId as String,
          appState = appState as String,
          deviceType = deviceType as String,
          os = os as String,
          bearer = bearer as String
      )
    } else {
      // let the synthetic defaults constructor fill in the missing properties
      val localConstructor: Constructor<DownloadCompleteEvent> = this.constructorRef
          ?: DownloadCompleteEvent::class.java.getDeclaredConstructor(String::class.java,
              String::class.java, DownloadCompleteEventData::class.java, String::class.java,
              Boolean::class.javaPrimitiveType, String::class.java, Long::class.javaPrimitiveType,
              String::class.java, String::class.java, String::class.java, String::class.java,
              String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
            // The parameter list is the twelve declared properties followed by the Int mask and
            // DefaultConstructorMarker, which is the shape of Kotlin's synthetic defaults
            // constructor. Any change to the class's properties must be mirrored here.
            this.constructorRef = it
          }
      // mask0 tells the constructor which DeviceInfo defaults to evaluate. Bits 0 to 2 remain set
      // but are ignored, because those parameters have no defaults. The final null fills the
      // marker parameter.
      return localConstructor.newInstance(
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
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: DownloadCompleteEvent?) {
    // Only non-null events can be written. Callers that need null must use the nullSafe() wrapper.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Every defaulted property is written, so a round trip keeps the generated uuid and timestamp
    // rather than creating new ones.
    writer.beginObject()
    writer.name("asset_id")
    stringAdapter.toJson(writer, value_.assetId)
    writer.name("asset_uuid")
    nullableStringAdapter.toJson(writer, value_.assetUuid)
    writer.name("event_data")
    // The nested object is delegated to the adapter Moshi returned for DownloadCompleteEventData.
    extraDataAdapter.toJson(writer, value_.extraData)
    writer.name("event_name")
    stringAdapter.toJson(writer, value_.event)
    writer.name("event_custom")
    booleanAdapter.toJson(writer, value_.custom)
    writer.name("uuid")
    stringAdapter.toJson(writer, value_.uuid)
    writer.name("timestamp")
    longAdapter.toJson(writer, value_.timestamp)
    writer.name("user_id")
    stringAdapter.toJson(writer, value_.userId)
    writer.name("application_state")
    stringAdapter.toJson(writer, value_.appState)
    writer.name("device_type")
    stringAdapter.toJson(writer, value_.deviceType)
    writer.name("operating_system")
    stringAdapter.toJson(writer, value_.os)
    writer.name("bearer")
    stringAdapter.toJson(writer, value_.bearer)
    writer.endObject()
  }
}
