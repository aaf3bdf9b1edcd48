package com.briridor.common.comms.data

import com.briridor.common.comms.internal.RequestPayload
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * The message data used to send a device request
 */
@JsonClass(generateAdapter = true)
class DeviceRequestPayload(

    /**
     * The nickname of this device
     */
    @property:Json(name = "nick_name")
    var nickname: String? = null,

    /**
     * The information on the download settings sent with this request
     */
    @property:Json(name = "download_settings")
    val downloadSettings: DownloadSettingsRequestInfo? = DownloadSettingsRequestInfo(null, null)

) : RequestPayload()
