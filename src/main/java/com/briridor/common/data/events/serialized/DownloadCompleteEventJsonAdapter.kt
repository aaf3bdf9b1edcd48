package com.briridor.common.data.events.serialized

import e.h.a.a0.b_2
import e.h.a.h_2
import e.h.a.m
import e.h.a.s
import e.h.a.v
import java.lang.reflect.Constructor

internal class DownloadCompleteEventJsonAdapter(
    moshi: v
) : h_2<DownloadCompleteEvent>() {
  /**
   * This is cached after the first reflective lookup. If two threads race here, both repeat the
   * lookup and store an equal constructor.
   */
  @Volatile
  private var constructorRef: Constructor<DownloadCompleteEvent>? = null

  /**
   * A name's position is its when branch, its mask bit and its constructor parameter index, so all
   * three must keep the same order.
   */
  private val options: m.b_2 = m.b_2.a("asset_id",
      "asset_uuid", "event_data", "event_name", "event_custom", "uuid",
      "timestamp", "user_id", "application_state", "device_type", "operating_system",
      "bearer")

  private val stringAdapter: h_2<String> = moshi.f(String::class.java, emptySet(),
      "assetId")

  private val nullableStringAdapter: h_2<String?> = moshi.f(String::class.java,
      emptySet(), "assetUuid")

  private val extraDataAdapter: h_2<DownloadCompleteEventData> = moshi.f(DownloadCompleteEventData::class.java,
      emptySet(), "extraData")

  private val booleanAdapter: h_2<Boolean> = moshi.f(Boolean::class.javaPrimitiveType,
      emptySet(), "custom")

  private val longAdapter: h_2<Long> = moshi.f(Long::class.javaPrimitiveType,
      emptySet(), "timestamp")

  override fun toString(): String = buildString(43) {
    append("GeneratedJsonAdapter(").append("DownloadCompleteEvent").append(')')
  }

  override fun a(reader: m): DownloadCompleteEvent {
    // These are placeholders for the primitive slots. newInstance cannot take null for a primitive
    // parameter, and a set mask bit makes the defaults constructor ignore the value.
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
    reader.f()
    while (reader.n()) {
      when (reader.v0(options)) {
        -1 -> {
          reader.C0()
          reader.E0()
        }
        0 -> assetId = stringAdapter.a(reader) ?: throw b_2.w("assetId", "asset_id",
            reader)
        // assetUuid is the only property that accepts an explicit null; the other branches throw
        // on it.
        1 -> assetUuid = nullableStringAdapter.a(reader)
        2 -> extraData = extraDataAdapter.a(reader) ?: throw b_2.w("extraData",
            "event_data", reader)
        3 -> {
          event = stringAdapter.a(reader) ?: throw b_2.w("event",
              "event_name", reader)
          mask0 = mask0 and (1 shl 3).inv()
        }
        4 -> {
          custom = booleanAdapter.a(reader) ?: throw b_2.w("custom",
              "event_custom", reader)
          mask0 = mask0 and (1 shl 4).inv()
        }
        5 -> {
          uuid = stringAdapter.a(reader) ?: throw b_2.w("uuid",
              "uuid", reader)
          mask0 = mask0 and (1 shl 5).inv()
        }
        6 -> {
          timestamp = longAdapter.a(reader) ?: throw b_2.w("timestamp",
              "timestamp", reader)
          mask0 = mask0 and (1 shl 6).inv()
        }
        7 -> {
          userId = stringAdapter.a(reader) ?: throw b_2.w("userId", "user_id",
              reader)
          mask0 = mask0 and (1 shl 7).inv()
        }
        8 -> {
          appState = stringAdapter.a(reader) ?: throw b_2.w("appState",
              "application_state", reader)
          mask0 = mask0 and (1 shl 8).inv()
        }
        9 -> {
          deviceType = stringAdapter.a(reader) ?: throw b_2.w("deviceType",
              "device_type", reader)
          mask0 = mask0 and (1 shl 9).inv()
        }
        10 -> {
          os = stringAdapter.a(reader) ?: throw b_2.w("os",
              "operating_system", reader)
          mask0 = mask0 and (1 shl 10).inv()
        }
        11 -> {
          bearer = stringAdapter.a(reader) ?: throw b_2.w("bearer", "bearer",
              reader)
          mask0 = mask0 and (1 shl 11).inv()
        }
      }
    }
    reader.m()
    // Bits 3 to 11 belong to the nine defaulted properties, and clearing them all gives
    // 0xfffff007. If only timestamp is absent, bit 6 stays set, mask0 is 0xfffff047, and the else
    // branch runs.
    if (mask0 == 0xfffff007.toInt()) {
      // every defaulted property was present, so the primary constructor can be used
      return DownloadCompleteEvent(
          assetId = assetId ?: throw b_2.o("assetId", "asset_id", reader),
          assetUuid = assetUuid,
          extraData = extraData ?: throw b_2.o("extraData", "event_data",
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
              String::class.java, Int::class.javaPrimitiveType, b_2.c).also {
            this.constructorRef = it
          }
      // The arguments are the twelve properties in declaration order, then the mask, then a
      // trailing null. Properties without a bit still throw if they are missing.
      return localConstructor.newInstance(
          assetId ?: throw b_2.o("assetId", "asset_id", reader),
          assetUuid,
          extraData ?: throw b_2.o("extraData", "event_data", reader),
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

  /**
   * Every key is written each time, including assetUuid when it is null; networkType is never
   * written.
   */
  override fun h(writer: s, value_: DownloadCompleteEvent?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.f()
    writer.E("asset_id")
    stringAdapter.h(writer, value_.assetId)
    writer.E("asset_uuid")
    nullableStringAdapter.h(writer, value_.assetUuid)
    writer.E("event_data")
    extraDataAdapter.h(writer, value_.extraData)
    writer.E("event_name")
    stringAdapter.h(writer, value_.event)
    writer.E("event_custom")
    booleanAdapter.h(writer, value_.custom)
    writer.E("uuid")
    stringAdapter.h(writer, value_.uuid)
    writer.E("timestamp")
    longAdapter.h(writer, value_.timestamp)
    writer.E("user_id")
    stringAdapter.h(writer, value_.userId)
    writer.E("application_state")
    stringAdapter.h(writer, value_.appState)
    writer.E("device_type")
    stringAdapter.h(writer, value_.deviceType)
    writer.E("operating_system")
    stringAdapter.h(writer, value_.os)
    writer.E("bearer")
    stringAdapter.h(writer, value_.bearer)
    writer.n()
  }
}
