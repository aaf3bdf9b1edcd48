/*
 * Converts DownloadBlockedEventData to and from a JSON object of eight integer fields with Moshi's
 * streaming reader and writer. fromJson reads each recognised key through one shared Int adapter
 * into a nullable local and builds the object only after the JSON object closes. A key that is
 * absent fails with a missing-property error, and a JSON null fails at once with an
 * unexpected-null error. toJson writes all eight keys in a fixed order.
 */
package com.briridor.common.data.events.serialized

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class DownloadBlockedEventDataJsonAdapter(moshi: Moshi) : JsonAdapter<DownloadBlockedEventData>() {
    /**
     * selectName returns the position of a key in this list, so the when branches in fromJson must
     * keep the same order or values land in the wrong fields.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("account_limits", "authentication",
        "battery_limits", "cellular_limits", "device_limits", "disk_limits", "engine_status", "network_limits")

    /**
     * One adapter serves all eight fields, although it is requested under the first field's name.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "accountLimits")

    override fun fromJson(reader: JsonReader): DownloadBlockedEventData {
        reader.beginObject()
        // A local stays null until its key is seen, which is how an absent key is detected later;
        // a repeated key overwrites the earlier value.
        var accountLimits: Int? = null
        var authentication: Int? = null
        var batteryLimits: Int? = null
        var cellularLimits: Int? = null
        var deviceLimits: Int? = null
        var diskLimits: Int? = null
        var engineStatus: Int? = null
        var networkLimits: Int? = null

        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A JSON null is rejected here, so it is reported as an unexpected null rather
                // than as a missing property.
                0 -> accountLimits = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("accountLimits", "account_limits", reader)
                1 -> authentication = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("authentication", "authentication", reader)
                2 -> batteryLimits = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("batteryLimits", "battery_limits", reader)
                3 -> cellularLimits = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("cellularLimits", "cellular_limits", reader)
                4 -> deviceLimits = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("deviceLimits", "device_limits", reader)
                5 -> diskLimits = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("diskLimits", "disk_limits", reader)
                6 -> engineStatus = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("engineStatus", "engine_status", reader)
                7 -> networkLimits = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("networkLimits", "network_limits", reader)
                -1 -> {
                    // An unknown key's name and value are both consumed so the reader stays
                    // positioned at the next key.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Every field is required, and the first absent one in this order throws; input lacking
        // both disk_limits and engine_status reports disk_limits.
        return DownloadBlockedEventData(
                accountLimits ?: throw Util.missingProperty("accountLimits", "account_limits", reader),
                authentication ?: throw Util.missingProperty("authentication", "authentication", reader),
                batteryLimits ?: throw Util.missingProperty("batteryLimits", "battery_limits", reader),
                cellularLimits ?: throw Util.missingProperty("cellularLimits", "cellular_limits", reader),
                deviceLimits ?: throw Util.missingProperty("deviceLimits", "device_limits", reader),
                diskLimits ?: throw Util.missingProperty("diskLimits", "disk_limits", reader),
                engineStatus ?: throw Util.missingProperty("engineStatus", "engine_status", reader),
                networkLimits ?: throw Util.missingProperty("networkLimits", "network_limits", reader))
    }

    override fun toJson(writer: JsonWriter, value_: DownloadBlockedEventData?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("account_limits")
        intAdapter.toJson(writer, value_.accountLimits)
        writer.name("authentication")
        intAdapter.toJson(writer, value_.authentication)
        writer.name("battery_limits")
        intAdapter.toJson(writer, value_.batteryLimits)
        writer.name("cellular_limits")
        intAdapter.toJson(writer, value_.cellularLimits)
        writer.name("device_limits")
        intAdapter.toJson(writer, value_.deviceLimits)
        writer.name("disk_limits")
        intAdapter.toJson(writer, value_.diskLimits)
        writer.name("engine_status")
        intAdapter.toJson(writer, value_.engineStatus)
        writer.name("network_limits")
        intAdapter.toJson(writer, value_.networkLimits)
        writer.endObject()
    }

    override fun toString(): String {
        // 46 is the exact result length: 21 characters of prefix, 24 of type name and 1 closing
        // parenthesis.
        return buildString(46) {
            append("GeneratedJsonAdapter(")
            append("DownloadBlockedEventData")
            append(')')
        }
    }
}
