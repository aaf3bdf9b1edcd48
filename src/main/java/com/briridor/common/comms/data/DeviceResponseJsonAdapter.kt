/*
 * Turns a DeviceResponse to and from a JSON object with three required members. fromJson reads the
 * members in any order into local variables through the nested adapters, skips names it does not
 * know, and builds the result only once the object has ended. toJson writes the three members in a
 * fixed order. Reading fails if any member is null or never appears.
 */
package com.briridor.common.comms.data

import com.briridor.common.comms.internal.ResponseDeviceInfo
import com.briridor.common.comms.internal.ResponseHeader
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

/**
 * Moshi adapter for DeviceResponse. response_header, devices and device_information are all required.
 */
class DeviceResponseJsonAdapter(moshi: Moshi) : JsonAdapter<DeviceResponse>() {

    /**
     * The order of these names sets the indexes selectName returns: 0 for response_header, 1 for
     * devices, 2 for device_information, and -1 for any other name.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("response_header", "devices", "device_information")

    private val responseHeaderAdapter: JsonAdapter<ResponseHeader> =
        moshi.adapter(ResponseHeader::class.java, emptySet(), "header")

    /**
     * The list adapter comes from the parameterized type List<ResponseDeviceInfo>. The last
     * argument is the property name that Moshi puts in its error messages.
     */
    private val listOfResponseDeviceInfoAdapter: JsonAdapter<List<ResponseDeviceInfo>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, ResponseDeviceInfo::class.java), emptySet(), "devices")

    private val responseDeviceInfoAdapter: JsonAdapter<ResponseDeviceInfo> =
        moshi.adapter(ResponseDeviceInfo::class.java, emptySet(), "deviceInfo")

    /**
     * The capacity of 36 is exact: 21 characters for "GeneratedJsonAdapter(", 14 for
     * "DeviceResponse" and 1 for ")".
     */
    override fun toString(): String = buildString(36) {
        append("GeneratedJsonAdapter(").append("DeviceResponse").append(')')
    }

    /**
     * If a member appears twice, its last value wins. A member present as JSON null fails at once
     * through unexpectedNull. A member that never appears fails through missingProperty only after
     * endObject. Both errors name the Kotlin property and the JSON name.
     */
    override fun fromJson(reader: JsonReader): DeviceResponse {
        var header: ResponseHeader? = null
        var devices: List<ResponseDeviceInfo>? = null
        var deviceInfo: ResponseDeviceInfo? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> header = responseHeaderAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("header", "response_header", reader)
                1 -> devices = listOfResponseDeviceInfoAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("devices", "devices", reader)
                2 -> deviceInfo = responseDeviceInfoAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("deviceInfo", "device_information", reader)
                -1 -> {
                    // Unknown name, skip it and its value.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return DeviceResponse(
            header = header ?: throw Util.missingProperty("header", "response_header", reader),
            devices = devices ?: throw Util.missingProperty("devices", "devices", reader),
            deviceInfo = deviceInfo ?: throw Util.missingProperty("deviceInfo", "device_information", reader)
        )
    }

    /**
     * A null value is refused rather than written as JSON null. Each nested adapter writes its
     * value right after its name.
     */
    override fun toJson(writer: JsonWriter, value_: DeviceResponse?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("response_header")
        responseHeaderAdapter.toJson(writer, value_.header)
        writer.name("devices")
        listOfResponseDeviceInfoAdapter.toJson(writer, value_.devices)
        writer.name("device_information")
        responseDeviceInfoAdapter.toJson(writer, value_.deviceInfo)
        writer.endObject()
    }
}
