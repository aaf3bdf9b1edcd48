/*
 * Turns a RegisterResponse to and from a JSON object whose response_header and device_information
 * are both required. Reading collects each member into a local as it appears, in any order, and
 * skips unknown names with their values. It fails if either member is null or never appears.
 * Writing emits both members in that fixed order.
 */
package com.briridor.common.comms.data

import com.briridor.common.comms.internal.ResponseDeviceInfo
import com.briridor.common.comms.internal.ResponseHeader
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * Moshi adapter for RegisterResponse. response_header and device_information are both required.
 */
internal class RegisterResponseJsonAdapter(moshi: Moshi) : JsonAdapter<RegisterResponse>() {

    /**
     * selectName maps response_header to 0, device_information to 1 and any other name to -1, so
     * the when branches below must follow this order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("response_header", "device_information")

    private val responseHeaderAdapter: JsonAdapter<ResponseHeader> =
        moshi.adapter(ResponseHeader::class.java, emptySet(), "header")

    private val responseDeviceInfoAdapter: JsonAdapter<ResponseDeviceInfo> =
        moshi.adapter(ResponseDeviceInfo::class.java, emptySet(), "deviceInfo")

    /**
     * The capacity of 38 exactly fits "GeneratedJsonAdapter(" (21), "RegisterResponse" (16) and
     * ")" (1).
     */
    override fun toString(): String = buildString(38) {
        append("GeneratedJsonAdapter(").append("RegisterResponse").append(')')
    }

    override fun fromJson(reader: JsonReader): RegisterResponse {
        var header: ResponseHeader? = null
        var deviceInfo: ResponseDeviceInfo? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // unexpectedNull reports a member present as JSON null. This is kept apart from
                // missingProperty below, which reports a member that never appeared.
                0 -> header = responseHeaderAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("header", "response_header", reader)
                1 -> deviceInfo = responseDeviceInfoAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("deviceInfo", "device_information", reader)
                -1 -> {
                    // Unknown name, skip it and its value.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        // The checks for missing members run only after the object ends, because the members may
        // arrive in any order.
        reader.endObject()
        return RegisterResponse(
            header = header ?: throw Util.missingProperty("header", "response_header", reader),
            deviceInfo = deviceInfo ?: throw Util.missingProperty("deviceInfo", "device_information", reader)
        )
    }

    /**
     * A null value is refused rather than written as JSON null. Callers needing that wrap the
     * adapter with nullSafe().
     */
    override fun toJson(writer: JsonWriter, value_: RegisterResponse?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("response_header")
        responseHeaderAdapter.toJson(writer, value_.header)
        writer.name("device_information")
        responseDeviceInfoAdapter.toJson(writer, value_.deviceInfo)
        writer.endObject()
    }
}
