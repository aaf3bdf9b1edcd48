package com.briridor.common.comms.data

import app.clock.Logger
import com.briridor.common.comms.internal.ResponseDeviceInfo
import com.briridor.common.comms.internal.ResponseHeader
import com.squareup.moshi.Json
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonClass
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi
import java.io.IOException

/**
 * POJO for housing the response data from the device message
 */
@JsonClass(generateAdapter = true)
data class DeviceResponse(

    /**
     * The header data from the response
     */
    @Json(name = "response_header")
    val header: ResponseHeader,

    /**
     * A list of information on devices returned in the response
     */
    @Json(name = "devices")
    val devices: List<ResponseDeviceInfo>,

    /**
     * Information on the device that is making the request
     */
    @Json(name = "device_information")
    val deviceInfo: ResponseDeviceInfo

) {
    companion object {

        /**
         * Built once, on first use, and shared by every call.
         */
        private val responseAdapter: JsonAdapter<DeviceResponse> by lazy {
            Moshi.Builder().build().adapter(DeviceResponse::class.java)
        }

        /**
         * @param json the json to use to populate this object
         * @return a populated DeviceResponse object or null if the json was incorrectly formatted
         */
        fun fromJson(json: String): DeviceResponse? {
            // JsonDataException is caught, as for a missing or null required field. Malformed
            // syntax raises an IOException that is also caught. A JSON literal null also yields null.
            return try {
                responseAdapter.fromJson(json)
            } catch (j: JsonDataException) {
                Logger.dashLog.logException(j)
                null
            } catch (e: IOException) {
                Logger.dashLog.logException(e)
                null
            }
        }
    }
}
