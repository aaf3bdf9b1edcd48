/*
 * Converts ServerErrorPayload to and from a JSON object with the keys timestamp, response_code,
 * response_string and status_code. fromJson reads the object once. It matches each key to an index
 * in options and decodes the value with that field's adapter. It then picks a constructor: the
 * primary one when status_code was seen, or a reflective call to the defaults constructor so that
 * statusCode takes its declared default. That constructor is looked up on first need and cached in
 * constructorRef, and toJson writes all four keys in a fixed order.
 */
package com.briridor.common.comms.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Maps JSON keys to properties: "response_code" to responseCode, "response_string" to
 * responseString and "status_code" to statusCode.
 */
class ServerErrorPayloadJsonAdapter(moshi: Moshi) : JsonAdapter<ServerErrorPayload>() {
    /**
     * The order matters, because selectName returns the index into this list and the when branches
     * in fromJson switch on 0 to 3.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("timestamp", "response_code",
            "response_string", "status_code")

    private val timestampAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
            emptySet(), "timestamp")

    private val codeAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
            emptySet(), "code")

    private val messageAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "message")

    /**
     * Boxed Int, so a JSON null for status_code decodes to null, while a null for any of the other
     * three keys throws.
     */
    private val statusAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
            emptySet(), "status")

    /**
     * Volatile so that a constructor found on one thread is visible to others; a race only repeats
     * the lookup.
     */
    @Volatile
    private var constructorRef: Constructor<ServerErrorPayload>? = null

    override fun toString(): kotlin.String {
        return buildString(40) {
            append("GeneratedJsonAdapter(").append("ServerErrorPayload").append(')')
        }
    }

    override fun fromJson(reader: JsonReader): ServerErrorPayload {
        // Bit mask of constructor parameters left to take defaults. All bits start set, and only
        // bit 3 (statusCode) is ever cleared.
        var mask0 = -1
        var timestamp: Long? = null
        var code: Int? = null
        var message: String? = null
        var status: Int? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // timestamp
                    timestamp = timestampAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                            "timestamp", "timestamp", reader)
                }
                1 -> {
                    // code
                    code = codeAdapter.fromJson(reader) ?: throw Util.unexpectedNull("code",
                            "response_code", reader)
                }
                2 -> {
                    // message
                    message = messageAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                            "message", "response_string", reader)
                }
                3 -> {
                    // status
                    status = statusAdapter.fromJson(reader)
                    // Clearing bit 3 turns -1 into -9 and marks statusCode as supplied, even when
                    // its value is null.
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Example: with status_code present, mask0 is -9 and the primary constructor runs. Without
        // it, mask0 stays -1 and the defaults path runs. Required keys that are absent throw
        // missingProperty here, while explicit nulls already threw unexpectedNull in the loop.
        return if (mask0 == -9) {
            // All parameters with defaults are set, invoke the constructor directly

            ServerErrorPayload(
            timestamp = timestamp ?: throw Util.missingProperty("timestamp", "timestamp", reader),
            responseCode = code ?: throw Util.missingProperty("code", "response_code", reader),
            responseString = message ?: throw Util.missingProperty("message", "response_string", reader),
            statusCode = status)
        } else {
            // Reflectively invoke the synthetic defaults constructor

            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<ServerErrorPayload> =
                    this.constructorRef ?: ServerErrorPayload::class.java.getDeclaredConstructor(
                    Long::class.javaPrimitiveType, Int::class.javaPrimitiveType,
                    String::class.java, Int::class.javaObjectType, Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }

            // The mask tells the defaults constructor which parameters to replace with defaults,
            // and the trailing null fills the marker parameter.
            localConstructor.newInstance(
            timestamp ?: throw Util.missingProperty("timestamp", "timestamp", reader),
            code ?: throw Util.missingProperty("code", "response_code", reader),
            message ?: throw Util.missingProperty("message", "response_string", reader),
            status, mask0, null)
        }
    }

    override fun toJson(writer: JsonWriter, value_: ServerErrorPayload?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("timestamp")
        timestampAdapter.toJson(writer, value_.timestamp)
        writer.name("response_code")
        codeAdapter.toJson(writer, value_.responseCode)
        writer.name("response_string")
        messageAdapter.toJson(writer, value_.responseString)
        writer.name("status_code")
        // statusCode may be null, and the nullable statusAdapter handles writing it.
        statusAdapter.toJson(writer, value_.statusCode)
        writer.endObject()
    }
}
