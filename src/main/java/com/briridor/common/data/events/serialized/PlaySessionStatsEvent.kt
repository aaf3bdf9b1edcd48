package com.briridor.common.data.events.serialized

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.util.UUID

/**
 * Statistics of one play session: playback, rebuffering and stalls, and the PlayAssure (pam)
 * download and cache figures. The parameters follow the order of PlaySessionStatsEventJsonAdapter's
 * constructor lookup. The session values from play_session_id to play_player_avg_transfer_rate, and
 * play_session_type, have no default; the other stats default to null. Of the common event fields,
 * the name, custom flag, uuid and timestamp have defaults (a new random uuid and the current time,
 * as for the other events); user, application state, device type, operating system and bearer
 * must be given.
 */
@JsonClass(generateAdapter = true)
data class PlaySessionStatsEvent(
    @Json(name = "asset_id") val assetId: String? = null,
    @Json(name = "asset_uuid") val assetUuid: String? = null,
    @Json(name = "play_session_id") val sessionId: String?,
    @Json(name = "play_session_finalized") val finalized: Int?,
    @Json(name = "play_start") val start: Int?,
    @Json(name = "play_duration") val duration: Int?,
    @Json(name = "play_session_duration") val sessionDuration: Int?,
    @Json(name = "play_asset_duration") val assetDuration: Int?,
    @Json(name = "play_perc_watched") val percentWatched: Double?,
    @Json(name = "play_rebuf_scrub_duration") val rebufScrubDuration: Double?,
    @Json(name = "play_rebuf_scrub_count") val rebufScrubCount: Int?,
    @Json(name = "play_rebuf_scrub_ratio") val rebufScrubRatio: Double?,
    @Json(name = "play_rebuf_count") val rebufCount: Int?,
    @Json(name = "play_rebuf_duration") val rebufDuration: Double?,
    @Json(name = "play_rebuf_ratio") val rebufRatio: Double?,
    @Json(name = "play_stalled_count") val stalledCount: Int?,
    @Json(name = "play_stalled_duration") val stalledDuration: Double?,
    @Json(name = "play_stalled_times") val stalledTimes: String?,
    @Json(name = "play_finished_buffering_duration") val finishedBufferingDuration: Double?,
    @Json(name = "play_finished_buffering_state") val finishedBufferingState: Int?,
    @Json(name = "play_ttff") val ttff: Double?,
    @Json(name = "play_player_available_bitrates") val playerAvailableBitrates: String?,
    @Json(name = "play_player_avg_bitrate") val playerAvgBitrate: Int?,
    @Json(name = "play_player_avg_transfer_rate") val playerAvgTransferRate: Double?,
    @Json(name = "play_manifest_url") val manifestUrl: String? = null,
    @Json(name = "play_manifest_hash") val manifestHash: String? = null,
    @Json(name = "play_session_type") val sessionType: Int?,
    @Json(name = "play_pam_bitrate") val pamBitrate: Long? = null,
    @Json(name = "play_pam_bitrate_codecs") val pamBitrateCodecs: String? = null,
    @Json(name = "play_pam_bitrate_resolution") val pamBitrateResolution: String? = null,
    @Json(name = "play_pam_bytes") val pamBytes: Long? = null,
    @Json(name = "play_pam_cache_bytes_hit_count") val pamCacheBytesHitCount: Long? = null,
    @Json(name = "play_pam_cache_bytes_unused_count") val pamCacheBytesUnusedCount: Long? = null,
    @Json(name = "play_pam_cache_segment_hit_count") val pamCacheSegmentHitCount: Int? = null,
    @Json(name = "play_pam_cache_segment_unused_count") val pamCacheSegmentUnusedCount: Int? = null,
    @Json(name = "play_pam_cache_avg_resumption_duration") val pamCacheAvgResumptionDuration: Double? = null,
    @Json(name = "play_pam_cache_avg_suspension_duration") val pamCacheAvgSuspensionDuration: Double? = null,
    @Json(name = "play_pam_download_bitrate_count") val pamDownloadBitrateCount: Int? = null,
    @Json(name = "play_pam_download_bitrate_individual_lcl") val pamDownloadBitrateIndividualLcl: Double? = null,
    @Json(name = "play_pam_download_bitrate_individual_mean") val pamDownloadBitrateIndividualMean: Double? = null,
    @Json(name = "play_pam_download_bitrate_individual_sigma") val pamDownloadBitrateIndividualSigma: Double? = null,
    @Json(name = "play_pam_download_bitrate_individual_ucl") val pamDownloadBitrateIndividualUcl: Double? = null,
    @Json(name = "play_pam_download_bitrate_mr_lcl") val pamDownloadBitrateMrLcl: Double? = null,
    @Json(name = "play_pam_download_bitrate_mr_mean") val pamDownloadBitrateMrMean: Double? = null,
    @Json(name = "play_pam_download_bitrate_mr_sigma") val pamDownloadBitrateMrSigma: Double? = null,
    @Json(name = "play_pam_download_bitrate_mr_ucl") val pamDownloadBitrateMrUcl: Double? = null,
    @Json(name = "play_pam_download_bitrate_maximum") val pamDownloadBitrateMaximum: Double? = null,
    @Json(name = "play_pam_download_bitrate_minimum") val pamDownloadBitrateMinimum: Double? = null,
    @Json(name = "play_pam_download_bitrate_out_of_control") val pamDownloadBitrateOutOfControl: Int? = null,
    @Json(name = "play_pam_download_complete") val pamDownloadComplete: Int? = null,
    @Json(name = "play_pam_download_elapse") val pamDownloadElapse: Double? = null,
    @Json(name = "play_pam_cache_instance_uuid") val pamCacheInstanceUuid: String? = null,
    @Json(name = "play_pam_processing_mode") val pamProcessingMode: Int? = null,
    @Json(name = "play_pam_segment_count") val pamSegmentCount: Int? = null,
    @Json(name = "play_pam_segment_request_count") val pamSegmentRequestCount: Int? = null,
    @Json(name = "event_name") val event: String = "play_session_stats",
    @Json(name = "event_custom") val custom: Boolean = false,
    @Json(name = "uuid") val uuid: String = UUID.randomUUID().toString(),
    @Json(name = "timestamp") val timestamp: Long = System.currentTimeMillis(),
    @Json(name = "user_id") val userId: String,
    @Json(name = "application_state") val appState: String,
    @Json(name = "device_type") val deviceType: String,
    @Json(name = "operating_system") val os: String,
    @Json(name = "bearer") val bearer: String
)
