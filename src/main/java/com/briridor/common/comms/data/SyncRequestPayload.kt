/*
 * Request body for a sync call. Constructor arguments with defaults seed mutable properties whose
 * @Json names set the wire keys, so a no-argument instance has downloads paused, empty asset lists
 * and no push registration.
 */
package com.briridor.common.comms.data

import com.briridor.common.comms.PushRegistrationData
import com.briridor.common.comms.internal.RequestPayload
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class SyncRequestPayload(
        dlPaused: Boolean = true,
        currentAssets: List<String> = emptyList(),
        permittedAssets: List<String> = emptyList(),
        pushReg: PushRegistrationData? = null) : RequestPayload() {
    @Json(name = "current_assets")
    var curAssets = currentAssets

    @Json(name = "client_download_paused")
    var dlPaused = dlPaused

    @Json(name = "permitted_assets")
    var permAssets = permittedAssets

    @Json(name = "push_registration")
    var pushReg = pushReg
}
