/*
 * Holds a device sync reply and turns its JSON into a SyncResponse with Moshi. fromJson first
 * tries the full adapter. If that fails with a data error, it tries the minimal adapter and builds
 * a SyncResponse from its header, device info and remote wipe flag, filling every other field with
 * fixed defaults. Each adapter is created lazily once and kept for later calls.
 */
package com.briridor.common.comms.data

import com.briridor.common.comms.internal.ResponseDeviceInfo
import com.briridor.common.comms.internal.ResponseHeader
import app.clock.Logger
import com.squareup.moshi.Json
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonClass
import com.squareup.moshi.Moshi
import com.squareup.moshi.JsonDataException

@JsonClass(generateAdapter = true)
data class SyncResponse(@Json(name = "response_header") val header: ResponseHeader,
                        @Json(name = "device_information") val deviceInfo: ResponseDeviceInfo,
                        @Json(name = "delete_asset") val deletedAssetUuids: List<String>,
                        @Json(name = "usedMddQuota") val usedMddQuota: Long,
                        @Json(name = "last_event_timestamp") val lastEventTimestamp: Long,
                        @Json(name = "lastLogEventResponse") val lastLogEventResponse: String,
                        @Json(name = "mca") val maxCopiesAsset: Long,
                        @Json(name = "mdd") val maxDownloadDevices: Long,
                        @Json(name = "mpd") val maxDownloads: Long,
                        @Json(name = "mda") val maxDownloadsAccount: Long,
                        @Json(name = "mad") val maxAssetDownload: Long,
                        @Json(name = "moff") val maxOfflineTime: Long,
                        @Json(name = "ead") val expireAferDownload: Long,
                        @Json(name = "eap") val expireAfterPlay: Long,
                        @Json(name = "rpq") val requestPermissionOnQueue: Boolean,
                        @Json(name = "app_launch_frequency") val appLaunchFrequency: Int,
                        @Json(name = "license_key") val licenseKey: String,
                        @Json(name = "license_signature") val licenseSignature: String,
                        @Json(name = "playback_metrics_collection_opt_out") val playMetricsCollectOptOut: Boolean,
                        @Json(name ="play_assure_ab_playback_percentage") val playAssureABPlaybackPct: Double,
                        @Json(name = "play_assure_processing_mode") val playAssureProcessingMode: Int,
                        @Json(name="play_assure_lookahead_maximum_segment_download_count") val playAssureLookaheadMaxSegmentCount: Int,
                        @Json(name = "play_assure_lookahead_backup_level") val playAssureLookaheadBackupLevel: Int,
                        @Json(name = "play_assure_player_backup_level") val playAssurePlayerBackupLevel: Int,
                        @Json(name = "cached") val cached : Boolean,
                        @Json(name = "remote_wipe") val remoteWipe: Boolean?) {
    companion object {

        /**
         * Built on first use from a plain Moshi instance with no custom adapters, then reused by
         * every later fromJson call.
         */
        private val responseAdapter: JsonAdapter<SyncResponse> by lazy {
            Moshi.Builder().build().adapter(SyncResponse::class.java)
        }

        /**
         * Only header, deviceInfo and remoteWipe are read from this type, so a reply carrying just
         * those can still be used.
         */
        private val minimalResponseAdapter: JsonAdapter<MinimalSyncResponse> by lazy {
            Moshi.Builder().build().adapter(MinimalSyncResponse::class.java)
        }

        /**
         * Only JsonDataException failures fall through to the next step; any other exception propagates. Returns
         * null when neither parse yields an object.
         */
        fun fromJson(json: String): SyncResponse? {
            try {
                // A null result here is returned as is, so the minimal parse is tried only after
                // an exception.
                return responseAdapter.fromJson(json)
            } catch (fe: JsonDataException) {
                Logger.instance.log("Parse sync response failed: $fe")
            }
            // Fall back to the minimal response and fill the remaining fields with defaults
            try {
                val minimal = minimalResponseAdapter.fromJson(json)
                // If the minimal parse yields null, the let block is skipped and the method falls
                // through to return null.
                minimal?.let {
                    Logger.instance.log("Parsed minimal sync response")
                    // The defaults are -1 for the deleted-asset count fields and all limit and
                    // expiry fields, empty strings for the log response and license values, false
                    // for flags, 1 for appLaunchFrequency and 0 for the play assure settings.
                    return SyncResponse(minimal.header, minimal.deviceInfo, listOf(), -1,
                            -1, "", -1,
                            -1, -1, -1,
                            -1, -1, -1,
                            -1, false, 1,
                            "", "", false,
                            0.0, 0, 0, 0,
                            0, false, minimal.remoteWipe)
                }
            } catch (fe: JsonDataException) {
                // Both failures are logged, so a null return is preceded by two log lines.
                Logger.instance.log("Parse minimal sync response failed: $fe")
            }
            return null
        }
    }
}
