/*
 * Reads and writes DownloadLimitReachedEvent as a JSON object with twelve keys. fromJson walks the
 * object once and keeps each value in a local. It clears one mask bit for each defaulted property
 * it sees. It then calls the primary constructor if all of them were seen, or else the reflective
 * defaults constructor, so absent keys get their declared defaults. toJson writes all twelve keys
 * in one fixed order, using per-type adapters that are fetched from Moshi once per adapter
 * instance.
 */
package com.briridor.common.data.events.serialized

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import java.util.Objects

class DownloadLimitReachedEventJsonAdapter(moshi: Moshi) : JsonAdapter<DownloadLimitReachedEvent>() {

    /**
     * Key order sets the index that selectName returns. Positions 0 to 11 must stay in step with
     * the branches of fromJson and with mask bits 3 to 11.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("asset_id", "asset_uuid", "event_data",
        "event_name", "event_custom", "uuid", "timestamp", "user_id", "application_state", "device_type",
        "operating_system", "bearer")

    /**
     * Shared by every non-null String property, not just assetId.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "assetId")
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "assetUuid")
    private val customAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType, emptySet(), "custom")
    private val timestampAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType, emptySet(), "timestamp")
    private val extraDataAdapter: JsonAdapter<StringEventData> = moshi.adapter(StringEventData::class.java, emptySet(), "extraData")

    @Volatile
    private var constructorRef: Constructor<DownloadLimitReachedEvent>? = null

    override fun toString(): String {
        return "GeneratedJsonAdapter(DownloadLimitReachedEvent)"
    }

    override fun fromJson(reader: JsonReader): DownloadLimitReachedEvent {
        // These two start non-null because the synthetic constructor takes a primitive boolean and
        // long. Passing null through newInstance would fail to unbox, even though the mask tells
        // the constructor to ignore the value.
        var custom: Boolean? = false
        var timestamp: Long? = 0L

        var assetId: String? = null
        var assetUuid: String? = null
        var extraData: StringEventData? = null
        var eventName: String? = null
        var uuid: String? = null
        var userId: String? = null
        var appState: String? = null
        var deviceType: String? = null
        var operatingSystem: String? = null
        var bearer: String? = null
        // -1 sets every bit. Bit n stands for constructor parameter n, and a set bit asks the
        // synthetic constructor for that parameter's default, so each branch for a defaulted
        // property clears its bit. Bits 0 to 2 belong to the parameters without defaults and are
        // never cleared.
        var mask = -1

        return reader.run {
            beginObject()

            while (hasNext()) {
                when (this.selectName(this@DownloadLimitReachedEventJsonAdapter.options)) {
                    -1 -> {
                        // selectName leaves an unmatched name unread, so the name must be skipped
                        // before its value. Unknown keys are therefore ignored rather than
                        // rejected.
                        skipName()
                        skipValue()
                    }
                    0 -> {
                        // A repeated key overwrites the earlier value. An explicit JSON null here,
                        // as for every non-null property, throws at once instead of falling back
                        // to a default.
                        assetId = this@DownloadLimitReachedEventJsonAdapter.stringAdapter.fromJson(this)
                            ?: throw Util.unexpectedNull("assetId",
                                "asset_id", this)
                    }
                    // The only property that accepts null. It has neither a default nor a mask
                    // bit, so an absent key and a JSON null both leave it null.
                    1 -> assetUuid = this@DownloadLimitReachedEventJsonAdapter.nullableStringAdapter.fromJson(this)
                    2 -> {
                        extraData = this@DownloadLimitReachedEventJsonAdapter.extraDataAdapter.fromJson(this)
                            ?: throw Util.unexpectedNull("extraData", "event_data", this)
                    }
                    3 -> {
                        eventName = this@DownloadLimitReachedEventJsonAdapter.stringAdapter.fromJson(this)
                            ?: throw Util.unexpectedNull("event", "event_name",
                                this)
                        // (1 shl 3).inv() has every bit set except bit 3, so the and clears only
                        // the bit for event_name, which is parameter 3.
                        mask = mask and (1 shl 3).inv()
                    }
                    4 -> {
                        custom = this@DownloadLimitReachedEventJsonAdapter.customAdapter.fromJson(this)
                            ?: throw Util.unexpectedNull("custom",
                                "event_custom",
                                this)
                        mask = mask and (1 shl 4).inv()
                    }
                    5 -> {
                        uuid = this@DownloadLimitReachedEventJsonAdapter.stringAdapter.fromJson(this)
                            ?: throw Util.unexpectedNull("uuid", "uuid", this)
                        mask = mask and (1 shl 5).inv()
                    }
                    6 -> {
                        timestamp = this@DownloadLimitReachedEventJsonAdapter.timestampAdapter.fromJson(this)
                            ?: throw Util.unexpectedNull("timestamp",
                                "timestamp",
                                this)
                        mask = mask and (1 shl 6).inv()
                    }
                    7 -> {
                        userId = this@DownloadLimitReachedEventJsonAdapter.stringAdapter.fromJson(this)
                            ?: throw Util.unexpectedNull("userId", "user_id", this)
                        mask = mask and (1 shl 7).inv()
                    }
                    8 -> {
                        appState = this@DownloadLimitReachedEventJsonAdapter.stringAdapter.fromJson(this)
                            ?: throw Util.unexpectedNull("appState",
                                "application_state",
                                this)
                        mask = mask and (1 shl 8).inv()
                    }
                    9 -> {
                        deviceType = this@DownloadLimitReachedEventJsonAdapter.stringAdapter.fromJson(this)
                            ?: throw Util.unexpectedNull("deviceType",
                                "device_type",
                                this)
                        mask = mask and (1 shl 9).inv()
                    }
                    10 -> {
                        operatingSystem = this@DownloadLimitReachedEventJsonAdapter.stringAdapter.fromJson(this)
                            ?: throw Util.unexpectedNull("os",
                                "operating_system",
                                this)
                        mask = mask and (1 shl 10).inv()
                    }
                    11 -> {
                        bearer = this@DownloadLimitReachedEventJsonAdapter.stringAdapter.fromJson(this)
                            ?: throw Util.unexpectedNull("bearer", "bearer", this)
                        mask = mask and (1 shl 11).inv()
                    }
                }
            }

            endObject()

            // 0xfffff007 is -1 with bits 3 to 11 cleared, meaning all nine defaulted keys were
            // read. Example: if only timestamp is absent, bit 6 stays set, the mask is 0xfffff047,
            // and the else branch runs.
            if (mask == 0xfffff007.toInt()) {

                // Required keys have no mask bit, so their absence is checked here and throws
                // rather than building a half-filled event.
                if (assetId == null) {
                    throw Util.missingProperty("assetId", "asset_id", this)
                }

                // Each cast holds because its bit was cleared only after that local received a
                // non-null value.
                return DownloadLimitReachedEvent(
                    assetId = assetId as String,
                    assetUuid = assetUuid ,
                    extraData =  extraData  ?: throw Util.missingProperty("extraData", "event_data", this),
                    event = eventName as String,
                    custom =  custom as Boolean,
                    uuid =  uuid as String,
                    timestamp = timestamp as Long,
                    userId =  userId as String,
                    appState = appState as String,
                    deviceType = deviceType  as String,
                    os = operatingSystem as String,
                    bearer = bearer as String

                )
            } else {
                // Some defaulted properties were absent: the synthetic constructor fills them in from the mask
                val localConstructor: Constructor<DownloadLimitReachedEvent> =
                    this@DownloadLimitReachedEventJsonAdapter.constructorRef
                        ?: DownloadLimitReachedEvent::class.java.getDeclaredConstructor(String::class.java,
                            String::class.java, StringEventData::class.java, String::class.java,
                            Boolean::class.javaPrimitiveType, String::class.java, Long::class.javaPrimitiveType,
                            String::class.java, String::class.java, String::class.java, String::class.java,
                            String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
                            .also { this@DownloadLimitReachedEventJsonAdapter.constructorRef = it }
                // Passes the twelve values in declaration order, then the mask, then null for the
                // DefaultConstructorMarker slot. For each set bit, the constructor replaces the
                // null or placeholder value with that parameter's default, so EventDefaults runs
                // only for keys the JSON lacked.
                return localConstructor.newInstance(
                    assetId ?: throw Util.missingProperty("assetId", "asset_id", this),
                    assetUuid,
                    extraData ?: throw Util.missingProperty("extraData", "event_data", this),
                    eventName,
                    custom,
                    uuid,
                    timestamp,
                    userId,
                    appState,
                    deviceType,
                    operatingSystem,
                    bearer,
                    mask,
                    null
                )
            }
        }
    }

    /**
     * Writes every property, so the output, when read back by fromJson, takes the
     * primary-constructor path.
     */
    override fun toJson(writer: JsonWriter, value: DownloadLimitReachedEvent?) {
        // A null event throws NullPointerException with this message. Nullable values have to go
        // through nullSafe() instead.
        val value_ = Objects.requireNonNull<DownloadLimitReachedEvent>(value, "value_ was null! Wrap in .nullSafe() to write nullable values.")

        writer.run {
            beginObject()
            name("asset_id")
            stringAdapter.toJson(this, value_.assetId)
            name("asset_uuid")
            nullableStringAdapter.toJson(this, value_.assetUuid)
            name("event_data")
            extraDataAdapter.toJson(this, value_.extraData)
            name("event_name")
            stringAdapter.toJson(this, value_.event)
            name("event_custom")
            customAdapter.toJson(this, value_.custom)
            name("uuid")
            stringAdapter.toJson(this, value_.uuid)
            name("timestamp")
            timestampAdapter.toJson(this, value_.timestamp)
            name("user_id")
            stringAdapter.toJson(this, value_.userId)
            name("application_state")
            stringAdapter.toJson(this, value_.appState)
            name("device_type")
            stringAdapter.toJson(this, value_.deviceType)
            name("operating_system")
            stringAdapter.toJson(this, value_.os)
            name("bearer")
            stringAdapter.toJson(this, value_.bearer)
            endObject()
        }
    }
}
