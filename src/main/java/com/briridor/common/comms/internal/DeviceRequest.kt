package com.briridor.common.comms.internal

import com.briridor.common.comms.data.DeviceRequestPayload
import com.briridor.common.comms.data.DownloadSettingsRequestInfo
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi

/**
 * @internal
 * Request that sends a device's id and download settings to the server.
 * @property deviceId Id of the device whose information is sent to the server.
 * @property downloadSettings Download settings applied to current device.
 */
internal class DeviceRequest constructor(private val deviceId: String?,
                                         private val downloadSettings: DownloadSettingsRequestInfo?) : BackplaneRequest() {

    override fun path(): String = "Analytics/client/device"

    override fun buildPayload(): String {

        // deviceId and downloadSettings may be null and are passed through unchanged. How nulls
        // appear in the JSON is up to the DeviceRequestPayload adapter.
        return DeviceRequestCompanion.adapter().toJson(DeviceRequestPayload(deviceId, downloadSettings))
    }

    private companion object DeviceRequestCompanion {
        /**
         * Built once on first use and shared across instances. Default lazy synchronizes the first
         * initialization.
         */
        private val devicePayloadAdapter = lazy { Moshi.Builder().build().adapter(
            DeviceRequestPayload::class.java)
        }

        fun adapter() : JsonAdapter<DeviceRequestPayload> {
            return devicePayloadAdapter.value
        }
    }
}
