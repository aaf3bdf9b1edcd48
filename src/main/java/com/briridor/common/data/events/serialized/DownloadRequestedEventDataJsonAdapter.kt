/*
 * Converts between JSON objects with snake_case keys and DownloadRequestedEventData instances in
 * both directions, using Moshi. Reading matches each key against a fixed option table and sends
 * its value through one of four shared type adapters. An int bitmask records which of the four
 * defaulted parameters actually appeared. When all four appeared, reading calls the primary
 * constructor; otherwise it looks up the synthetic defaults constructor once, caches it, and
 * passes it the mask. Writing emits all twenty-one keys in a fixed order, and the option table,
 * the when branches and the mask bits all depend on that same key order.
 */
package com.briridor.common.data.events.serialized

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Moshi JSON adapter for [DownloadRequestedEventData].
 */
class DownloadRequestedEventDataJsonAdapter(
    moshi: Moshi
) : JsonAdapter<DownloadRequestedEventData>() {
    /**
     * Each key's position here is the number selectName returns, so it is also the branch label in
     * fromJson. Inserting or reordering a key shifts every later branch, and for the defaulted
     * fields it would break the link between branch index and mask bit. Matching is exact, so
     * "asset_expiryAfterDownload" must keep its mixed case; for example, "asset_type" is index 18.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "ads_required",
        "ads_provider",
        "asset_audio_codecs",
        "asset_audio_languages",
        "asset_cc_languages",
        "asset_creation_reason",
        "asset_subscription_id",
        "asset_expiryAfterDownload",
        "asset_expiryAfterPlay", "asset_expiry_date", "asset_manifest_file_url",
        "asset_protection_type",
        "asset_request_audio_bitrate",
        "asset_request_video_bitrate",
        "asset_resolutions",
        "asset_selected_audio_bitrate",
        "asset_selected_video_bitrate",
        "asset_selected_video_bitrate_selection_type",
        "asset_type",
        "asset_selected_resolution",
        "asset_fastplay"
    )

    /**
     * One String adapter reads and writes every required text field; the third argument is only
     * the field name Moshi reports if the lookup fails.
     */
    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "adsRequired")

    /**
     * Serves the three text fields that may be absent or null: ads_provider, asset_subscription_id
     * and asset_resolutions.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "adsProvider")

    /**
     * Built from the primitive long type and shared by the six required numeric fields; fromJson
     * turns a null result from it into an error.
     */
    private val longAdapter: JsonAdapter<Long> =
        moshi.adapter(Long::class.javaPrimitiveType, emptySet(), "assetExpiryAfterDownload")

    /**
     * Boxed Long adapter used only for asset_expiry_date, the one numeric field that may be null.
     */
    private val nullableLongAdapter: JsonAdapter<Long?> =
        moshi.adapter(Long::class.javaObjectType, emptySet(), "assetExpiryDate")

    @Volatile
    private var constructorRef: Constructor<DownloadRequestedEventData>? = null

    /**
     * Each value is held in a nullable local, so a required key that never appears is noticed only
     * after the object is closed. A JSON null for a required key fails at once through
     * unexpectedNull, while an absent one fails later through missingProperty. A repeated key
     * overwrites the earlier value, so the last one wins.
     */
    @Throws(JsonDataException::class)
    override fun fromJson(reader: JsonReader): DownloadRequestedEventData {
        // Bit i stands for constructor parameter i. All bits start set, meaning "use the default",
        // and only the branches for the four defaulted parameters (1, 6, 9 and 14) clear their
        // bit. A key that appears with a JSON null still clears its bit, so null is passed on
        // instead of the default.
        var mask0 = -1
        var adsRequired: String? = null
        var adsProvider: String? = null
        var assetAudioCodecs: String? = null
        var assetAudioLanguages: String? = null
        var assetCCLanguages: String? = null
        var assetCreationReason: String? = null
        var assetSubscriptionId: String? = null
        // Numeric locals are boxed so that null can mean "not seen yet", even for the required
        // ones.
        var assetExpiryAfterDownload: Long? = null
        var assetExpiryAfterPlay: Long? = null
        var assetExpiryDate: Long? = null
        var assetManifestFileUrl: String? = null
        var assetProtectionType: String? = null
        var assetRequestAudioBitrate: Long? = null
        var assetRequestVideoBitrate: Long? = null
        var assetResolutions: String? = null
        var assetSelectedAudioBitrate: Long? = null
        var assetSelectedVideoBitrate: Long? = null
        var assetSelectedVideoBitrateSelectionType: String? = null
        var assetType: String? = null
        var assetSelectedResolution: String? = null
        var assetFastplay: String? = null
        // Fails unless the next token starts an object.
        reader.beginObject()
        // Keys may arrive in any order, since each value lands in its own local.
        while (reader.hasNext()) {
            // selectName returns the key's index in options, or -1 when the key is not in the
            // table.
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown keys are dropped together with their whole value, nested structures
                    // included, so extra fields in the input do not stop reading.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // Same pattern for every required key: a JSON null gives a null result, which
                    // the elvis turns into a JsonDataException naming both the Kotlin property and
                    // the JSON key.
                    adsRequired = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "adsRequired", "ads_required", reader
                    )
                }
                1 -> {
                    adsProvider = nullableStringAdapter.fromJson(reader)
                    // Clears bit 1, giving 0xfffffffd from the initial -1, so adsProvider is
                    // passed as read rather than defaulted.
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    assetAudioCodecs = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "assetAudioCodecs",
                        "asset_audio_codecs",
                        reader
                    )
                }
                3 -> {
                    assetAudioLanguages = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull(
                            "assetAudioLanguages", "asset_audio_languages",
                            reader
                        )
                }
                4 -> {
                    assetCCLanguages = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "assetCCLanguages",
                        "asset_cc_languages",
                        reader
                    )
                }
                5 -> {
                    assetCreationReason = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull(
                            "assetCreationReason",
                            "asset_creation_reason", reader
                        )
                }
                6 -> {
                    assetSubscriptionId = nullableStringAdapter.fromJson(reader)
                    // Clears bit 6, for assetSubscriptionId, the seventh constructor parameter.
                    mask0 = mask0 and 0xffffffbf.toInt()
                }
                7 -> {
                    assetExpiryAfterDownload = longAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull(
                            "assetExpiryAfterDownload",
                            "asset_expiryAfterDownload",
                            reader
                        )
                }
                8 -> {
                    assetExpiryAfterPlay = longAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull(
                            "assetExpiryAfterPlay",
                            "asset_expiryAfterPlay",
                            reader
                        )
                }
                9 -> {
                    assetExpiryDate = nullableLongAdapter.fromJson(reader)
                    // Clears bit 9, for assetExpiryDate.
                    mask0 = mask0 and 0xfffffdff.toInt()
                }
                10 -> {
                    assetManifestFileUrl = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "assetManifestFileUrl", "asset_manifest_file_url",
                        reader
                    )
                }
                11 -> {
                    assetProtectionType = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "assetProtectionType", "asset_protection_type",
                        reader
                    )
                }
                12 -> {
                    assetRequestAudioBitrate = longAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull(
                            "assetRequestAudioBitrate",
                            "asset_request_audio_bitrate", reader
                        )
                }
                13 -> {
                    assetRequestVideoBitrate = longAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull(
                            "assetRequestVideoBitrate",
                            "asset_request_video_bitrate", reader
                        )
                }
                14 -> {
                    assetResolutions = nullableStringAdapter.fromJson(reader)
                    // Clears bit 14, for assetResolutions.
                    mask0 = mask0 and 0xffffbfff.toInt()
                }
                15 -> {
                    assetSelectedAudioBitrate = longAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull(
                            "assetSelectedAudioBitrate",
                            "asset_selected_audio_bitrate", reader
                        )
                }
                16 -> {
                    assetSelectedVideoBitrate = longAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull(
                            "assetSelectedVideoBitrate",
                            "asset_selected_video_bitrate", reader
                        )
                }
                17 -> {
                    assetSelectedVideoBitrateSelectionType = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("assetSelectedVideoBitrateSelectionType", "asset_selected_video_bitrate_selection_type", reader)
                }
                18 -> {
                    assetType = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "assetType", "asset_type",
                        reader
                    )
                }
                19 -> {
                    assetSelectedResolution = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull(
                            "assetSelectedResolution",
                            "asset_selected_resolution", reader
                        )
                }
                20 -> {
                    assetFastplay = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "assetFastplay", "asset_fastplay",
                        reader
                    )
                }
            }
        }
        // From here on, the mask and the locals hold everything that was read.
        reader.endObject()
        // All optional properties were present, so the primary constructor can be used directly
        if (mask0 == 0xffffbdbd.toInt()) {

            // On this path the required locals can still be null, because the mask only tracks the
            // four defaulted keys. These checks run in table order and report the first missing
            // required key. For example, with all four optional keys present the mask is
            // 0xffffbdbd (bits 1, 6, 9 and 14 clear), yet an absent "asset_type" still throws
            // here.
            if (adsRequired == null) {
                throw Util.missingProperty("adsRequired", "ads_required", reader)
            }
            if (assetAudioCodecs == null) {
                throw Util.missingProperty("assetAudioCodecs", "asset_audio_codecs", reader)
            }
            if (assetAudioLanguages == null) {
                throw Util.missingProperty("assetAudioLanguages", "asset_audio_languages", reader)
            }
            if (assetCCLanguages == null) {
                throw Util.missingProperty("assetCCLanguages", "asset_cc_languages", reader)
            }
            if (assetCreationReason == null) {
                throw Util.missingProperty("assetCreationReason", "asset_creation_reason", reader)
            }

            if (assetExpiryAfterDownload == null) {
                throw Util.missingProperty(
                    "assetExpiryAfterDownload", "asset_expiryAfterDownload",
                    reader
                )
            }
            // The copy taken after the null check lets the value be passed as a non-null Long.
            val assetExpiryAfterDownload___ = assetExpiryAfterDownload

            if (assetExpiryAfterPlay == null) {
                throw Util.missingProperty("assetExpiryAfterPlay", "asset_expiryAfterPlay", reader)
            }
            val assetExpiryAfterPlay___ = assetExpiryAfterPlay

            if (assetManifestFileUrl == null) {
                throw Util.missingProperty("assetManifestFileUrl", "asset_manifest_file_url", reader)
            }
            if (assetProtectionType == null) {
                throw Util.missingProperty("assetProtectionType", "asset_protection_type", reader)
            }

            if (assetRequestAudioBitrate == null) {
                throw Util.missingProperty(
                    "assetRequestAudioBitrate", "asset_request_audio_bitrate",
                    reader
                )
            }
            val assetRequestAudioBitrate___ = assetRequestAudioBitrate

            if (assetRequestVideoBitrate == null) {
                throw Util.missingProperty(
                    "assetRequestVideoBitrate", "asset_request_video_bitrate",
                    reader
                )
            }
            val assetRequestVideoBitrate___ = assetRequestVideoBitrate

            if (assetSelectedAudioBitrate == null) {
                throw Util.missingProperty(
                    "assetSelectedAudioBitrate", "asset_selected_audio_bitrate",
                    reader
                )
            }
            val assetSelectedAudioBitrate___ = assetSelectedAudioBitrate

            if (assetSelectedVideoBitrate == null) {
                throw Util.missingProperty(
                    "assetSelectedVideoBitrate", "asset_selected_video_bitrate",
                    reader
                )
            }
            val assetSelectedVideoBitrate___ = assetSelectedVideoBitrate

            if (assetSelectedVideoBitrateSelectionType == null) {
                throw Util.missingProperty(
                    "assetSelectedVideoBitrateSelectionType", "asset_selected_video_bitrate_selection_type",
                    reader
                )
            }

            if (assetType == null) {
                throw Util.missingProperty("assetType", "asset_type", reader)
            }
            if (assetSelectedResolution == null) {
                throw Util.missingProperty(
                    "assetSelectedResolution", "asset_selected_resolution",
                    reader
                )
            }
            if (assetFastplay == null) {
                throw Util.missingProperty("assetFastplay", "asset_fastplay", reader)
            }


            // Every argument is passed by name, so no defaults apply here; the optional ones carry
            // whatever was read, including null.
            return DownloadRequestedEventData(
                adsRequired = adsRequired,
                adsProvider = adsProvider,
                assetAudioCodecs = assetAudioCodecs,
                assetAudioLanguages = assetAudioLanguages,
                assetCCLanguages = assetCCLanguages,
                assetCreationReason = assetCreationReason,
                assetSubscriptionId = assetSubscriptionId,
                assetExpiryAfterDownload = assetExpiryAfterDownload___,
                assetExpiryAfterPlay = assetExpiryAfterPlay___,
                assetExpiryDate = assetExpiryDate,
                assetManifestFileUrl = assetManifestFileUrl,
                assetProtectionType = assetProtectionType,
                assetRequestAudioBitrate = assetRequestAudioBitrate___,
                assetRequestVideoBitrate = assetRequestVideoBitrate___,
                assetResolutions = assetResolutions,
                assetSelectedAudioBitrate = assetSelectedAudioBitrate___,
                assetSelectedVideoBitrate = assetSelectedVideoBitrate___,
                assetSelectedVideoBitrateSelectionType = assetSelectedVideoBitrateSelectionType,
                assetType = assetType,
                assetSelectedResolution = assetSelectedResolution,
                assetFastplay = assetFastplay,
            )
        } else {
            // Some optional properties are missing: use the synthetic defaults constructor with the mask
            var localConstructor = this.constructorRef
            // Only the first read that lacks an optional key pays for reflection; later reads
            // reuse constructorRef.
            if (localConstructor == null) {
                // This parameter list must match the synthetic constructor exactly: the 21
                // properties in declaration order, then the int mask, then the marker type.
                // Long::class.java gives primitive long for the required numbers, and
                // javaObjectType gives boxed Long for assetExpiryDate. A mismatch throws
                // NoSuchMethodException on the first such read.
                val constructor = DownloadRequestedEventData::class.java.getDeclaredConstructor(
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    Long::class.java,
                    Long::class.java,
                    Long::class.javaObjectType,
                    String::class.java,
                    String::class.java,
                    Long::class.java,
                    Long::class.java,
                    String::class.java,
                    Long::class.java,
                    Long::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER
                )
                // Stored so that later calls skip the lookup; the local keeps this call
                // independent of concurrent writes to the field.
                this.constructorRef = constructor
                localConstructor = constructor
            }

            // Required values are checked again here, because reaching this branch says nothing
            // about them. Arguments follow constructor order, then come the mask and null for the
            // marker. For example, a body whose only optional key is "ads_provider" gives mask
            // 0xfffffffd; bits 6, 9 and 14 stay set, so defaults replace assetSubscriptionId,
            // assetExpiryDate and assetResolutions while adsProvider keeps the read value.
            return localConstructor.newInstance(
                adsRequired ?: throw Util.missingProperty("adsRequired", "ads_required", reader),
                adsProvider,
                assetAudioCodecs ?: throw Util.missingProperty("assetAudioCodecs", "asset_audio_codecs", reader),
                assetAudioLanguages ?: throw Util.missingProperty("assetAudioLanguages", "asset_audio_languages", reader),
                assetCCLanguages ?: throw Util.missingProperty("assetCCLanguages", "asset_cc_languages", reader),
                assetCreationReason ?: throw Util.missingProperty("assetCreationReason", "asset_creation_reason", reader),
                assetSubscriptionId,
                assetExpiryAfterDownload ?: throw Util.missingProperty("assetExpiryAfterDownload", "asset_expiryAfterDownload", reader),
                assetExpiryAfterPlay ?: throw Util.missingProperty("assetExpiryAfterPlay", "asset_expiryAfterPlay", reader),
                assetExpiryDate,
                assetManifestFileUrl ?: throw Util.missingProperty("assetManifestFileUrl", "asset_manifest_file_url", reader),
                assetProtectionType ?: throw Util.missingProperty("assetProtectionType", "asset_protection_type", reader),
                assetRequestAudioBitrate ?: throw Util.missingProperty("assetRequestAudioBitrate", "asset_request_audio_bitrate", reader),
                assetRequestVideoBitrate ?: throw Util.missingProperty("assetRequestVideoBitrate", "asset_request_video_bitrate", reader),
                assetResolutions,
                assetSelectedAudioBitrate ?: throw Util.missingProperty("assetSelectedAudioBitrate", "asset_selected_audio_bitrate", reader),
                assetSelectedVideoBitrate ?: throw Util.missingProperty("assetSelectedVideoBitrate", "asset_selected_video_bitrate", reader),
                assetSelectedVideoBitrateSelectionType ?: throw Util.missingProperty("assetSelectedVideoBitrateSelectionType", "asset_selected_video_bitrate_selection_type", reader),
                assetType ?: throw Util.missingProperty("assetType", "asset_type", reader),
                assetSelectedResolution ?: throw Util.missingProperty("assetSelectedResolution", "asset_selected_resolution", reader),
                assetFastplay ?: throw Util.missingProperty("assetFastplay", "asset_fastplay", reader),
                mask0,
                null
            )
        }
    }

    /**
     * Writes all 21 keys in option-table order, each through the adapter that reads it. If nulls
     * are kept, reading the output back clears all four mask bits and takes the
     * primary-constructor path.
     */
    override fun toJson(writer: JsonWriter, value: DownloadRequestedEventData?) {
        // A null top-level value is refused; the message points to nullSafe(), which wraps this
        // adapter so that it writes JSON null instead.
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        // Key strings here must match the options table exactly, or the output will not read back
        // into the same fields.
        writer.name("ads_required")
        stringAdapter.toJson(writer, value.adsRequired)
        writer.name("ads_provider")
        // A null nullable property goes through the writer's null handling. With serializeNulls
        // off, Moshi drops the key together with the value, so on reading back the mask bit stays
        // set and the constructor default replaces null.
        nullableStringAdapter.toJson(writer, value.adsProvider)
        writer.name("asset_audio_codecs")
        stringAdapter.toJson(writer, value.assetAudioCodecs)
        writer.name("asset_audio_languages")
        stringAdapter.toJson(writer, value.assetAudioLanguages)
        writer.name("asset_cc_languages")
        stringAdapter.toJson(writer, value.assetCCLanguages)
        writer.name("asset_creation_reason")
        stringAdapter.toJson(writer, value.assetCreationReason)
        writer.name("asset_subscription_id")
        nullableStringAdapter.toJson(writer, value.assetSubscriptionId)
        writer.name("asset_expiryAfterDownload")
        longAdapter.toJson(writer, value.assetExpiryAfterDownload)
        writer.name("asset_expiryAfterPlay")
        longAdapter.toJson(writer, value.assetExpiryAfterPlay)
        writer.name("asset_expiry_date")
        // The boxed adapter lets a null expiry date be written as null instead of failing.
        nullableLongAdapter.toJson(writer, value.assetExpiryDate)
        writer.name("asset_manifest_file_url")
        stringAdapter.toJson(writer, value.assetManifestFileUrl)
        writer.name("asset_protection_type")
        stringAdapter.toJson(writer, value.assetProtectionType)
        writer.name("asset_request_audio_bitrate")
        longAdapter.toJson(writer, value.assetRequestAudioBitrate)
        writer.name("asset_request_video_bitrate")
        longAdapter.toJson(writer, value.assetRequestVideoBitrate)
        writer.name("asset_resolutions")
        nullableStringAdapter.toJson(writer, value.assetResolutions)
        writer.name("asset_selected_audio_bitrate")
        longAdapter.toJson(writer, value.assetSelectedAudioBitrate)
        writer.name("asset_selected_video_bitrate")
        longAdapter.toJson(writer, value.assetSelectedVideoBitrate)
        writer.name("asset_selected_video_bitrate_selection_type")
        stringAdapter.toJson(writer, value.assetSelectedVideoBitrateSelectionType)
        writer.name("asset_type")
        stringAdapter.toJson(writer, value.assetType)
        writer.name("asset_selected_resolution")
        stringAdapter.toJson(writer, value.assetSelectedResolution)
        writer.name("asset_fastplay")
        stringAdapter.toJson(writer, value.assetFastplay)
        writer.endObject()
    }

    /**
     * Returns "GeneratedJsonAdapter(DownloadRequestedEventData)", which is 48 characters, exactly
     * the builder's starting capacity, so the builder never grows.
     */
    override fun toString(): String {
        return StringBuilder(48)
            .append("GeneratedJsonAdapter(")
            .append("DownloadRequestedEventData")
            .append(')')
            .toString()
    }
}
