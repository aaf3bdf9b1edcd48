/*
 * Reads and writes DownloadStartRequestPayload as JSON by hand, in the form Moshi uses for a
 * generated adapter. Reading matches keys against a fixed option list, skips unknown keys and
 * rejects explicit nulls. Writing emits all four keys every time, including the header that the
 * payload inherits from RequestPayload.
 */
package com.briridor.virtuososdk.backplane.internal

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

internal class DownloadStartRequestPayloadJsonAdapter(moshi: Moshi) : JsonAdapter<DownloadStartRequestPayload>() {
    private val options: JsonReader.Options =
        JsonReader.Options.of("asset", "uuid", "asset_mad", "request_header")

    /**
     * This one adapter serves both string fields, asset and uuid.
     */
    private val assetAdapter: JsonAdapter<String> = moshi.adapter(
        String::class.java,
        emptySet(), "asset"
    )
    private val assetMadAdapter: JsonAdapter<Int> = moshi.adapter(
        Int::class.java,
        emptySet(), "mad"
    )
    private val requestHeaderAdapter: JsonAdapter<MutableMap<String, Any>> = moshi.adapter(
        Types.newParameterizedType(MutableMap::class.java, String::class.java, Any::class.java),
        emptySet(), "request_header"
    )

    override fun fromJson(reader: JsonReader): DownloadStartRequestPayload {
        var asset: String? = null
        var uuid: String? = null
        var requestHeader: MutableMap<String, Any>? = null
        var assetMad: Int? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName gives the key's index in options, or -1 when the key isn't listed there.
            when (reader.selectName(options)) {
                0 -> asset = assetAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("asset", "asset", reader)
                1 -> uuid = assetAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull( "uuid", "uuid", reader)
                2 -> assetMad = assetMadAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("mad", "asset_mad", reader)
                3 -> requestHeader = requestHeaderAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("request_header", "request_header", reader)
                -1 -> {
                    // For an unknown key, both its name and its value are skipped so the reader
                    // stays positioned on the next entry.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Missing keys fall back to the constructor's defaults: for example, {"uuid":"u"} yields
        // asset "", uuid "u" and mad 0.
        val result = DownloadStartRequestPayload(
            asset ?: "", uuid ?: "",
            assetMad ?: 0
        )
        // The header is replaced only when request_header was present; otherwise the value the
        // payload already holds is kept.
        result.header = requestHeader ?: result.header
        return result
    }

    override fun toJson(writer: JsonWriter, value: DownloadStartRequestPayload?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("asset")
        assetAdapter.toJson(writer, value.asset)
        writer.name("uuid")
        assetAdapter.toJson(writer, value.uuid)
        writer.name("asset_mad")
        assetMadAdapter.toJson(writer, value.mad)
        writer.name("request_header")
        requestHeaderAdapter.toJson(writer, value.header)
        writer.endObject()
    }

    override fun toString(): String {
        // The capacity 49 only presizes the builder: "GeneratedJsonAdapter(" is 21 characters, the
        // class name is 27 and the closing ')' is 1.
        return buildString(49) {
            append("GeneratedJsonAdapter(").append("DownloadStartRequestPayload").append(
                ')'
            )
        }
    }
}
