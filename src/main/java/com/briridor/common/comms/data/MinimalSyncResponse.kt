/*
 * Models a sync response carrying the response header, device information and an optional
 * remote-wipe flag, which is null when that key is absent.
 */
package com.briridor.common.comms.data

import com.briridor.common.comms.internal.ResponseDeviceInfo
import com.briridor.common.comms.internal.ResponseHeader
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class MinimalSyncResponse (

    @Json(name = "response_header")
    val header: ResponseHeader,
    @Json(name = "device_information")
    val deviceInfo: ResponseDeviceInfo,
    @Json(name = "remote_wipe")
    val remoteWipe: Boolean?
)
