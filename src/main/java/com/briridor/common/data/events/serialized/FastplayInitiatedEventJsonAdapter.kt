/*
 * Converts FastplayInitiatedEvent to and from JSON with Moshi, and parses the nested event_data
 * object through the adapter Moshi supplies for FastplayInitiatedEventData. fromJson collects
 * twelve keys into locals and uses an Int bit mask to record which of the nine properties at
 * constructor positions 3 to 11 arrived. assetId and extraData are required, while assetUuid may
 * be absent or null. When all nine tracked properties arrived, it calls the constructor directly.
 * Otherwise it reflectively calls Kotlin's default-arguments constructor with the mask, so absent
 * properties take their declared defaults.
 */
package com.briridor.common.data.events.serialized

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class FastplayInitiatedEventJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<FastplayInitiatedEvent>() {
  /**
   * Branch numbers in fromJson are positions in this list, and toJson writes the keys in this same
   * order.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("asset_id", "asset_uuid",
      "event_data", "event_name", "event_custom", "uuid", "timestamp", "user_id",
      "application_state", "device_type", "operating_system", "bearer")

  /**
   * Used for every non-null string property, not only assetId.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "assetId")

  /**
   * Nullable, so a JSON null for asset_uuid is kept instead of rejected.
   */
  private val assetUuidAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "assetUuid")

  /**
   * Nested parsing, including any required-key checks of the inner type, happens inside this
   * adapter's fromJson call.
   */
  private val eventDataAdapter: JsonAdapter<FastplayInitiatedEventData> = moshi.adapter(FastplayInitiatedEventData::class.java,
      emptySet(), "extraData")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
      emptySet(), "custom")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
      emptySet(), "timestamp")

  @Volatile
  private var constructorRef: Constructor<FastplayInitiatedEvent>? = null

  public override fun toString(): String = buildString(44) {
      append("GeneratedJsonAdapter(").append("FastplayInitiatedEvent").append(')') }

  public override fun fromJson(reader: JsonReader): FastplayInitiatedEvent {
    var assetId: String? = null
    var assetUuid: String? = null
    var extraData: FastplayInitiatedEventData? = null
    var event: String? = null
    // false and 0L are placeholders. While the property's mask bit stays set, the defaults
    // constructor ignores them.
    var custom: Boolean = false
    var uuid: String? = null
    var timestamp: Long = 0L
    var userId: String? = null
    var appState: String? = null
    var deviceType: String? = null
    var os: String? = null
    var bearer: String? = null
    // Each cleared bit marks a defaulted property that was present in the JSON.
    var mask0: Int = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> assetId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("assetId",
            "asset_id", reader)
        // There is no null check and no mask bit here, so an absent or null asset_uuid both leave
        // assetUuid null.
        1 -> assetUuid = assetUuidAdapter.fromJson(reader)
        2 -> extraData = eventDataAdapter.fromJson(reader) ?: throw Util.unexpectedNull("extraData",
            "event_data", reader)
        3 -> {
          event = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("event", "event_name",
              reader)
          // -9 clears bit 3 (value 8), which matches event's constructor position 3. Each later
          // branch clears the next bit up, ending at bit 11 (value 2048) for bearer.
          mask0 = mask0 and -9
        }
        4 -> {
          custom = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("custom",
              "event_custom", reader)
          mask0 = mask0 and -17
        }
        5 -> {
          uuid = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("uuid", "uuid", reader)
          mask0 = mask0 and -33
        }
        6 -> {
          timestamp = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("timestamp",
              "timestamp", reader)
          mask0 = mask0 and -65
        }
        7 -> {
          userId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("userId", "user_id",
              reader)
          mask0 = mask0 and -129
        }
        8 -> {
          appState = stringAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("appState", "application_state", reader)
          mask0 = mask0 and -257
        }
        9 -> {
          deviceType = stringAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("deviceType", "device_type", reader)
          mask0 = mask0 and -513
        }
        10 -> {
          os = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("os", "operating_system",
              reader)
          mask0 = mask0 and -1025
        }
        11 -> {
          bearer = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("bearer", "bearer",
              reader)
          mask0 = mask0 and -2049
        }
        else -> reader.skipName().also { reader.skipValue() }
      }
    }
    reader.endObject()
    // All defaulted properties present: call the primary constructor directly.
    return if (mask0 == -4089) {
      // -4089 is -1 with bits 3 to 11 cleared (8 + 16 + ... + 2048 = 4088). Reaching this branch
      // therefore means every local cast with as String is non-null.
      FastplayInitiatedEvent(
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
      // The parameters are the twelve properties, then the Int mask and the marker type. For
      // example, with timestamp and bearer absent, mask0 is -4089 + 64 + 2048 = -1977, and the set
      // bits 6 and 11 make the constructor use their defaults.
      val localConstructor: Constructor<FastplayInitiatedEvent> = this.constructorRef ?:
          FastplayInitiatedEvent::class.java.getDeclaredConstructor(String::class.java,
          String::class.java, FastplayInitiatedEventData::class.java, String::class.java,
          Boolean::class.javaPrimitiveType, String::class.java, Long::class.javaPrimitiveType,
          String::class.java, String::class.java, String::class.java, String::class.java,
          String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it }
      // Null locals for defaulted properties are passed as they are, and the trailing null fills
      // the marker parameter.
      localConstructor.newInstance(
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

  public override fun toJson(writer: JsonWriter, value: FastplayInitiatedEvent?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // No key is skipped on output, even one that was defaulted on input. asset_uuid goes through
    // the nullable adapter, so a null value is handed to the writer rather than rejected.
    writer.beginObject()
    writer.name("asset_id")
    stringAdapter.toJson(writer, value.assetId)
    writer.name("asset_uuid")
    assetUuidAdapter.toJson(writer, value.assetUuid)
    writer.name("event_data")
    eventDataAdapter.toJson(writer, value.extraData)
    writer.name("event_name")
    stringAdapter.toJson(writer, value.event)
    writer.name("event_custom")
    booleanAdapter.toJson(writer, value.custom)
    writer.name("uuid")
    stringAdapter.toJson(writer, value.uuid)
    writer.name("timestamp")
    longAdapter.toJson(writer, value.timestamp)
    writer.name("user_id")
    stringAdapter.toJson(writer, value.userId)
    writer.name("application_state")
    stringAdapter.toJson(writer, value.appState)
    writer.name("device_type")
    stringAdapter.toJson(writer, value.deviceType)
    writer.name("operating_system")
    stringAdapter.toJson(writer, value.os)
    writer.name("bearer")
    stringAdapter.toJson(writer, value.bearer)
    writer.endObject()
  }
}
