package com.briridor.common.data.events.serialized

import e.h.a.a0.b_2
import e.h.a.h_2
import e.h.a.m
import e.h.a.s
import e.h.a.v

internal class DownloadCompleteEventDataJsonAdapter(
    moshi: v
) : h_2<DownloadCompleteEventData>() {
  /**
   * Each name's position here is its branch number in a(). Reordering the list would store values
   * in the wrong property.
   */
  private val options: m.b_2 = m.b_2.a("lData",
      "asset_duration", "download_elapse")

  private val longAdapter: h_2<Long> = moshi.f(Long::class.javaPrimitiveType,
      emptySet(), "lData")

  private val doubleAdapter: h_2<Double> = moshi.f(Double::class.javaPrimitiveType,
      emptySet(), "downloadElapse")

  override fun toString(): String = buildString(47) {
    append("GeneratedJsonAdapter(").append("DownloadCompleteEventData").append(')')
  }

  /**
   * Names outside options are neither stored nor rejected. A null value throws at once, and a key
   * never seen throws after the loop.
   */
  override fun a(reader: m): DownloadCompleteEventData {
    var lData: Long? = null
    var assetDuration: Long? = null
    var downloadElapse: Double? = null
    reader.f()
    while (reader.n()) {
      when (reader.v0(options)) {
        -1 -> {
          reader.C0()
          reader.E0()
        }
        0 -> lData = longAdapter.a(reader) ?: throw b_2.w("lData", "lData",
            reader)
        1 -> assetDuration = longAdapter.a(reader) ?: throw b_2.w("assetDuration",
            "asset_duration", reader)
        2 -> downloadElapse = doubleAdapter.a(reader) ?: throw b_2.w("downloadElapse",
            "download_elapse", reader)
      }
    }
    // With no defaults in this class, the primary constructor is always used.
    reader.m()
    return DownloadCompleteEventData(
        lData = lData ?: throw b_2.o("lData", "lData",
            reader),
        assetDuration = assetDuration ?: throw b_2.o("assetDuration", "asset_duration",
            reader),
        downloadElapse = downloadElapse ?: throw b_2.o("downloadElapse", "download_elapse",
            reader)
    )
  }

  /**
   * All three keys are written every time, in this order.
   */
  override fun h(writer: s, value_: DownloadCompleteEventData?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.f()
    writer.E("lData")
    longAdapter.h(writer, value_.lData)
    writer.E("asset_duration")
    longAdapter.h(writer, value_.assetDuration)
    writer.E("download_elapse")
    doubleAdapter.h(writer, value_.downloadElapse)
    writer.n()
  }
}
