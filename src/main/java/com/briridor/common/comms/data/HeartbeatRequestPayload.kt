package com.briridor.common.comms.data

import com.briridor.common.comms.internal.RequestPayload
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * The message data used to send a heartbeat request
 */
@JsonClass(generateAdapter = true)
internal class HeartbeatRequestPayload : RequestPayload() {

    @Json(name = "delay")
    var delay: Int = 0

    /**
     * The common request header, filled when the payload is built
     */
    @Json(name = "request_header")
    var requestHeader: Map<String, Any?> = header
}
