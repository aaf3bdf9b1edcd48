package com.briridor.common.comms.internal

import com.briridor.common.comms.data.DeregisterRequestPayload
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi

/**
 * @internal
 * Request to deregister a device.
 * @property deviceId Id of the device whose registration is to be removed.
 */
internal class DeregisterDeviceRequest(private val deviceId: String)
    : BackplaneRequest() {

    override fun path(): String = "Analytics/client/deregisterDevice"

    /**
     * Each call serializes a new payload holding only deviceId.
     */
    override fun buildPayload(): String = DeregisterCompanion.adapter().toJson(DeregisterRequestPayload(deviceId))

    private companion object DeregisterCompanion {
        // lazy builds the adapter once, on the first payload, and all instances share it. Default
        // lazy is synchronized, so concurrent first calls still build it only once.
        private val deregisterPayloadAdapter = lazy { Moshi.Builder().build().adapter(
            DeregisterRequestPayload::class.java)}

        fun adapter() : JsonAdapter<DeregisterRequestPayload> {
            return deregisterPayloadAdapter.value;
        }
    }
}
