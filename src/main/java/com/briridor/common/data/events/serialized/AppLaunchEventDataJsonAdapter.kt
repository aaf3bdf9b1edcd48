/*
 * Reads and writes AppLaunchEventData as a JSON object with five long fields, all handled by one
 * Long adapter taken from the given Moshi instance. fromJson matches each key against a prebuilt
 * options table and holds each value in a nullable local. It builds the data object only after the
 * whole JSON object has been consumed, so key order in the input does not matter. toJson writes
 * the same five keys in a fixed order.
 */
package com.briridor.common.data.events.serialized

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class AppLaunchEventDataJsonAdapter(moshi: Moshi) : JsonAdapter<AppLaunchEventData>() {
    /**
     * A key's position in this list is the index that selectName returns in fromJson, so
     * reordering the keys means renumbering the when branches.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("app_launch_count",
            "device_memory_available", "device_memory_total", "device_storage_available",
            "device_storage_total")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter<Long>(Long::class.java, emptySet(),
            "appLaunchCount")

    override fun fromJson(reader: JsonReader): AppLaunchEventData {
        var appLaunchCount: Long? = null
        var deviceMemoryAvailable: Long? = null
        var deviceMemoryTotal: Long? = null
        var deviceStorageAvailable: Long? = null
        var deviceStorageTotal: Long? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                // An explicit JSON null for a known key fails at once. A repeated key simply
                // overwrites the earlier value, so the last one wins.
                0 -> appLaunchCount = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "appLaunchCount", "app_launch_count", reader)
                1 -> deviceMemoryAvailable = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "deviceMemoryAvailable", "device_memory_available", reader)
                2 -> deviceMemoryTotal = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "deviceMemoryTotal", "device_memory_total", reader)
                3 -> deviceStorageAvailable = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "deviceStorageAvailable", "device_storage_available", reader)
                4 -> deviceStorageTotal = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "deviceStorageTotal", "device_storage_total", reader)
            }
        }
        reader.endObject()
        // Each absent key raises a missing-property error naming both the Kotlin and the JSON
        // name. The arguments are checked in written order, so {"app_launch_count":3} fails first
        // on deviceMemoryAvailable.
        return AppLaunchEventData(
                appLaunchCount = appLaunchCount ?: throw Util.missingProperty("appLaunchCount",
                        "app_launch_count", reader),
                deviceMemoryAvailable = deviceMemoryAvailable ?: throw Util.missingProperty(
                        "deviceMemoryAvailable", "device_memory_available", reader),
                deviceMemoryTotal = deviceMemoryTotal ?: throw Util.missingProperty("deviceMemoryTotal",
                        "device_memory_total", reader),
                deviceStorageAvailable = deviceStorageAvailable ?: throw Util.missingProperty(
                        "deviceStorageAvailable", "device_storage_available", reader),
                deviceStorageTotal = deviceStorageTotal ?: throw Util.missingProperty("deviceStorageTotal",
                        "device_storage_total", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: AppLaunchEventData?) {
        // A null value is rejected rather than written as JSON null, so callers that need nulls
        // must wrap the adapter with nullSafe().
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // The key order here is fixed and does not depend on the order in which fromJson accepted
        // the keys.
        writer.beginObject()
        writer.name("app_launch_count")
        longAdapter.toJson(writer, value_.appLaunchCount)
        writer.name("device_memory_available")
        longAdapter.toJson(writer, value_.deviceMemoryAvailable)
        writer.name("device_memory_total")
        longAdapter.toJson(writer, value_.deviceMemoryTotal)
        writer.name("device_storage_available")
        longAdapter.toJson(writer, value_.deviceStorageAvailable)
        writer.name("device_storage_total")
        longAdapter.toJson(writer, value_.deviceStorageTotal)
        writer.endObject()
    }

    override fun toString(): String = buildString(40) {
        append("GeneratedJsonAdapter(").append("AppLaunchEventData").append(')') }
}
