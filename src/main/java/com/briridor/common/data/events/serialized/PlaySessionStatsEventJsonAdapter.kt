/*
 * Converts PlaySessionStatsEvent objects to and from JSON objects whose snake_case keys are listed
 * in one JsonReader.Options table, and hands each value to a Moshi adapter picked by its Kotlin
 * type. fromJson reads keys in any order into local variables. It also records, in two 32-bit
 * masks, which constructor parameters were seen. If the masks show that every tracked key was
 * present, it calls the primary constructor directly. Otherwise it finds Kotlin's synthetic
 * defaults constructor once by reflection, caches it in a volatile field, and passes it the masks
 * so unseen parameters take their declared defaults. toJson writes every property under its key,
 * in the same order as the table.
 */
package com.briridor.common.data.events.serialized

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * JSON adapter for [PlaySessionStatsEvent], built from adapters of the provided Moshi instance.
 */
class PlaySessionStatsEventJsonAdapter(
  moshi: Moshi
) : JsonAdapter<PlaySessionStatsEvent>() {
  /**
   * Key table for selectName, with 64 names. A name's position is its case number in fromJson.
   * Where that case clears a mask bit, the position is also the bit: bit n of mask2 for positions
   * 0 to 31, and bit n minus 32 of mask1 for positions 32 to 63. Inserting or reordering a name
   * shifts every later case and bit, so the table, the when branches and the constructor argument
   * order must change together.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("asset_id", "asset_uuid",
      "play_session_id", "play_session_finalized", "play_start", "play_duration", "play_session_duration",
      "play_asset_duration", "play_perc_watched", "play_rebuf_scrub_duration", "play_rebuf_scrub_count",
      "play_rebuf_scrub_ratio", "play_rebuf_count", "play_rebuf_duration", "play_rebuf_ratio", "play_stalled_count",
      "play_stalled_duration", "play_stalled_times", "play_finished_buffering_duration", "play_finished_buffering_state",
      "play_ttff", "play_player_available_bitrates", "play_player_avg_bitrate", "play_player_avg_transfer_rate", "play_manifest_url",
      "play_manifest_hash", "play_session_type", "play_pam_bitrate", "play_pam_bitrate_codecs", "play_pam_bitrate_resolution",
      "play_pam_bytes", "play_pam_cache_bytes_hit_count", "play_pam_cache_bytes_unused_count", "play_pam_cache_segment_hit_count",
      "play_pam_cache_segment_unused_count", "play_pam_cache_avg_resumption_duration", "play_pam_cache_avg_suspension_duration",
      "play_pam_download_bitrate_count", "play_pam_download_bitrate_individual_lcl", "play_pam_download_bitrate_individual_mean",
      "play_pam_download_bitrate_individual_sigma", "play_pam_download_bitrate_individual_ucl", "play_pam_download_bitrate_mr_lcl",
      "play_pam_download_bitrate_mr_mean",  "play_pam_download_bitrate_mr_sigma", "play_pam_download_bitrate_mr_ucl",
      "play_pam_download_bitrate_maximum","play_pam_download_bitrate_minimum", "play_pam_download_bitrate_out_of_control",
      "play_pam_download_complete", "play_pam_download_elapse", "play_pam_cache_instance_uuid", "play_pam_processing_mode",
      "play_pam_segment_count", "play_pam_segment_request_count", "event_name", "event_custom",
      "uuid", "timestamp", "user_id", "application_state", "device_type", "operating_system", "bearer")

  /**
   * Nullable String adapter shared by every optional text key. The last argument only names a
   * property for Moshi's error message if no adapter can be built, so it does not limit which keys
   * use this adapter.
   */
  private val stringAdapter  : JsonAdapter<String?>  =  moshi.adapter(String::class.java, emptySet(),
      "assetId")
  /**
   * The boxed Integer type gives a null-safe adapter, so JSON null reads as null instead of
   * failing. Every optional whole-number key goes through it.
   */
  private val integerAdapter  : JsonAdapter<Int?>  =  moshi.adapter(Int::class.javaObjectType, emptySet(),
      "finalized")
  /**
   * Boxed Double adapter for the optional ratio, duration and statistics keys; JSON null yields
   * null.
   */
  private val doubleAdapter : JsonAdapter<Double?> = moshi.adapter(Double::class.javaObjectType, emptySet(), "percentWatched")
  /**
   * Boxed Long adapter for the four keys read as 64-bit numbers: play_pam_bitrate, play_pam_bytes
   * and the two play_pam_cache_bytes counts.
   */
  private val longAdapter  : JsonAdapter<Long?>  =  moshi.adapter(Long::class.javaObjectType, emptySet(), "pamBitrate")
  /**
   * Used for the seven required text keys: event_name, uuid, user_id, application_state,
   * device_type, operating_system and bearer. fromJson still checks each result against null and
   * raises Util.unexpectedNull when it is null.
   */
  private val eventAdapter  : JsonAdapter<String>  =  moshi.adapter(String::class.java, emptySet(), "event")
  /**
   * Boolean::class.java is the primitive boolean type. Moshi's primitive adapters are not
   * null-safe, so a JSON null for event_custom fails inside the adapter, before the elvis check in
   * fromJson runs.
   */
  private val booleanAdapter  : JsonAdapter<Boolean>  =  moshi.adapter(Boolean::class.java, emptySet(), "custom")
  /**
   * Long::class.java is the primitive long type, so the same applies to timestamp: a JSON null
   * fails inside the adapter rather than returning null.
   */
  private val timestampAdapter  : JsonAdapter<Long>  =  moshi.adapter(Long::class.java, emptySet(), "timestamp")

  @Volatile
  private var constructorRef: Constructor<PlaySessionStatsEvent>? = null

  /**
   * @see JsonAdapter.fromJson
   */
  override fun fromJson(reader: JsonReader): PlaySessionStatsEvent {
    // mask2 tracks constructor parameters 0 to 31 and mask1 tracks parameters 32 to 63. Both start
    // at -1, with all 32 bits set, and a set bit means the parameter was not supplied. A case
    // clears its bit when its key is read. The constructor call passes mask2 first because it
    // covers the lower parameters.
    var mask1 = -1
    var mask2 = -1
    var assetId: String? = null
    var assetUuid: String? = null
    // Keys 2 to 23 and 26 clear no mask bit, so on the direct-constructor path they may still be
    // absent, and then null is passed for them.
    var playSessionId: String? = null
    var playSessionFinalized : Int? = null
    var playStart : Int? = null
    var playDuration : Int? = null
    var playSessionDuration : Int? = null
    var playAssetDuration : Int? = null
    var percentWatched: Double? = null
    var rebufScrubDuration : Double? = null
    var rebufScrubCount : Int? = null
    var rebufScrubRatio : Double? = null
    var rebufCount : Int? = null
    var rebufDuration : Double? = null
    var rebufRatio : Double? = null
    var stalledCount : Int? = null
    var stalledDuration: Double? = null
    var stalledTimes : String? = null
    var playFinishedBufferingDuration: Double? = null
    var playFinishedBufferingState: Int? = null
    var playTtff: Double? = null
    var playPlayerAvailableBitrates: String? = null
    var playPlayerAvgBitrate: Int? = null
    var playPlayerAvgTransferRate: Double? = null
    var playManifestUrl: String? = null
    var playManifestHash: String? = null
    var playSessionType: Int? = null
    var pamBitrate: Long? = null
    var pamBitrateCodecs: String? = null
    var pamBitrateResolution: String? = null
    var pamBytes: Long? = null
    var cacheBytesHitCount: Long? = null
    var cacheBytesUnusedCount: Long? = null
    var cacheSegmentHitCount: Int? = null
    var cacheSegmentUnusedCount: Int? = null
    var cacheAvgResumptionDuration: Double? = null
    var cacheAvgSuspensionDuration: Double? = null
    var downloadBitrateCount: Int? = null
    var downloadBitrateIndividualLcl: Double? = null
    var downloadBitrateIndividualMean: Double?  = null
    var downloadBitrateIndividualSigma: Double?  = null
    var downloadBitrateIndividualUcl: Double?  = null
    var downloadBitrateMrLcl: Double?  = null
    var downloadBitrateMrMean: Double? = null
    var downloadBitrateMrSigma: Double?  = null
    var downloadBitrateMrUcl: Double? = null
    var downloadBitrateMaximum: Double?  = null
    var downloadBitrateMinimum: Double?  = null
    var downloadBitrateOutOfControl: Int?  = null
    var downloadComplete: Int?  = null
    var downloadElapse: Double? = null
    var cacheInstanceUuid: String? = null
    var processingMode: Int? = null
    var segmentCount: Int? = null
    var segmentRequestCount: Int? = null

    var eventName: String? = null
    // Required properties start as null, false or 0L placeholders. They are passed to the
    // synthetic constructor even when their keys are absent, and there the still-set mask bits
    // make the constructor ignore them. eventCustom and timestamp need non-null starting values
    // because their parameters are primitive.
    var eventCustom = false
    var uuid: String? = null
    var timestamp = 0L
    var userId: String? = null
    var appState: String? = null
    var deviceType: String? = null
    var os: String? = null
    var bearer: String? = null

    // beginObject fails on anything but a JSON object, so a top-level array, string or null is
    // rejected before any field is read.
    reader.beginObject()
    while (reader.hasNext()) {
      // selectName returns the table index of a known key, or -1. For -1 the unknown name and its
      // whole value, nested objects and arrays included, are skipped, so extra keys are ignored. A
      // key seen twice overwrites the earlier value, and its mask bit is already clear, so the
      // masks end the same.
      when (reader.selectName(options)) {
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          assetId = stringAdapter.fromJson(reader)
          // Position 0 maps to bit 0 of mask2: -1 and 0xfffffffe leaves 0xfffffffe.
          mask2 = mask2 and 0xfffffffe.toInt()
        }
        1 -> {
          assetUuid = stringAdapter.fromJson(reader)
          mask2 = mask2 and 0xfffffffd.toInt()
        }
        // Cases 2 to 23 and 26 only store the value. Bits 2 to 23 and 26 of mask2 therefore stay
        // set whatever the input contains.
        2 -> playSessionId = stringAdapter.fromJson(reader)
        3 -> playSessionFinalized = integerAdapter.fromJson(reader)
        4 -> playStart = integerAdapter.fromJson(reader)
        5 -> playDuration = integerAdapter.fromJson(reader)
        6 -> playSessionDuration = integerAdapter.fromJson(reader)
        7 -> playAssetDuration = integerAdapter.fromJson(reader)
        8 -> percentWatched = doubleAdapter.fromJson(reader)
        9 -> rebufScrubDuration = doubleAdapter.fromJson(reader)
        10 -> rebufScrubCount = integerAdapter.fromJson(reader)
        11 -> rebufScrubRatio = doubleAdapter.fromJson(reader)
        12 -> rebufCount = integerAdapter.fromJson(reader)
        13 -> rebufDuration = doubleAdapter.fromJson(reader)
        14 -> rebufRatio = doubleAdapter.fromJson(reader)
        15 -> stalledCount = integerAdapter.fromJson(reader)
        16 -> stalledDuration  = doubleAdapter.fromJson(reader)
        17 -> stalledTimes  = stringAdapter.fromJson(reader)
        18 -> playFinishedBufferingDuration  = doubleAdapter.fromJson(reader)
        19 -> playFinishedBufferingState = integerAdapter.fromJson(reader)
        20 -> playTtff = doubleAdapter.fromJson(reader)
        21 -> playPlayerAvailableBitrates = stringAdapter.fromJson(reader)
        22 -> playPlayerAvgBitrate = integerAdapter.fromJson(reader)
        23 -> playPlayerAvgTransferRate = doubleAdapter.fromJson(reader)
        24 -> {
          playManifestUrl = stringAdapter.fromJson(reader)
          // 0xfeffffff has only bit 24 cleared, matching table position 24. Likewise 0xfdffffff
          // below clears bit 25.
          mask2 = mask2 and 0xfeffffff.toInt()
        }
        25 -> {
          playManifestHash = stringAdapter.fromJson(reader);
          mask2 = mask2 and 0xfdffffff.toInt()
        }
        26 -> playSessionType = integerAdapter.fromJson(reader)
        27 -> {
          // Position 27 clears bit 27 (0xf7ffffff), and positions 28 to 31 continue through bits
          // 28 to 31.
          pamBitrate = longAdapter.fromJson(reader);
          mask2 = mask2 and 0xf7ffffff.toInt();
        }
        28 -> {
          pamBitrateCodecs = stringAdapter.fromJson(reader);
          mask2 = mask2 and 0xefffffff.toInt()
        }
        29 -> {
          pamBitrateResolution = stringAdapter.fromJson(reader);
          mask2 = mask2 and 0xdfffffff.toInt()
        }
        30 -> {
          pamBytes = longAdapter.fromJson(reader);
          mask2 = mask2 and 0xbfffffff.toInt()
        }
        31 -> {
          cacheBytesHitCount = longAdapter.fromJson(reader);
          // 0x7fffffff clears bit 31, the sign bit and the last bit of mask2. Later cases continue
          // in mask1.
          mask2 = mask2 and 0x7fffffff.toInt()
        }
        32 -> {
          cacheBytesUnusedCount = longAdapter.fromJson(reader);
          // Position 32 wraps to bit 0 of mask1, so mask1 bit k stands for position 32 + k. For
          // example, position 40 clears bit 8 with 0xfffffeff.
          mask1 = mask1 and 0xfffffffe.toInt()
        }
        33 -> {
          cacheSegmentHitCount = integerAdapter.fromJson(reader);
          mask1 = mask1 and 0xfffffffd.toInt()
        }
        34 -> {
          cacheSegmentUnusedCount = integerAdapter.fromJson(reader);
          mask1 = mask1 and 0xfffffffb.toInt()
        }
        35 -> {
          cacheAvgResumptionDuration = doubleAdapter.fromJson(reader);
          mask1 = mask1 and 0xfffffff7.toInt()
        }
        36 -> {
          cacheAvgSuspensionDuration = doubleAdapter.fromJson(reader);
          mask1 = mask1 and 0xffffffef.toInt()
        }
        37 -> {
          downloadBitrateCount = integerAdapter.fromJson(reader);
          mask1 = mask1 and 0xffffffdf.toInt()
        }
        38 -> {
          downloadBitrateIndividualLcl = doubleAdapter.fromJson(reader);
          mask1 = mask1 and 0xffffffbf.toInt()
        }
        39 -> {
          downloadBitrateIndividualMean = doubleAdapter.fromJson(reader);
          mask1 = mask1 and 0xffffff7f.toInt()
        }
        40 -> {
          downloadBitrateIndividualSigma = doubleAdapter.fromJson(reader);
          mask1 = mask1 and 0xfffffeff.toInt()
        }
        41 -> {
          downloadBitrateIndividualUcl = doubleAdapter.fromJson(reader);
          mask1 = mask1 and 0xfffffdff.toInt()
        }
        42 -> {
          downloadBitrateMrLcl = doubleAdapter.fromJson(reader);
          mask1 = mask1 and 0xfffffbff.toInt()
        }
        43 -> {
          downloadBitrateMrMean = doubleAdapter.fromJson(reader);
          mask1 = mask1 and 0xfffff7ff.toInt()
        }
        44 -> {
          downloadBitrateMrSigma = doubleAdapter.fromJson(reader);
          mask1 = mask1 and 0xffffefff.toInt()
        }
        45 -> {
          downloadBitrateMrUcl = doubleAdapter.fromJson(reader);
          mask1 = mask1 and 0xffffdfff.toInt()
        }
        46 -> {
          downloadBitrateMaximum = doubleAdapter.fromJson(reader);
          mask1 = mask1 and 0xffffbfff.toInt()
        }
        47 -> {
          downloadBitrateMinimum = doubleAdapter.fromJson(reader);
          mask1 = mask1 and 0xffff7fff.toInt()
        }
        48 -> {
          downloadBitrateOutOfControl = integerAdapter.fromJson(reader);
          mask1 = mask1 and 0xfffeffff.toInt()
        }
        49 -> {
          downloadComplete = integerAdapter.fromJson(reader);
          mask1 = mask1 and 0xfffdffff.toInt()
        }
        50 -> {
          downloadElapse = doubleAdapter.fromJson(reader);
          mask1 = mask1 and 0xfffbffff.toInt()
        }
        51 -> {
          cacheInstanceUuid = stringAdapter.fromJson(reader);
          mask1 = mask1 and 0xfff7ffff.toInt()
        }
        52 -> {
          processingMode = integerAdapter.fromJson(reader);
          mask1 = mask1 and 0xffefffff.toInt()
        }
        53 -> {
          segmentCount = integerAdapter.fromJson(reader);
          mask1 = mask1 and 0xffdfffff.toInt()
        }
        54 -> {
          segmentRequestCount = integerAdapter.fromJson(reader);
          mask1 = mask1 and 0xffbfffff.toInt()
        }

        55 -> {
          // From position 55 on, keys are required. A JSON null ends the parse with the exception
          // built by Util.unexpectedNull, which names both the property and the JSON key.
          eventName = eventAdapter.fromJson(reader)
              ?: throw Util.unexpectedNull("event", "event_name", reader)
          // Position 55 is bit 23 of mask1 (55 - 32), hence 0xff7fffff.
          mask1 = mask1 and 0xff7fffff.toInt()
        }
        56 -> {
          // The elvis branch is reached only if the adapter itself returns null. A JSON null
          // already fails inside the primitive boolean adapter.
          eventCustom = booleanAdapter.fromJson(reader)
              ?: throw Util.unexpectedNull("custom", "event_custom", reader)
          mask1 = mask1 and 0xfeffffff.toInt()
        }
        57 -> {
          uuid = eventAdapter.fromJson(reader)
              ?: throw Util.unexpectedNull("uuid", "uuid", reader)
          mask1 = mask1 and 0xfdffffff.toInt()
        }
        58 -> {
          timestamp = timestampAdapter.fromJson(reader)
              ?: throw Util.unexpectedNull("timestamp", "timestamp", reader)
          mask1 = mask1 and 0xfbffffff.toInt()
        }
        59 -> {
          userId = eventAdapter.fromJson(reader)
              ?: throw Util.unexpectedNull("userId", "user_id", reader)
          mask1 = mask1 and 0xf7ffffff.toInt()
        }
        60 -> {
          appState = eventAdapter.fromJson(reader)
              ?: throw Util.unexpectedNull("appState", "application_state", reader)
          mask1 = mask1 and 0xefffffff.toInt()
        }
        61 -> {
          deviceType = eventAdapter.fromJson(reader)
              ?: throw Util.unexpectedNull("deviceType", "device_type", reader)
          mask1 = mask1 and 0xdfffffff.toInt()
        }
        62 -> {
          os = eventAdapter.fromJson(reader)
              ?: throw Util.unexpectedNull("os", "operating_system", reader)
          mask1 = mask1 and 0xbfffffff.toInt()
        }
        63 -> {
          bearer = eventAdapter.fromJson(reader)
              ?: throw Util.unexpectedNull("bearer", "bearer", reader)
          // Position 63 clears bit 31 of mask1. After every key from 32 to 63 has been read, mask1
          // is 0, which the direct-constructor check requires.
          mask1 = mask1 and 0x7fffffff.toInt()
        }
      }
    }
    // The loop has consumed every member, so endObject only consumes the closing brace. Any value
    // after it is left for the caller.
    reader.endObject()

    // Every field with a default value was present, so the primary constructor can be used directly
    if (mask2 == 0x4fffffc && mask1 == 0x0) {
      // 0x4fffffc is exactly bits 2 to 23 plus bit 26, the bits that no case clears. Equality
      // therefore holds only when every key whose case clears a bit was read. Input that lacks
      // only play_manifest_hash leaves bit 25 set, giving 0x6fffffc, and takes the reflective
      // path. The casts to String cannot fail here, because mask1 == 0 means keys 55 to 63 were
      // all read and each one rejected null.
      return PlaySessionStatsEvent(
          assetId,
          assetUuid,
          playSessionId,
          playSessionFinalized,
          playStart,
          playDuration,
          playSessionDuration,
          playAssetDuration,
          percentWatched,
          rebufScrubDuration,
          rebufScrubCount,
          rebufScrubRatio,
          rebufCount,
          rebufDuration,
          rebufRatio,
          stalledCount,
          stalledDuration,
          stalledTimes,
          playFinishedBufferingDuration,
          playFinishedBufferingState,
          playTtff,
          playPlayerAvailableBitrates,
          playPlayerAvgBitrate,
          playPlayerAvgTransferRate,
          playManifestUrl,
          playManifestHash,
          playSessionType,
          pamBitrate,
          pamBitrateCodecs,
          pamBitrateResolution,
          pamBytes,
          cacheBytesHitCount,
          cacheBytesUnusedCount,
          cacheSegmentHitCount,
          cacheSegmentUnusedCount,
          cacheAvgResumptionDuration,
          cacheAvgSuspensionDuration,
          downloadBitrateCount,
          downloadBitrateIndividualLcl,
          downloadBitrateIndividualMean,
          downloadBitrateIndividualSigma,
          downloadBitrateIndividualUcl,
          downloadBitrateMrLcl,
          downloadBitrateMrMean,
          downloadBitrateMrSigma,
          downloadBitrateMrUcl,
          downloadBitrateMaximum,
          downloadBitrateMinimum,
          downloadBitrateOutOfControl,
          downloadComplete,
          downloadElapse,
          cacheInstanceUuid,
          processingMode,
          segmentCount,
          segmentRequestCount,
          eventName as String,
          eventCustom,
          uuid as String,
          timestamp,
          userId as String,
          appState as String,
          deviceType as String,
          os as String,
          bearer as String
      )
    }
    // Reads the volatile field once into a local, so the null check and the later use see the same
    // reference.
    var constructor = this.constructorRef;
    if (constructor == null) {
      // The synthetic constructor takes the normal parameters, then one Int mask per 32
      // parameters, then a DefaultConstructorMarker. The nullable Int, Double and Long parameters
      // are listed as boxed types through javaObjectType. event_custom, timestamp and the two
      // masks are primitive. If this list does not match the class's declared parameter types,
      // getDeclaredConstructor throws NoSuchMethodException. The found constructor is stored in
      // constructorRef so later parses skip this lookup.
      constructor = PlaySessionStatsEvent::class.java.getDeclaredConstructor(
          String::class.java,
          String::class.java,
          String::class.java,
          Int::class.javaObjectType,
          Int::class.javaObjectType,
          Int::class.javaObjectType,
          Int::class.javaObjectType,
          Int::class.javaObjectType,
          Double::class.javaObjectType,
          Double::class.javaObjectType,
          Int::class.javaObjectType,
          Double::class.javaObjectType,
          Int::class.javaObjectType,
          Double::class.javaObjectType,
          Double::class.javaObjectType,
          Int::class.javaObjectType,
          Double::class.javaObjectType,
          String::class.java,
          Double::class.javaObjectType,
          Int::class.javaObjectType,
          Double::class.javaObjectType,
          String::class.java,
          Int::class.javaObjectType,
          Double::class.javaObjectType,
          String::class.java,
          String::class.java,
          Int::class.javaObjectType,
          Long::class.javaObjectType,
          String::class.java,
          String::class.java,
          Long::class.javaObjectType,
          Long::class.javaObjectType,
          Long::class.javaObjectType,
          Int::class.javaObjectType,
          Int::class.javaObjectType,
          Double::class.javaObjectType,
          Double::class.javaObjectType,
          Int::class.javaObjectType,
          Double::class.javaObjectType,
          Double::class.javaObjectType,
          Double::class.javaObjectType,
          Double::class.javaObjectType,
          Double::class.javaObjectType,
          Double::class.javaObjectType,
          Double::class.javaObjectType,
          Double::class.javaObjectType,
          Double::class.javaObjectType,
          Double::class.javaObjectType,
          Int::class.javaObjectType,
          Int::class.javaObjectType,
          Double::class.javaObjectType,
          String::class.java,
          Int::class.javaObjectType,
          Int::class.javaObjectType,
          Int::class.javaObjectType,
          String::class.java,
          Boolean::class.javaPrimitiveType,
          String::class.java,
          Long::class.javaPrimitiveType,
          String::class.java,
          String::class.java,
          String::class.java,
          String::class.java,
          String::class.java,
          Int::class.javaPrimitiveType,
          Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER
      ).also { this.constructorRef = it }
    }
    // A set mask bit makes the constructor ignore the passed value and use that parameter's
    // declared default. For an empty object, {}, both masks stay -1. The trailing null fills the
    // marker parameter. An exception thrown inside the constructor reaches the caller wrapped in
    // InvocationTargetException.
    return constructor.newInstance(
        assetId,
        assetUuid,
        playSessionId,
        playSessionFinalized,
        playStart,
        playDuration,
        playSessionDuration,
        playAssetDuration,
        percentWatched,
        rebufScrubDuration,
        rebufScrubCount,
        rebufScrubRatio,
        rebufCount,
        rebufDuration,
        rebufRatio,
        stalledCount,
        stalledDuration,
        stalledTimes,
        playFinishedBufferingDuration,
        playFinishedBufferingState,
        playTtff,
        playPlayerAvailableBitrates,
        playPlayerAvgBitrate,
        playPlayerAvgTransferRate,
        playManifestUrl,
        playManifestHash,
        playSessionType,
        pamBitrate,
        pamBitrateCodecs,
        pamBitrateResolution,
        pamBytes,
        cacheBytesHitCount,
        cacheBytesUnusedCount,
        cacheSegmentHitCount,
        cacheSegmentUnusedCount,
        cacheAvgResumptionDuration,
        cacheAvgSuspensionDuration,
        downloadBitrateCount,
        downloadBitrateIndividualLcl,
        downloadBitrateIndividualMean,
        downloadBitrateIndividualSigma,
        downloadBitrateIndividualUcl,
        downloadBitrateMrLcl,
        downloadBitrateMrMean,
        downloadBitrateMrSigma,
        downloadBitrateMrUcl,
        downloadBitrateMaximum,
        downloadBitrateMinimum,
        downloadBitrateOutOfControl,
        downloadComplete,
        downloadElapse,
        cacheInstanceUuid,
        processingMode,
        segmentCount,
        segmentRequestCount,
        eventName,
        eventCustom,
        uuid,
        timestamp,
        userId,
        appState,
        deviceType,
        os,
        bearer,
        mask2,
        mask1,
        null
    )
  }

  /**
   * Writes the keys in the table's order, each through the same adapter that fromJson uses for
   * that key. The output always has the same key order, whatever order the input had.
   */
  override fun toJson(writer: JsonWriter, event: PlaySessionStatsEvent?) {
    // A null event is rejected rather than written as JSON null. Wrapping this adapter with
    // nullSafe() gives one that writes null instead.
    if (event == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Optional values go through null-safe adapters, which call writer.nullValue() for null. With
    // Moshi's default of serializeNulls off, that drops the pending name, so null properties do
    // not appear in the output. Read back, those keys are missing, their mask bits stay set, and
    // fromJson may take the reflective path.
    writer.beginObject()
    writer.name("asset_id")
    stringAdapter.toJson(writer, event.assetId)
    writer.name("asset_uuid")
    stringAdapter.toJson(writer, event.assetUuid)
    writer.name("play_session_id")
    stringAdapter.toJson(writer, event.sessionId)
    writer.name("play_session_finalized")
    integerAdapter.toJson(writer, event.finalized)
    writer.name("play_start")
    integerAdapter.toJson(writer, event.start)
    writer.name("play_duration")
    integerAdapter.toJson(writer, event.duration)
    writer.name("play_session_duration")
    integerAdapter.toJson(writer, event.sessionDuration)
    writer.name("play_asset_duration")
    integerAdapter.toJson(writer, event.assetDuration)
    writer.name("play_perc_watched")
    doubleAdapter.toJson(writer, event.percentWatched)
    writer.name("play_rebuf_scrub_duration")
    doubleAdapter.toJson(writer, event.rebufScrubDuration)
    writer.name("play_rebuf_scrub_count")
    integerAdapter.toJson(writer, event.rebufScrubCount)
    writer.name("play_rebuf_scrub_ratio")
    doubleAdapter.toJson(writer, event.rebufScrubRatio)
    writer.name("play_rebuf_count")
    integerAdapter.toJson(writer, event.rebufCount)
    writer.name("play_rebuf_duration")
    doubleAdapter.toJson(writer, event.rebufDuration)
    writer.name("play_rebuf_ratio")
    doubleAdapter.toJson(writer, event.rebufRatio)
    writer.name("play_stalled_count")
    integerAdapter.toJson(writer, event.stalledCount)
    writer.name("play_stalled_duration")
    doubleAdapter.toJson(writer, event.stalledDuration)
    writer.name("play_stalled_times")
    stringAdapter.toJson(writer, event.stalledTimes)
    writer.name("play_finished_buffering_duration")
    doubleAdapter.toJson(writer, event.finishedBufferingDuration)
    writer.name("play_finished_buffering_state")
    integerAdapter.toJson(writer, event.finishedBufferingState)
    writer.name("play_ttff")
    doubleAdapter.toJson(writer, event.ttff)
    writer.name("play_player_available_bitrates")
    stringAdapter.toJson(writer, event.playerAvailableBitrates)
    writer.name("play_player_avg_bitrate")
    integerAdapter.toJson(writer, event.playerAvgBitrate)
    writer.name("play_player_avg_transfer_rate")
    doubleAdapter.toJson(writer, event.playerAvgTransferRate)
    writer.name("play_manifest_url")
    stringAdapter.toJson(writer, event.manifestUrl)
    writer.name("play_manifest_hash")
    stringAdapter.toJson(writer, event.manifestHash)
    writer.name("play_session_type")
    integerAdapter.toJson(writer, event.sessionType)
    writer.name("play_pam_bitrate")
    // The four 64-bit keys use longAdapter in both directions, so a value read as Long is written
    // back without narrowing.
    longAdapter.toJson(writer, event.pamBitrate)
    writer.name("play_pam_bitrate_codecs")
    stringAdapter.toJson(writer, event.pamBitrateCodecs)
    writer.name("play_pam_bitrate_resolution")
    stringAdapter.toJson(writer, event.pamBitrateResolution)
    writer.name("play_pam_bytes")
    longAdapter.toJson(writer, event.pamBytes)
    writer.name("play_pam_cache_bytes_hit_count")
    longAdapter.toJson(writer, event.pamCacheBytesHitCount)
    writer.name("play_pam_cache_bytes_unused_count")
    longAdapter.toJson(writer, event.pamCacheBytesUnusedCount)
    writer.name("play_pam_cache_segment_hit_count")
    integerAdapter.toJson(writer, event.pamCacheSegmentHitCount)
    writer.name("play_pam_cache_segment_unused_count")
    integerAdapter.toJson(writer, event.pamCacheSegmentUnusedCount)
    writer.name("play_pam_cache_avg_resumption_duration")
    doubleAdapter.toJson(writer, event.pamCacheAvgResumptionDuration)
    writer.name("play_pam_cache_avg_suspension_duration")
    doubleAdapter.toJson(writer, event.pamCacheAvgSuspensionDuration)
    writer.name("play_pam_download_bitrate_count")
    integerAdapter.toJson(writer, event.pamDownloadBitrateCount)
    writer.name("play_pam_download_bitrate_individual_lcl")
    doubleAdapter.toJson(writer, event.pamDownloadBitrateIndividualLcl)
    writer.name("play_pam_download_bitrate_individual_mean")
    doubleAdapter.toJson(writer, event.pamDownloadBitrateIndividualMean)
    writer.name("play_pam_download_bitrate_individual_sigma")
    doubleAdapter.toJson(writer, event.pamDownloadBitrateIndividualSigma)
    writer.name("play_pam_download_bitrate_individual_ucl")
    doubleAdapter.toJson(writer, event.pamDownloadBitrateIndividualUcl)
    writer.name("play_pam_download_bitrate_mr_lcl")
    doubleAdapter.toJson(writer, event.pamDownloadBitrateMrLcl)
    writer.name("play_pam_download_bitrate_mr_mean")
    doubleAdapter.toJson(writer, event.pamDownloadBitrateMrMean)
    writer.name("play_pam_download_bitrate_mr_sigma")
    doubleAdapter.toJson(writer, event.pamDownloadBitrateMrSigma)
    writer.name("play_pam_download_bitrate_mr_ucl")
    doubleAdapter.toJson(writer, event.pamDownloadBitrateMrUcl)
    writer.name("play_pam_download_bitrate_maximum")
    doubleAdapter.toJson(writer, event.pamDownloadBitrateMaximum)
    writer.name("play_pam_download_bitrate_minimum")
    doubleAdapter.toJson(writer, event.pamDownloadBitrateMinimum)
    writer.name("play_pam_download_bitrate_out_of_control")
    integerAdapter.toJson(writer, event.pamDownloadBitrateOutOfControl)
    writer.name("play_pam_download_complete")
    integerAdapter.toJson(writer, event.pamDownloadComplete)
    writer.name("play_pam_download_elapse")
    doubleAdapter.toJson(writer, event.pamDownloadElapse)
    writer.name("play_pam_cache_instance_uuid")
    stringAdapter.toJson(writer, event.pamCacheInstanceUuid)
    writer.name("play_pam_processing_mode")
    integerAdapter.toJson(writer, event.pamProcessingMode)
    writer.name("play_pam_segment_count")
    integerAdapter.toJson(writer, event.pamSegmentCount)
    writer.name("play_pam_segment_request_count")
    integerAdapter.toJson(writer, event.pamSegmentRequestCount)
    writer.name("event_name")
    // Required string properties share eventAdapter on the way out; on the way in, fromJson checks
    // each result against null.
    eventAdapter.toJson(writer, event.event)
    writer.name("event_custom")
    // event_custom and timestamp go through primitive adapters, so they are always written, even
    // when they hold false or 0.
    booleanAdapter.toJson(writer, event.custom)
    writer.name("uuid")
    eventAdapter.toJson(writer, event.uuid)
    writer.name("timestamp")
    timestampAdapter.toJson(writer, event.timestamp)
    writer.name("user_id")
    eventAdapter.toJson(writer, event.userId)
    writer.name("application_state")
    eventAdapter.toJson(writer, event.appState)
    writer.name("device_type")
    eventAdapter.toJson(writer, event.deviceType)
    writer.name("operating_system")
    eventAdapter.toJson(writer, event.os)
    writer.name("bearer")
    eventAdapter.toJson(writer, event.bearer)
    // Closes the object opened by beginObject, so the writer is back at the enclosing level and
    // can accept the next value.
    writer.endObject()
  }

  /**
   * @see Object toString
   */
  override fun toString(): String {
    // Capacity 43 is the exact length of the result: 21 characters for "GeneratedJsonAdapter(", 21
    // for "PlaySessionStatsEvent" and 1 for the closing parenthesis.
    return StringBuilder(43)
        .append("GeneratedJsonAdapter(")
        .append("PlaySessionStatsEvent")
        .append(')')
        .toString()
  }
}
