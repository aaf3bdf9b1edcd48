/*
 * Converts ResponseDeviceInfo to and from a JSON object with Moshi. fromJson walks the object's
 * keys once, matches each against the options table by index, and reads its value with one of four
 * delegate adapters built from the Moshi instance at construction. Only after the object closes
 * does it check that each required field was seen. toJson writes the fields back under the same
 * keys and in the same order. The twelve fields from device_id through created are required and
 * non-null, while push_token, currentAssetCheckDate and external_device_id are optional.
 */
package com.briridor.common.comms.internal

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class ResponseDeviceInfoJsonAdapter(moshi: Moshi) : JsonAdapter<ResponseDeviceInfo>() {
    /**
     * Index order is the contract with the when branches in fromJson: selectName returns a key's
     * position in this list, so inserting or reordering a name shifts every later branch. The key
     * currentAssetCheckDate is camelCase unlike the others, and toJson writes the same spelling.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("device_id", "nick_name", 
        "protocol_version", "client_version", "sdk_type", "device_model", "device_version", 
        "download_enabled", "remote_wipe", "last_sync_date", "last_modified", "created", 
        "push_token", "currentAssetCheckDate", "external_device_id")

    /**
     * Shared by all seven required string fields; the name argument is only a hint for lookup
     * error messages, so it does not tie the adapter to deviceId.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
        emptySet(), "deviceId")

    /**
     * Looked up for the primitive boolean type and shared by download_enabled and remote_wipe.
     */
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType!!,
        emptySet(), "downloadEnabled")

    /**
     * Looked up for the primitive long type and used for last_sync_date, last_modified and
     * created.
     */
    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType!!,
        emptySet(), "lastSyncDate")

    /**
     * Same String lookup as stringAdapter but typed nullable, so the three optional fields can
     * hold a JSON null without an error.
     */
    private val optionalStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "pushToken")

    /**
     * The capacity 40 is the exact length of the result: 21 characters for GeneratedJsonAdapter(,
     * 18 for ResponseDeviceInfo and 1 for the closing parenthesis.
     */
    override fun toString(): String = buildString(40) {
        append("GeneratedJsonAdapter(").append("ResponseDeviceInfo").append(')')
    }

    override fun fromJson(reader: JsonReader): ResponseDeviceInfo {
        reader.beginObject()
        // Each local starts null, which marks its key as not yet seen; the checks after endObject
        // turn a still-null required local into a missingProperty error.
        var deviceId: String? = null
        var nickName: String? = null
        var protocolVersion: String? = null
        var clientVersion: String? = null
        var sdkType: String? = null
        var deviceModel: String? = null
        var deviceVersion: String? = null
        var downloadEnabled: Boolean? = null
        var remoteWipe: Boolean? = null
        var lastSyncDate: Long? = null
        var lastModified: Long? = null
        var created: Long? = null
        var pushToken: String? = null
        var currentAssetCheckDate: String? = null
        var externalDeviceId: String? = null
        
        // Keys may come in any order; a key that appears twice is read twice and the later value
        // replaces the earlier one.
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // An unknown key gives -1, and both its name and its whole value, nested
                    // content included, are skipped to keep the reader on the next name.
                    reader.skipName()
                    reader.skipValue()
                }
                
                0 -> {
                    deviceId = stringAdapter.fromJson(reader)
                    // A key present with a JSON null fails here with unexpectedNull, distinct from
                    // the missingProperty error raised later for an absent key; every required
                    // field follows this pattern.
                    if (deviceId == null) {
                        throw Util.unexpectedNull("deviceId", "device_id", reader)
                    }
                } // deviceId

                1 -> {
                    nickName = stringAdapter.fromJson(reader)
                    if (nickName == null) {
                        throw Util.unexpectedNull("nickName", "nick_name", reader)
                    }
                } // nickName

                2 -> {
                    protocolVersion = stringAdapter.fromJson(reader)
                    if (protocolVersion == null) {
                        throw Util.unexpectedNull("protocolVersion", "protocol_version", reader)
                    }
                } // protocolVersion

                3 -> {
                    clientVersion = stringAdapter.fromJson(reader)
                    if (clientVersion == null) {
                        throw Util.unexpectedNull("clientVersion", "client_version", reader)
                    }
                } // clientVersion

                4 -> {
                    sdkType = stringAdapter.fromJson(reader)
                    if (sdkType == null) {
                        throw Util.unexpectedNull("sdkType", "sdk_type", reader)
                    }
                } // sdkType

                5 -> {
                    deviceModel = stringAdapter.fromJson(reader)
                    if (deviceModel == null) {
                        throw Util.unexpectedNull("deviceModel", "device_model", reader)
                    }
                } // deviceModel

                6 -> {
                    deviceVersion = stringAdapter.fromJson(reader)
                    if (deviceVersion == null) {
                        throw Util.unexpectedNull("deviceVersion", "device_version", reader)
                    }
                } // deviceVersion

                7 -> {
                    downloadEnabled = booleanAdapter.fromJson(reader)
                    if (downloadEnabled == null) {
                        throw Util.unexpectedNull("downloadEnabled", "download_enabled", reader)
                    }
                } // downloadEnabled

                8 -> {
                    remoteWipe = booleanAdapter.fromJson(reader)
                    if (remoteWipe == null) {
                        throw Util.unexpectedNull("remoteWipe", "remote_wipe", reader)
                    }
                } // remoteWipe

                9 -> {
                    lastSyncDate = longAdapter.fromJson(reader)
                    if (lastSyncDate == null) {
                        throw Util.unexpectedNull("lastSyncDate", "last_sync_date", reader)
                    }
                } // lastSyncDate

                10 -> {
                    lastModified = longAdapter.fromJson(reader)
                    if (lastModified == null) {
                        throw Util.unexpectedNull("lastModified", "last_modified", reader)
                    }
                } // lastModified

                11 -> {
                    created = longAdapter.fromJson(reader)
                    if (created == null) {
                        throw Util.unexpectedNull("created", "created", reader)
                    }
                } // created

                // No null check for the three optional fields: for {"push_token":null} pushToken
                // stays null, and an absent key leaves it null too.
                12 -> {
                    pushToken = optionalStringAdapter.fromJson(reader)
                } // pushToken

                13 -> {
                    currentAssetCheckDate = optionalStringAdapter.fromJson(reader)
                } // currentAssetCheckDate

                14 -> {
                    externalDeviceId = optionalStringAdapter.fromJson(reader)
                } // externalDeviceId

            }
        }
        // endObject consumes the closing brace, so the missing-field checks run only once the
        // whole object has been read.
        reader.endObject()
        // Checks run in field order, so when several required keys are absent the error names the
        // first, device_id before nick_name and so on.
        if (deviceId == null) {
            throw Util.missingProperty("deviceId", "device_id", reader)
        }
        if (nickName == null) {
            throw Util.missingProperty("nickName", "nick_name", reader)
        }
        if (protocolVersion == null) {
            throw Util.missingProperty("protocolVersion", "protocol_version", reader)
        }
        if (clientVersion == null) {
            throw Util.missingProperty("clientVersion", "client_version", reader)
        }
        if (sdkType == null) {
            throw Util.missingProperty("sdkType", "sdk_type", reader)
        }
        if (deviceModel == null) {
            throw Util.missingProperty("deviceModel", "device_model", reader)
        }
        if (deviceVersion == null) {
            throw Util.missingProperty("deviceVersion", "device_version", reader)
        }
        if (downloadEnabled == null) {
            throw Util.missingProperty("downloadEnabled", "download_enabled",
                reader)
        }
        if (remoteWipe == null) {
            throw Util.missingProperty("remoteWipe", "remote_wipe", reader)
        }
        if (lastSyncDate == null) {
            throw Util.missingProperty("lastSyncDate", "last_sync_date", reader)
        }
        if (lastModified == null) {
            throw Util.missingProperty("lastModified", "last_modified", reader)
        }
        if (created == null) {
            throw Util.missingProperty("created", "created", reader)
        }
        // The checks above smart-cast every required local to non-null, which lets them pass to
        // the non-null constructor parameters.
        return ResponseDeviceInfo(
            deviceId = deviceId,
            nickName = nickName,
            protocolVersion = protocolVersion,
            clientVersion = clientVersion,
            sdkType = sdkType,
            deviceModel = deviceModel,
            deviceVersion = deviceVersion,
            downloadEnabled = downloadEnabled,
            remoteWipe = remoteWipe,
            lastSyncDate = lastSyncDate,
            lastModified = lastModified,
            created = created,
            pushToken = pushToken,
            currentAssetCheckDate = currentAssetCheckDate,
            externalDeviceId = externalDeviceId
        )
    }

    override fun toJson(writer: JsonWriter, info: ResponseDeviceInfo?) {
        // A null value is rejected rather than written as JSON null; as the message says,
        // nullSafe() wraps the adapter to allow it.
        if (info == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Names and their order mirror the options table, so output read back by fromJson sends
        // each key to the same branch.
        writer.beginObject()
        writer.name("device_id")
        stringAdapter.toJson(writer, info.deviceId)
        writer.name("nick_name")
        stringAdapter.toJson(writer, info.nickName)
        writer.name("protocol_version")
        stringAdapter.toJson(writer, info.protocolVersion)
        writer.name("client_version")
        stringAdapter.toJson(writer, info.clientVersion)
        writer.name("sdk_type")
        stringAdapter.toJson(writer, info.sdkType)
        writer.name("device_model")
        stringAdapter.toJson(writer, info.deviceModel)
        writer.name("device_version")
        stringAdapter.toJson(writer, info.deviceVersion)
        writer.name("download_enabled")
        booleanAdapter.toJson(writer, info.downloadEnabled)
        writer.name("remote_wipe")
        booleanAdapter.toJson(writer, info.remoteWipe)
        writer.name("last_sync_date")
        longAdapter.toJson(writer, info.lastSyncDate)
        writer.name("last_modified")
        longAdapter.toJson(writer, info.lastModified)
        writer.name("created")
        longAdapter.toJson(writer, info.created)
        writer.name("push_token")
        optionalStringAdapter.toJson(writer, info.pushToken)
        writer.name("currentAssetCheckDate")
        optionalStringAdapter.toJson(writer, info.currentAssetCheckDate)
        writer.name("external_device_id")
        optionalStringAdapter.toJson(writer, info.externalDeviceId)
        writer.endObject()
    }

}
