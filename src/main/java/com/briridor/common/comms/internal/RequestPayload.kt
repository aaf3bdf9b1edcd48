/*
 * Builds the common request header that every RequestPayload, including any subclass, carries when
 * Moshi serializes it under request_header. All of the work happens in the initializer, so
 * constructing an instance reads stored settings through CacheManager's app context, which must
 * already be set up. Construction may also create and save a device id.
 */
package com.briridor.common.comms.internal

import android.content.Context
import android.os.Build
import android.util.Base64
import app.clock.DeviceIdProvider
import app.clock.NetworkConfig
import app.drm.data.ServerSettings
import app.download.model.PushSessionState
import app.storage.CacheManager
import app.storage.PreferenceStore
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
open class RequestPayload {
    private val context: Context = CacheManager.requireInstance().appContext
    val settings: ServerSettings = PreferenceStore.create(context).getData()

    @Json(name = "request_header")
    var header: MutableMap<String, Any> = mutableMapOf()

    init {
        header["timestamp"] = PushSessionState.getOrCreate(context).duration
        // Generates and stores a device id when none is saved yet.
        val deviceIdString = if (settings.deviceId == null) {
            DeviceIdProvider.getDeviceId(context).apply {
                PreferenceStore.create(context).setToken(this)
            }
        } else settings.deviceId.toString()
        header["device_id"] = deviceIdString
        // Optional entries are added only when set, so a missing user id, external id or key
        // leaves that name out of the JSON instead of sending null.
        settings.deviceUserId?.let { header["user_id"] = it }
        settings.externalDeviceId?.let { header["external_device_id"] = it }
        settings.publicKey?.apply {
            // NO_WRAP keeps the Base64 text on one line with no trailing newline, so it fits in a
            // single header value.
            val encoded = Base64.encodeToString(this.toByteArray(), Base64.NO_WRAP)
            header["key"] = encoded
        }
        header["client_version"] = NetworkConfig.clientVersion(context)
        header["protocol_version"] = "0.5"
        header["device_version"] = "${Build.VERSION.RELEASE} (${Build.VERSION.SDK_INT})"
        header["device_model"] = Build.MODEL
        header["magic_number"] = "70b3ee562e77dee7"
    }
}
