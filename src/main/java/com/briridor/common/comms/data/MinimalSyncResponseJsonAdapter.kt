/*
 * Reads and writes the JSON object for MinimalSyncResponse. It maps the keys response_header,
 * device_information and remote_wipe onto its three properties, using one delegate adapter per
 * property, all obtained from the Moshi instance at construction. fromJson collects values into
 * locals while scanning keys in any order, and builds the object only after the closing brace is
 * consumed, so the required-field checks run once the whole object has been read.
 */
package com.briridor.common.comms.data

import com.briridor.common.comms.internal.ResponseDeviceInfo
import com.briridor.common.comms.internal.ResponseHeader
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class MinimalSyncResponseJsonAdapter(moshi: Moshi) :
    JsonAdapter<MinimalSyncResponse>() {

    /**
     * The order of names here fixes the indices that selectName returns: 0 is the header, 1 the
     * device info and 2 remote wipe; reordering them means changing the when branches to match.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("response_header", "device_information", "remote_wipe")

    private val nullableResponseHeaderAdapter: JsonAdapter<ResponseHeader> =
        moshi.adapter(ResponseHeader::class.java, emptySet(), "header")

    private val nullableResponseDeviceInfoAdapter: JsonAdapter<ResponseDeviceInfo> =
        moshi.adapter(ResponseDeviceInfo::class.java, emptySet(), "deviceInfo")

    private val nullableBooleanAdapter: JsonAdapter<Boolean> =
        moshi.adapter(Boolean::class.javaObjectType, emptySet(), "remoteWipe")

    /**
     * Capacity 41 is the exact length of the result: 21 characters for "GeneratedJsonAdapter(", 19
     * for the class name and one for the closing parenthesis.
     */
    override fun toString(): String = buildString(41) {
        append("GeneratedJsonAdapter(").append("MinimalSyncResponse").append(')')
    }

    override fun fromJson(reader: JsonReader): MinimalSyncResponse {
        reader.beginObject()

        var header: ResponseHeader? = null
        var deviceInfo: ResponseDeviceInfo? = null
        var remoteWipe: Boolean? = null

        while (reader.hasNext()) {
            // If a key appears twice, the later value overwrites the earlier one, since each
            // branch simply reassigns its local.
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // An explicit JSON null for this key fails at once, while a missing key is
                    // caught only after the loop.
                    header =
                        nullableResponseHeaderAdapter.fromJson(reader) ?:
                                throw Util.unexpectedNull(
                                    "header",
                                    "response_header",
                                    reader
                                )
                }
                1 -> {
                    deviceInfo =
                        nullableResponseDeviceInfoAdapter.fromJson(reader) ?:
                                throw Util.unexpectedNull(
                                    "deviceInfo",
                                    "device_information",
                                    reader
                                )
                }
                2 -> {
                    // No null check is applied here, so remote_wipe may be absent and the result
                    // then keeps null; whatever the adapter returns, including null, is stored.
                    remoteWipe = nullableBooleanAdapter.fromJson(reader)
                }
            }
        }

        reader.endObject()

        // Header and device info must both have been read by now; either one still null means its
        // key never appeared, and that is reported as a missing property.
        return MinimalSyncResponse(
            header = header ?: throw Util.missingProperty("header", "response_header", reader),
            deviceInfo = deviceInfo ?: throw Util.missingProperty("deviceInfo", "device_information", reader),
            remoteWipe = remoteWipe
        )
    }

    /**
     * All three keys are written every time, in the same order as the options list.
     */
    override fun toJson(writer: JsonWriter, value_: MinimalSyncResponse?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("response_header")
        nullableResponseHeaderAdapter.toJson(writer, value_.header)
        writer.name("device_information")
        nullableResponseDeviceInfoAdapter.toJson(writer, value_.deviceInfo)
        writer.name("remote_wipe")
        nullableBooleanAdapter.toJson(writer, value_.remoteWipe)
        writer.endObject()
    }
}
