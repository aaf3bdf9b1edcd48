/*
 * Converts a sync response between its JSON form and a SyncResponse object, using Moshi's
 * streaming reader and writer. Reading matches each key against a fixed table of JSON names and
 * decodes its value with an adapter chosen by type. Each value waits in a local variable until the
 * object closes, and only then is SyncResponse built, so an absent required key is reported after
 * the whole object has been consumed. Writing emits the same keys, in the table's order, from the
 * object's properties. The delegate adapters are fetched once from the Moshi instance when this
 * adapter is built, and they are reused for every call.
 */
package com.briridor.common.comms.data

import com.briridor.common.comms.internal.ResponseDeviceInfo
import com.briridor.common.comms.internal.ResponseHeader
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

// Moshi adapter that reads and writes SyncResponse; every field but remote_wipe is required.
class SyncResponseJsonAdapter(moshi: Moshi): JsonAdapter<SyncResponse>() {
    /**
     * selectName returns the position of a matched key in this list, and the branches in fromJson
     * are numbered by that position. Inserting, removing or reordering a name here therefore
     * shifts every branch after it. For example, "mca" is the seventh entry and selects branch 6.
     * Options pre-encodes the names so that keys can be matched without building a string for each
     * one.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "response_header",
        "device_information",
        "delete_asset",
        "usedMddQuota",
        "last_event_timestamp",
        "lastLogEventResponse",
        "mca",
        "mdd",
        "mpd",
        "mda",
        "mad",
        "moff",
        "ead",
        "eap",
        "rpq",
        "app_launch_frequency",
        "license_key",
        "license_signature",
        "playback_metrics_collection_opt_out",
        "play_assure_ab_playback_percentage",
        "play_assure_processing_mode",
        "play_assure_lookahead_maximum_segment_download_count",
        "play_assure_lookahead_backup_level",
        "play_assure_player_backup_level",
        "cached",
        "remote_wipe")

    /**
     * Each delegate adapter is looked up once here and then reused across every fromJson and
     * toJson call.
     */
    private val headerAdapter: JsonAdapter<ResponseHeader> =
        moshi.adapter(ResponseHeader::class.java, emptySet(), "header")
    private val deviceInfoAdapter: JsonAdapter<ResponseDeviceInfo> =
        moshi.adapter(ResponseDeviceInfo::class.java, emptySet(), "deviceInfo")
    /**
     * List<String> needs a parameterized Type built with Types, because a plain class literal
     * would lose the String element type to erasure.
     */
    private val deletedAssetUuidsAdapter: JsonAdapter<List<String>> =
        moshi.adapter(Types.newParameterizedType(List::class.java,
                String::class.java), emptySet(), "deletedAssetUuids")
    /**
     * One adapter per value type serves every field of that type. longAdapter alone reads and
     * writes all ten Long fields, so the property name passed here does not limit where it is
     * used.
     */
    private val longAdapter: JsonAdapter<Long> =
        moshi.adapter(Long::class.javaPrimitiveType!!, emptySet(), "usedMddQuota")
    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "lastLogEventResponse")
    /**
     * The primitive boolean adapter serves the three required flags rpq,
     * playback_metrics_collection_opt_out and cached. remote_wipe gets its own boxed adapter
     * below.
     */
    private val booleanAdapter: JsonAdapter<Boolean> =
        moshi.adapter(Boolean::class.javaPrimitiveType!!, emptySet(), "requestPermissionOnQueue")
    private val intAdapter: JsonAdapter<Int> =
        moshi.adapter(Int::class.javaPrimitiveType!!, emptySet(), "appLaunchFrequency")
    private val doubleAdapter: JsonAdapter<Double> =
        moshi.adapter(Double::class.javaPrimitiveType!!, emptySet(), "playAssureABPlaybackPct")
    /**
     * Boolean::class.javaObjectType asks Moshi for the boxed Boolean adapter, whose result is
     * nullable, so remote_wipe can carry a JSON null.
     */
    private val remoteWipeAdapter: JsonAdapter<Boolean?> =
        moshi.adapter(Boolean::class.javaObjectType, emptySet(), "remoteWipe")

    /**
     * Keys may arrive in any order and values collect in nullable locals. If a key repeats, the
     * later value overwrites the earlier one. Required values are checked only after the object
     * has closed.
     */
    override fun fromJson(reader: JsonReader): SyncResponse {
        reader.beginObject()
        // A null local means the key has not been seen yet; that is how an absent key is detected
        // when SyncResponse is constructed.
        var usedMddQuota: Long? = null
        var lastEventTimestamp: Long? = null
        var header: ResponseHeader? = null
        var maxCopiesAsset: Long? = null
        var maxDownloadDevices: Long? = null
        var maxDownloads: Long? = null
        var maxDownloadsAccount: Long? = null
        var maxAssetDownload: Long? = null
        var maxOfflineTime: Long? = null
        var expireAfterDownload: Long? = null
        var expireAfterPlay: Long? = null
        var requestPermissionOnQueue: Boolean? = null
        var appLaunchFrequency: Int? = null
        var playMetricsCollectOptOut: Boolean? = null
        var playAssureABPlaybackPct: Double? = null
        var playAssureProcessingMode: Int? = null
        var playAssureLookaheadMaxSegmentCount: Int? = null
        var playAssureLookaheadBackupLevel: Int? = null
        var playAssurePlayerBackupLevel: Int? = null
        var cached: Boolean? = null
        var deviceInfo: ResponseDeviceInfo? = null
        var deletedAssetUuids: List<String>? = null
        var lastLogEventResponse: String? = null
        var licenseKey: String? = null
        var licenseSignature: String? = null
        var remoteWipe: Boolean? = null
        while (reader.hasNext()) {
            // The result is the matched key's index in options, or -1 for a key outside the table.
            when (reader.selectName(options)) {
                -1 -> {
                    // On -1 the name has not been consumed, so both the name and its value are
                    // skipped to leave the reader on the next key; unknown keys are thus ignored.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    header = headerAdapter.fromJson(reader)
                    // A key that is present but decodes to null fails immediately with
                    // unexpectedNull, naming both the Kotlin property and the JSON key. This is
                    // distinct from missingProperty, which is raised at construction for a key
                    // that never appeared. Every required field below repeats this check.
                    if (header == null) {
                        throw Util.unexpectedNull("header", "response_header", reader)
                    }
                }
                1 -> {
                    deviceInfo = deviceInfoAdapter.fromJson(reader)
                    if (deviceInfo == null) {
                        throw Util.unexpectedNull("deviceInfo", "device_information", reader)
                    }
                }
                2 -> {
                    deletedAssetUuids = deletedAssetUuidsAdapter.fromJson(reader)
                    if (deletedAssetUuids == null) {
                        throw Util.unexpectedNull("deletedAssetUuids", "delete_asset", reader)
                    }
                }
                3 -> {
                    // Branches 3, 4 and 6 through 13 all decode through the same longAdapter; they
                    // differ only in the local they fill and the names they report.
                    usedMddQuota = longAdapter.fromJson(reader)
                    if (usedMddQuota == null) {
                        throw Util.unexpectedNull("usedMddQuota", "usedMddQuota", reader)
                    }
                }
                4 -> {
                    lastEventTimestamp = longAdapter.fromJson(reader)
                    if (lastEventTimestamp == null) {
                        throw Util.unexpectedNull("lastEventTimestamp", "last_event_timestamp", reader)
                    }
                }
                5 -> {
                    // The three String fields, lastLogEventResponse, license_key and
                    // license_signature, share stringAdapter in branches 5, 16 and 17.
                    lastLogEventResponse = stringAdapter.fromJson(reader)
                    if (lastLogEventResponse == null) {
                        throw Util.unexpectedNull("lastLogEventResponse", "lastLogEventResponse", reader)
                    }
                }
                6 -> {
                    maxCopiesAsset = longAdapter.fromJson(reader)
                    if (maxCopiesAsset == null) {
                        throw Util.unexpectedNull("maxCopiesAsset", "mca", reader)
                    }
                }
                7 -> {
                    maxDownloadDevices = longAdapter.fromJson(reader)
                    if (maxDownloadDevices == null) {
                        throw Util.unexpectedNull("maxDownloadDevices", "mdd", reader)
                    }
                }
                8 -> {
                    maxDownloads = longAdapter.fromJson(reader)
                    if (maxDownloads == null) {
                        throw Util.unexpectedNull("maxDownloads", "mpd", reader)
                    }
                }
                9 -> {
                    maxDownloadsAccount = longAdapter.fromJson(reader)
                    if (maxDownloadsAccount == null) {
                        throw Util.unexpectedNull("maxDownloadsAccount", "mda", reader)
                    }
                }
                10 -> {
                    maxAssetDownload = longAdapter.fromJson(reader)
                    if (maxAssetDownload == null) {
                        throw Util.unexpectedNull("maxAssetDownload", "mad", reader)
                    }
                }
                11 -> {
                    maxOfflineTime = longAdapter.fromJson(reader)
                    if (maxOfflineTime == null) {
                        throw Util.unexpectedNull("maxOfflineTime", "moff", reader)
                    }
                }
                12 -> {
                    expireAfterDownload = longAdapter.fromJson(reader)
                    if (expireAfterDownload == null) {
                        throw Util.unexpectedNull("expireAferDownload", "ead", reader)
                    }
                }
                13 -> {
                    expireAfterPlay = longAdapter.fromJson(reader)
                    if (expireAfterPlay == null) {
                        throw Util.unexpectedNull("expireAfterPlay", "eap", reader)
                    }
                }
                14 -> {
                    requestPermissionOnQueue = booleanAdapter.fromJson(reader)
                    if (requestPermissionOnQueue == null) {
                        throw Util.unexpectedNull("requestPermissionOnQueue", "rpq", reader)
                    }
                }
                15 -> {
                    // Branches 15 and 20 through 23 share intAdapter for the five Int fields.
                    appLaunchFrequency = intAdapter.fromJson(reader)
                    if (appLaunchFrequency == null) {
                        throw Util.unexpectedNull("appLaunchFrequency", "app_launch_frequency", reader)
                    }
                }
                16 -> {
                    licenseKey = stringAdapter.fromJson(reader)
                    if (licenseKey == null) {
                        throw Util.unexpectedNull("licenseKey", "license_key", reader)
                    }
                }
                17 -> {
                    licenseSignature = stringAdapter.fromJson(reader)
                    if (licenseSignature == null) {
                        throw Util.unexpectedNull("licenseSignature", "license_signature", reader)
                    }
                }
                18 -> {
                    playMetricsCollectOptOut = booleanAdapter.fromJson(reader)
                    if (playMetricsCollectOptOut == null) {
                        throw Util.unexpectedNull("playMetricsCollectOptOut", "playback_metrics_collection_opt_out", reader)
                    }
                }
                19 -> {
                    // play_assure_ab_playback_percentage is the only field decoded as a Double.
                    playAssureABPlaybackPct = doubleAdapter.fromJson(reader)
                    if (playAssureABPlaybackPct == null) {
                        throw Util.unexpectedNull("playAssureABPlaybackPct", "play_assure_ab_playback_percentage", reader)
                    }
                }
                20 -> {
                    playAssureProcessingMode = intAdapter.fromJson(reader)
                    if (playAssureProcessingMode == null) {
                        throw Util.unexpectedNull("playAssureProcessingMode", "play_assure_processing_mode", reader)
                    }
                }
                21 -> {
                    playAssureLookaheadMaxSegmentCount = intAdapter.fromJson(reader)
                    if (playAssureLookaheadMaxSegmentCount == null) {
                        throw Util.unexpectedNull("playAssureLookaheadMaxSegmentCount", "play_assure_lookahead_maximum_segment_download_count", reader)
                    }
                }
                22 -> {
                    playAssureLookaheadBackupLevel = intAdapter.fromJson(reader)
                    if (playAssureLookaheadBackupLevel == null) {
                        throw Util.unexpectedNull("playAssureLookaheadBackupLevel", "play_assure_lookahead_backup_level", reader)
                    }
                }
                23 -> {
                    playAssurePlayerBackupLevel = intAdapter.fromJson(reader)
                    if (playAssurePlayerBackupLevel == null) {
                        throw Util.unexpectedNull("playAssurePlayerBackupLevel", "play_assure_player_backup_level", reader)
                    }
                }
                24 -> {
                    cached = booleanAdapter.fromJson(reader)
                    if (cached == null) {
                        throw Util.unexpectedNull("cached", "cached", reader)
                    }
                }
                // remote_wipe is the only optional key. It has no null check here and no
                // missingProperty later, so an absent key and an explicit null both leave
                // remoteWipe null.
                25 -> remoteWipe = remoteWipeAdapter.fromJson(reader)
            }
        }
        // endObject consumes the closing brace so that a caller's reader continues after this
        // object.
        reader.endObject()
        // The arguments are positional and must follow SyncResponse's constructor order. They are
        // evaluated left to right, so when several required keys are absent, the first one in this
        // list is reported. For example, with both mca and cached missing, the error names
        // maxCopiesAsset and mca.
        return SyncResponse(
            header ?: throw Util.missingProperty("header", "response_header", reader),
            deviceInfo ?: throw Util.missingProperty("deviceInfo", "device_information", reader),
            deletedAssetUuids ?: throw Util.missingProperty("deletedAssetUuids", "delete_asset", reader),
            usedMddQuota ?: throw Util.missingProperty("usedMddQuota", "usedMddQuota", reader),
            lastEventTimestamp ?: throw Util.missingProperty("lastEventTimestamp", "last_event_timestamp", reader),
            lastLogEventResponse ?: throw Util.missingProperty("lastLogEventResponse", "lastLogEventResponse", reader),
            maxCopiesAsset ?: throw Util.missingProperty("maxCopiesAsset", "mca", reader),
            maxDownloadDevices ?: throw Util.missingProperty("maxDownloadDevices", "mdd", reader),
            maxDownloads ?: throw Util.missingProperty("maxDownloads", "mpd", reader),
            maxDownloadsAccount ?: throw Util.missingProperty("maxDownloadsAccount", "mda", reader),
            maxAssetDownload ?: throw Util.missingProperty("maxAssetDownload", "mad", reader),
            maxOfflineTime ?: throw Util.missingProperty("maxOfflineTime", "moff", reader),
            expireAfterDownload ?: throw Util.missingProperty("expireAferDownload", "ead", reader),
            expireAfterPlay ?: throw Util.missingProperty("expireAfterPlay", "eap", reader),
            requestPermissionOnQueue ?: throw Util.missingProperty("requestPermissionOnQueue", "rpq", reader),
            appLaunchFrequency ?: throw Util.missingProperty("appLaunchFrequency", "app_launch_frequency", reader),
            licenseKey ?: throw Util.missingProperty("licenseKey", "license_key", reader),
            licenseSignature ?: throw Util.missingProperty("licenseSignature", "license_signature", reader),
            playMetricsCollectOptOut ?: throw Util.missingProperty("playMetricsCollectOptOut", "playback_metrics_collection_opt_out", reader),
            playAssureABPlaybackPct ?: throw Util.missingProperty("playAssureABPlaybackPct", "play_assure_ab_playback_percentage", reader),
            playAssureProcessingMode ?: throw Util.missingProperty("playAssureProcessingMode", "play_assure_processing_mode", reader),
            playAssureLookaheadMaxSegmentCount ?: throw Util.missingProperty("playAssureLookaheadMaxSegmentCount", "play_assure_lookahead_maximum_segment_download_count", reader),
            playAssureLookaheadBackupLevel ?: throw Util.missingProperty("playAssureLookaheadBackupLevel", "play_assure_lookahead_backup_level", reader),
            playAssurePlayerBackupLevel ?: throw Util.missingProperty("playAssurePlayerBackupLevel", "play_assure_player_backup_level", reader),
            cached ?: throw Util.missingProperty("cached", "cached", reader),
            remoteWipe
        )
    }

    /**
     * Writes every property under its JSON key, in the same order as the options table, so that
     * output read back by fromJson selects the same branches.
     */
    override fun toJson(writer: JsonWriter, value_: SyncResponse?) {
        // Only a non-null value is handled here; writing null is left to a nullSafe() wrapper
        // around this adapter.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Each name call is followed by exactly one value from the matching adapter, which keeps
        // the writer's name and value pairs aligned.
        writer.beginObject()
        writer.name("response_header")
        headerAdapter.toJson(writer, value_.header)
        writer.name("device_information")
        deviceInfoAdapter.toJson(writer, value_.deviceInfo)
        writer.name("delete_asset")
        deletedAssetUuidsAdapter.toJson(writer, value_.deletedAssetUuids)
        writer.name("usedMddQuota")
        longAdapter.toJson(writer, value_.usedMddQuota)
        writer.name("last_event_timestamp")
        longAdapter.toJson(writer, value_.lastEventTimestamp)
        writer.name("lastLogEventResponse")
        stringAdapter.toJson(writer, value_.lastLogEventResponse)
        writer.name("mca")
        longAdapter.toJson(writer, value_.maxCopiesAsset)
        writer.name("mdd")
        longAdapter.toJson(writer, value_.maxDownloadDevices)
        writer.name("mpd")
        longAdapter.toJson(writer, value_.maxDownloads)
        writer.name("mda")
        longAdapter.toJson(writer, value_.maxDownloadsAccount)
        writer.name("mad")
        longAdapter.toJson(writer, value_.maxAssetDownload)
        writer.name("moff")
        longAdapter.toJson(writer, value_.maxOfflineTime)
        writer.name("ead")
        longAdapter.toJson(writer, value_.expireAferDownload)
        writer.name("eap")
        longAdapter.toJson(writer, value_.expireAfterPlay)
        writer.name("rpq")
        booleanAdapter.toJson(writer, value_.requestPermissionOnQueue)
        writer.name("app_launch_frequency")
        intAdapter.toJson(writer, value_.appLaunchFrequency)
        writer.name("license_key")
        stringAdapter.toJson(writer, value_.licenseKey)
        writer.name("license_signature")
        stringAdapter.toJson(writer, value_.licenseSignature)
        writer.name("playback_metrics_collection_opt_out")
        booleanAdapter.toJson(writer, value_.playMetricsCollectOptOut)
        writer.name("play_assure_ab_playback_percentage")
        doubleAdapter.toJson(writer, value_.playAssureABPlaybackPct)
        writer.name("play_assure_processing_mode")
        intAdapter.toJson(writer, value_.playAssureProcessingMode)
        writer.name("play_assure_lookahead_maximum_segment_download_count")
        intAdapter.toJson(writer, value_.playAssureLookaheadMaxSegmentCount)
        writer.name("play_assure_lookahead_backup_level")
        intAdapter.toJson(writer, value_.playAssureLookaheadBackupLevel)
        writer.name("play_assure_player_backup_level")
        intAdapter.toJson(writer, value_.playAssurePlayerBackupLevel)
        writer.name("cached")
        booleanAdapter.toJson(writer, value_.cached)
        // When remoteWipe is null, the boxed adapter writes a JSON null. With the writer's
        // serializeNulls off, Moshi drops that null together with the remote_wipe name, and
        // fromJson reads the absent key back as null.
        writer.name("remote_wipe")
        remoteWipeAdapter.toJson(writer, value_.remoteWipe)
        writer.endObject()
    }

    /**
     * Labels the adapter with its target type; the string template yields
     * GeneratedJsonAdapter(SyncResponse).
     */
    override fun toString(): String {
        return "GeneratedJsonAdapter(${"SyncResponse"})"
    }

}
