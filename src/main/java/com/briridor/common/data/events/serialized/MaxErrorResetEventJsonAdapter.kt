/*
 * Converts MaxErrorResetEvent to and from JSON field by field, using the same keys as the class's
 * @Json annotations. fromJson matches each key against a fixed options table and records in a bit
 * mask which defaulted fields arrived. When all of them arrived it calls the public constructor
 * directly; otherwise it calls Kotlin's synthetic defaults constructor through reflection so the
 * class computes the missing values. toJson writes every property in a fixed order, and the
 * reflected constructor is looked up once and cached in a shared field.
 */
package com.briridor.common.data.events.serialized

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class MaxErrorResetEventJsonAdapter(
    moshi: Moshi
) : JsonAdapter<MaxErrorResetEvent>() {
    /**
     * This order fixes the indexes selectName returns below, and each index equals the constructor
     * parameter position whose mask bit is cleared, so inserting a key shifts both.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("asset_id", "asset_uuid", "event_name", "event_custom",
            "uuid", "timestamp", "user_id", "application_state", "device_type", "operating_system", "bearer")

    /**
     * One String adapter is reused for every non-null String property, defaulted or not.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "assetId")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "assetUuid")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(), "custom")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(), "timestamp")

    @Volatile
    private var constructorRef: Constructor<MaxErrorResetEvent>? = null

    override fun toString(): String = buildString(40) {
        append("GeneratedJsonAdapter(").append("MaxErrorResetEvent").append(')')
    }

    /**
     * Keys may arrive in any order and a repeated key overwrites the earlier value; a JSON null
     * for a non-null property throws at once, while asset_uuid accepts null and stays null when
     * absent.
     */
    override fun fromJson(reader: JsonReader): MaxErrorResetEvent {
        var assetId: String? = null
        var assetUuid: String? = null
        var event: String? = null
        // These initial values reach the reflected constructor only when their key is absent, and
        // then the set mask bit makes it ignore them and compute the default.
        var custom: Boolean? = false
        var uuid: String? = null
        var timestamp: Long? = 0L
        var userId: String? = null
        var appState: String? = null
        var deviceType: String? = null
        var os: String? = null
        var bearer: String? = null
        // Starts with all bits set; each defaulted property clears the bit at its constructor
        // parameter index, e.g. event_name at index 2 clears 0x4.
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> assetId = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("assetId", "asset_id", reader)
                1 -> assetUuid = nullableStringAdapter.fromJson(reader)
                2 -> {
                    event = stringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("event", "event_name", reader)
                    mask = mask and 0xfffffffb.toInt()
                }
                3 -> {
                    custom = booleanAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("custom", "event_custom", reader)
                    mask = mask and 0xfffffff7.toInt()
                }
                4 -> {
                    uuid = stringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("uuid", "uuid", reader)
                    mask = mask and 0xffffffef.toInt()
                }
                5 -> {
                    timestamp = longAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("timestamp", "timestamp", reader)
                    mask = mask and 0xffffffdf.toInt()
                }
                6 -> {
                    userId = stringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("userId", "user_id", reader)
                    mask = mask and 0xffffffbf.toInt()
                }
                7 -> {
                    appState = stringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("appState", "application_state", reader)
                    mask = mask and 0xffffff7f.toInt()
                }
                8 -> {
                    deviceType = stringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("deviceType", "device_type", reader)
                    mask = mask and 0xfffffeff.toInt()
                }
                9 -> {
                    os = stringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("os", "operating_system", reader)
                    mask = mask and 0xfffffdff.toInt()
                }
                10 -> {
                    bearer = stringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("bearer", "bearer", reader)
                    mask = mask and 0xfffffbff.toInt()
                }
                -1 -> {
                    // Unknown keys are consumed together with their whole value, nested content
                    // included, so the loop stays aligned on the next name.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Every property with a default value was present in the JSON
        if (mask == 0xfffff803.toInt()) {
            // asset_id has no default, so its absence is reported as a missing property instead of
            // reaching the constructor.
            if (assetId == null) {
                throw Util.missingProperty("assetId", "asset_id", reader)
            }
            // The casts and !! cannot fail here because each cleared bit means that variable was
            // assigned a non-null value.
            return MaxErrorResetEvent(
                    assetId = assetId,
                    assetUuid = assetUuid,
                    event = event as String,
                    custom = custom!!,
                    uuid = uuid as String,
                    timestamp = timestamp!!,
                    userId = userId as String,
                    appState = appState as String,
                    deviceType = deviceType as String,
                    os = os as String,
                    bearer = bearer as String
            )
        } else {
            // The synthetic constructor takes the eleven declared parameters, then the int mask
            // and a marker argument; a set mask bit makes it evaluate that parameter's default
            // expression, such as EventDefaults.defaultUuid(), instead of the passed value.
            val localConstructor = constructorRef ?:
                    MaxErrorResetEvent::class.java.getDeclaredConstructor(String::class.java, String::class.java,
                    String::class.java, Boolean::class.javaPrimitiveType, String::class.java, Long::class.javaPrimitiveType,
                    String::class.java, String::class.java, String::class.java, String::class.java, String::class.java,
                    Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { constructorRef = it }
            val localAssetId = assetId ?: throw Util.missingProperty("assetId", "asset_id", reader)
            // Passing the accumulated mask means only the absent defaulted fields are recomputed,
            // while the parsed ones are kept.
            return localConstructor.newInstance(localAssetId, assetUuid, event, custom, uuid, timestamp, userId,
                    appState, deviceType, os, bearer, mask, null)
        }
    }

    /**
     * Writes all eleven keys in the same order as the options table, with asset_uuid going through
     * the nullable adapter so a null value is accepted.
     */
    override fun toJson(writer: JsonWriter, value_: MaxErrorResetEvent?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("asset_id")
        stringAdapter.toJson(writer, value_.assetId)
        writer.name("asset_uuid")
        nullableStringAdapter.toJson(writer, value_.assetUuid)
        writer.name("event_name")
        stringAdapter.toJson(writer, value_.event)
        writer.name("event_custom")
        booleanAdapter.toJson(writer, value_.custom)
        writer.name("uuid")
        stringAdapter.toJson(writer, value_.uuid)
        writer.name("timestamp")
        longAdapter.toJson(writer, value_.timestamp)
        writer.name("user_id")
        stringAdapter.toJson(writer, value_.userId)
        writer.name("application_state")
        stringAdapter.toJson(writer, value_.appState)
        writer.name("device_type")
        stringAdapter.toJson(writer, value_.deviceType)
        writer.name("operating_system")
        stringAdapter.toJson(writer, value_.os)
        writer.name("bearer")
        stringAdapter.toJson(writer, value_.bearer)
        writer.endObject()
    }
}
