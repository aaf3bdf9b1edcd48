/*
 * Converts a DownloadStartResponse to and from a JSON object with seven snake_case keys through
 * Moshi. Each value goes through a delegate adapter that is taken from the Moshi instance once, at
 * construction, and reused on every call. Reading stores values in nullable locals in whatever
 * order the keys arrive. It builds the response only after the object closes, so every key must be
 * present and non-null. Writing emits all seven keys in a fixed order and rejects a null response.
 */
package com.briridor.virtuososdk.backplane.data

import android.annotation.SuppressLint
import com.briridor.common.comms.internal.ResponseHeader
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

@Suppress("UNCHECKED", "NAME_SHADOWING", "unused", "unchecked", "UNUSED_EXPRESSION")
@SuppressLint("ReflectionMethod")
internal class DownloadStartResponseJsonAdapter(moshi: Moshi) : JsonAdapter<DownloadStartResponse>() {
    /**
     * The position in this list is the index that selectName returns, so branches 0 to 6 in
     * fromJson depend on this order, and inserting a key means renumbering them.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("response_header", "download_allowed",
            "account_max", "asset_max", "copies_max", "asset", "account")

    private val headerAdapter: JsonAdapter<ResponseHeader> =
            moshi.adapter(ResponseHeader::class.java, emptySet(), "header")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
            "downloadAllowed")

    /**
     * One delegate serves all three long fields: account_max, asset_max and copies_max.
     */
    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(), "accountMax")

    private val assetAdapter: JsonAdapter<AssetDownloadInfoData> =
            moshi.adapter(AssetDownloadInfoData::class.java, emptySet(), "asset")

    private val accountAdapter: JsonAdapter<DownloadInfoData> =
            moshi.adapter(DownloadInfoData::class.java, emptySet(), "account")

    override fun toString(): String = "GeneratedJsonAdapter(${"DownloadStartResponse"})"

    /**
     * A key given twice keeps its last value, because each branch overwrites its local. An
     * explicit JSON null fails at once through unexpectedNull, while an absent key is caught only
     * after endObject through missingProperty.
     */
    override fun fromJson(reader: JsonReader): DownloadStartResponse {
        reader.beginObject()
        var header: ResponseHeader? = null
        var downloadAllowed: Boolean? = null
        var accountMax: Long? = null
        var assetMax: Long? = null
        var copiesMax: Long? = null
        var asset: AssetDownloadInfoData? = null
        var account: DownloadInfoData? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {

                // For input such as {"response_header": null}, this branch throws naming both
                // header and response_header, before any later key is read.
                0 -> header = headerAdapter.fromJson(reader) ?: throw Util.unexpectedNull("header",
                        "response_header", reader)

                1 -> downloadAllowed = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("downloadAllowed",
                        "download_allowed", reader)

                2 -> accountMax = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("accountMax",
                        "account_max", reader)

                3 -> assetMax = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("assetMax",
                        "asset_max", reader)

                4 -> copiesMax = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("copiesMax",
                        "copies_max", reader)

                5 -> asset = assetAdapter.fromJson(reader) ?: throw Util.unexpectedNull("asset", "asset", reader)

                6 -> account = accountAdapter.fromJson(reader) ?: throw Util.unexpectedNull("account", "account", reader)

                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // skipValue consumes the whole value, nested objects and arrays included, so
                    // the loop resumes at the next name.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // For example, an object that has the other six keys but lacks copies_max reaches here
        // with copiesMax still null and fails with missingProperty for copiesMax.
        return DownloadStartResponse(
                header = header ?: throw Util.missingProperty("header", "response_header", reader),
                downloadAllowed = downloadAllowed ?: throw Util.missingProperty("downloadAllowed",
                        "download_allowed", reader),
                accountMax = accountMax ?: throw Util.missingProperty("accountMax", "account_max", reader),
                assetMax = assetMax ?: throw Util.missingProperty("assetMax", "asset_max", reader),
                copiesMax = copiesMax ?: throw Util.missingProperty("copiesMax", "copies_max", reader),
                asset = asset ?: throw Util.missingProperty("asset", "asset", reader),
                account = account ?: throw Util.missingProperty("account", "account", reader)
        )
    }

    /**
     * Callers with a possibly null response must use nullSafe(), since null raises
     * NullPointerException before anything is written.
     */
    override fun toJson(writer: JsonWriter, value: DownloadStartResponse?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("response_header")
        headerAdapter.toJson(writer, value.header)
        writer.name("download_allowed")
        booleanAdapter.toJson(writer, value.downloadAllowed)
        writer.name("account_max")
        longAdapter.toJson(writer, value.accountMax)
        writer.name("asset_max")
        longAdapter.toJson(writer, value.assetMax)
        writer.name("copies_max")
        longAdapter.toJson(writer, value.copiesMax)
        writer.name("asset")
        assetAdapter.toJson(writer, value.asset)
        writer.name("account")
        accountAdapter.toJson(writer, value.account)
        writer.endObject()
    }
}
