package com.briridor.common.comms.data

import com.briridor.common.comms.internal.RequestPayload
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * The message data used to send a device de-registration request
 */
@JsonClass(generateAdapter = true)
class DeregisterRequestPayload(

    /**
     * The device ID of the client that is being deregistered with this request information
     */
    @Json( name = "device_id")
    val deviceIdVal: String

) : RequestPayload()
