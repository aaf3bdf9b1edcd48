/*
 * Converts AssetsRequestPayload to and from a JSON object with the keys completion_list and
 * request_header. fromJson gathers whichever keys appear, in any order, into locals and then
 * copies them onto a new payload. toJson always writes both keys, handing the list to an AssetData
 * list adapter and the header to a Map<String, Any> adapter from the same Moshi.
 */
package com.briridor.virtuososdk.backplane.internal

import com.briridor.virtuososdk.backplane.data.AssetData
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

internal class AssetsRequestPayloadJsonAdapter(moshi: Moshi) : JsonAdapter<AssetsRequestPayload>() {
    /**
     * selectName returns the position in this list (completion_list is 0, request_header is 1), so
     * the when branches in fromJson must follow the same order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("completion_list",
        "request_header")

    private val completionListAdapter: JsonAdapter<List<AssetData>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, AssetData::class.java),
            emptySet(), "completionList")

    private val requestHeaderAdapter: JsonAdapter<Map<String, Any>> = moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java),
            emptySet(), "request_header")

    /**
     * The capacity of 42 is the exact length of the text: 21 for the prefix, plus 20 for the class
     * name, plus 1 for the closing parenthesis.
     */
    override fun toString(): String = buildString(42) {
            append("GeneratedJsonAdapter(").append("AssetsRequestPayload").append(')')
        }

    override fun fromJson(reader: JsonReader): AssetsRequestPayload {
        var completionList: List<AssetData>? = null
        var requestHeader: Map<String, Any>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A key that is present but holds JSON null throws here instead of being treated
                // as missing.
                0 -> completionList = completionListAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("completionList", "completion_list", reader)
                1 -> requestHeader = requestHeaderAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("request_header", "request_header", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A key that is absent leaves the default in place, so {"request_header":{}} gives an
        // empty completionList.
        return AssetsRequestPayload().apply {
            this.completionList = completionList ?: this.completionList
            // The parsed map is copied into a mutable map before it replaces the inherited header.
            this.header = requestHeader?.toMutableMap() ?: this.header
        }
    }

    override fun toJson(writer: JsonWriter, value: AssetsRequestPayload?) {
        if (value == null) {
            // A null payload is rejected; callers who need to write null must wrap this adapter
            // with nullSafe().
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        // Keys are written in a fixed order, with completion_list before request_header.
        writer.name("completion_list")
        completionListAdapter.toJson(writer, value.completionList)
        writer.name("request_header")
        requestHeaderAdapter.toJson(writer, value.header)
        writer.endObject()
    }
}
