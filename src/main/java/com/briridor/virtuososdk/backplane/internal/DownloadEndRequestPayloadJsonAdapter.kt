/*
 * Maps DownloadEndRequestPayload to a JSON object with completion_list and request_header, and
 * back again. When reading, keys can arrive in any order; each one is kept in a nullable local,
 * and the locals are applied to a default-constructed payload at the end. When writing, both keys
 * are always written, and the value must not be null.
 */
package com.briridor.virtuososdk.backplane.internal

import com.briridor.virtuososdk.backplane.data.DownloadEndData
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

internal class DownloadEndRequestPayloadJsonAdapter(moshi: Moshi) : JsonAdapter<DownloadEndRequestPayload>() {
    /**
     * The indexes are 0 for completion_list and 1 for request_header, and they must line up with
     * the branches in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("completion_list",
        "request_header")

    private val compListAdapter: JsonAdapter<List<DownloadEndData>> =
        moshi.adapter(Types.newParameterizedType(List::class.java,
                DownloadEndData::class.java), emptySet(), "compList")

    private val requestHeaderAdapter: JsonAdapter<Map<String, Any>> = moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java),
            emptySet(), "request_header")

    /**
     * The capacity of 47 comes from 21 characters of prefix, 25 of class name and 1 closing
     * parenthesis.
     */
    override fun toString(): String = buildString(47) {
            append("GeneratedJsonAdapter(").append("DownloadEndRequestPayload").append(')')
        }

    override fun fromJson(reader: JsonReader): DownloadEndRequestPayload {
        var compList: List<DownloadEndData>? = null
        var requestHeader: Map<String, Any>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit null under completion_list throws; if the key is left out, the empty
                // default list is kept instead.
                0 -> compList = compListAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("compList", "completion_list", reader)
                1 -> requestHeader = requestHeaderAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("request_header", "request_header", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Unrecognized keys are skipped together with their whole value, including
                    // nested objects.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // The payload starts with default values, so only the keys that were actually read replace
        // those defaults.
        return DownloadEndRequestPayload().apply {
            this.compList = compList ?: this.compList
            this.header = requestHeader?.toMutableMap() ?: this.header
        }
    }

    override fun toJson(writer: JsonWriter, value: DownloadEndRequestPayload?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // The output always has the same shape, with completion_list first and then
        // request_header.
        writer.beginObject()
        writer.name("completion_list")
        compListAdapter.toJson(writer, value.compList)
        writer.name("request_header")
        requestHeaderAdapter.toJson(writer, value.header)
        writer.endObject()
    }
}
