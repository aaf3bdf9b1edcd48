/*
 * Converts SyncRequestPayload to and from a JSON object with five keys; the fifth, request_header,
 * carries the header property the class inherits from RequestPayload. fromJson reads keys in any
 * order into locals, then builds the payload through its constructor. It sets header and pushReg
 * afterwards, because the adapter passes neither to the constructor. A missing key falls back to
 * the constructor's default, but an explicit null for either list, the boolean or the header
 * throws. toJson always emits all five keys in declaration order.
 */
package com.briridor.common.comms.data

import com.briridor.common.comms.PushRegistrationData
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class SyncRequestPayloadJsonAdapter(moshi: Moshi) : JsonAdapter<SyncRequestPayload>() {
    private val options: JsonReader.Options = JsonReader.Options.of("current_assets",
            "client_download_paused", "permitted_assets", "push_registration", "request_header")

    /**
     * This one adapter serves both current_assets and permitted_assets.
     */
    private val stringListAdapter: JsonAdapter<List<String>> = moshi.adapter(Types.newParameterizedType(List::class.java,
            String::class.java), emptySet(), "curAssets")

    private val dlPausedAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
            emptySet(), "dlPaused")

    private val pushRegAdapter: JsonAdapter<PushRegistrationData?> =
            moshi.adapter(PushRegistrationData::class.java, emptySet(), "pushReg")

    /**
     * Values decode as Moshi's generic JSON types, such as maps, lists, strings, doubles and
     * booleans.
     */
    private val requestHeaderAdapter: JsonAdapter<Map<String, Any>?> =
            moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java),
                    emptySet(), "request_header")

    override fun toString(): kotlin.String {
        return buildString(40) {
            append("GeneratedJsonAdapter(").append("SyncRequestPayload").append(')')
        }
    }

    override fun fromJson(reader: JsonReader): SyncRequestPayload {
        var curAssets: List<String>? = null
        var dlPaused: Boolean? = null
        var permAssets: List<String>? = null
        var pushReg: PushRegistrationData? = null
        var header: Map<String, Any>? = null
        // Records whether push_registration appeared at all, since pushReg on its own cannot tell
        // an absent key from an explicit null.
        var pushRegIncluded = false
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // curAssets
                    curAssets = stringListAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                            "curAssets", "current_assets", reader)
                }
                1 -> {
                    // dlPaused
                    dlPaused = dlPausedAdapter.fromJson(reader) ?: throw Util.unexpectedNull("dlPaused",
                            "client_download_paused", reader)
                }
                2 -> {
                    // permAssets
                    permAssets = stringListAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                            "permAssets", "permitted_assets", reader)
                }
                3 -> {
                    // pushReg
                    pushReg = pushRegAdapter.fromJson(reader)
                    pushRegIncluded = true
                }
                4 -> {
                    // header
                    header = requestHeaderAdapter.fromJson(reader) ?: throw Util.unexpectedNull("request_header",
                            "request_header", reader)
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Example: {"current_assets":["a"]} gives curAssets [a], dlPaused true and an empty
        // permAssets.
        return SyncRequestPayload(currentAssets = curAssets ?: emptyList(),
                dlPaused = dlPaused ?: true,
                permittedAssets = permAssets ?: emptyList()
        ).apply {
            // The header is copied into a mutable map before it is assigned. When request_header
            // is absent, header keeps whatever value the new instance started with.
            header?.let { this.header = it.toMutableMap() }
            // Assigned only when the key was present. An omitted key and an explicit null both end
            // as null, because the constructor's default for pushReg is null.
            if (pushRegIncluded) {
                this.pushReg = pushReg
            }
        }
    }

    override fun toJson(writer: JsonWriter, value_: SyncRequestPayload?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("current_assets")
        stringListAdapter.toJson(writer, value_.curAssets)
        writer.name("client_download_paused")
        dlPausedAdapter.toJson(writer, value_.dlPaused)
        writer.name("permitted_assets")
        stringListAdapter.toJson(writer, value_.permAssets)
        writer.name("push_registration")
        pushRegAdapter.toJson(writer, value_.pushReg)
        writer.name("request_header")
        // The inherited header goes out under request_header through the nullable map adapter.
        requestHeaderAdapter.toJson(writer, value_.header)
        writer.endObject()
    }
}
