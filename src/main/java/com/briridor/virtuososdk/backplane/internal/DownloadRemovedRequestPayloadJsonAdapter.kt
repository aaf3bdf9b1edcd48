/*
 * Serializes DownloadRemovedRequestPayload as a JSON object with three keys: assets,
 * assets_detailed and request_header. fromJson matches each key by its index in options and keeps
 * the value in a nullable local, then applies only the values it found to a default payload.
 * toJson throws on a null payload; otherwise it writes all three keys in a fixed order, using a
 * list adapter for strings, one for AssetData, and a map adapter for the header.
 */
package com.briridor.virtuososdk.backplane.internal

import com.briridor.virtuososdk.backplane.data.AssetData
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

internal class DownloadRemovedRequestPayloadJsonAdapter(moshi: Moshi) : JsonAdapter<DownloadRemovedRequestPayload>() {
    /**
     * The index is 0 for assets, 1 for assets_detailed and 2 for request_header, so reordering
     * this list means reordering the when branches too.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("assets", "assets_detailed",
        "request_header")

    private val assetListAdapter: JsonAdapter<List<String>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(), "assetList")

    private val detailedListAdapter: JsonAdapter<List<AssetData>> =
        moshi.adapter(
                Types.newParameterizedType(List::class.java, AssetData::class.java), emptySet(),
                "detailedList")

    private val requestHeaderAdapter: JsonAdapter<Map<String, Any>> = moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java),
            emptySet(), "request_header")

    /**
     * The capacity of 51 is 21 for the prefix, 29 for the class name and 1 for the closing
     * parenthesis.
     */
    override fun toString(): String = buildString(51) {append("GeneratedJsonAdapter(").append("DownloadRemovedRequestPayload").append(')')}

    override fun fromJson(reader: JsonReader): DownloadRemovedRequestPayload {
        var assetList: List<String>? = null
        var detailedList: List<AssetData>? = null
        var requestHeader: Map<String, Any>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // Each known key rejects a JSON null value with an exception that names both the
                // Kotlin property and the JSON key.
                0 -> assetList = assetListAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("assetList", "assets", reader)
                1 -> detailedList = detailedListAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("detailedList", "assets_detailed", reader)
                2 -> requestHeader = requestHeaderAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("request_header", "request_header", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // If the input is {"assets":["a"]}, then assetList becomes ["a"], while detailedList and
        // header keep their defaults.
        return DownloadRemovedRequestPayload().apply {
            this.assetList = assetList ?: this.assetList
            this.detailedList = detailedList ?: this.detailedList
            // The header is copied into a mutable map, and if request_header is absent, the
            // inherited default header is kept.
            this.header = requestHeader?.toMutableMap() ?: this.header
        }
    }

    override fun toJson(writer: JsonWriter, value: DownloadRemovedRequestPayload?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // A payload with both lists empty is still written with all three keys, for example with
        // "assets":[] and "assets_detailed":[].
        writer.beginObject()
        writer.name("assets")
        assetListAdapter.toJson(writer, value.assetList)
        writer.name("assets_detailed")
        detailedListAdapter.toJson(writer, value.detailedList)
        writer.name("request_header")
        requestHeaderAdapter.toJson(writer, value.header)
        writer.endObject()
    }
}
