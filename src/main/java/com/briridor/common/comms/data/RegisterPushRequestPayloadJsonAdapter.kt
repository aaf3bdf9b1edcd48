/*
 * Converts RegisterPushRequestPayload to and from JSON. The push_registration key holds the
 * registration data, and request_header holds the header map that the payload inherits from
 * RequestPayload. The header is not a constructor parameter, so fromJson builds the object from
 * the registration data first and assigns the header afterwards.
 */
package com.briridor.common.comms.data

import com.briridor.common.comms.PushRegistrationData
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

internal class RegisterPushRequestPayloadJsonAdapter(moshi: Moshi) : JsonAdapter<RegisterPushRequestPayload>() {

	/**
	 * Index 0 selects push_registration and index 1 selects request_header in the when below.
	 */
	private val options: JsonReader.Options =
			JsonReader.Options.of("push_registration", "request_header")

	private val pushRegistrationDataAdapter: JsonAdapter<PushRegistrationData> =
			moshi.adapter(PushRegistrationData::class.java, emptySet(), "pushRegistrationData")

	/**
	 * The header is read and written as a generic map from string keys to arbitrary JSON values.
	 */
	private val requestHeaderAdapter: JsonAdapter<Map<String, Any>> =
			moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java,
					Any::class.java), emptySet(), "request_header")

	/**
	 * Capacity 48 is 21 characters for the prefix, 26 for the class name and one for the closing
	 * parenthesis.
	 */
	override fun toString(): String = buildString(48) {
		append("GeneratedJsonAdapter(").append("RegisterPushRequestPayload").append(')')
	}

	override fun fromJson(reader: JsonReader): RegisterPushRequestPayload {
		reader.beginObject()

		var pushRegistrationData: PushRegistrationData? = null
		var requestHeader: Map<String, Any>? = null

		while (reader.hasNext()) {
			when (reader.selectName(options)) {
				-1 -> {
					// Unknown name, skip.
					reader.skipName()
					reader.skipValue()
				}
				0 -> {
					pushRegistrationData =
							pushRegistrationDataAdapter.fromJson(reader) ?:
									throw Util.unexpectedNull("pushRegistrationData",
											"push_registration", reader)
				}
				1 -> {
					// A request_header given as JSON null is rejected, unlike one that is simply
					// absent.
					requestHeader =
							requestHeaderAdapter.fromJson(reader) ?:
									throw Util.unexpectedNull("request_header",
											"request_header", reader)
				}
			}
		}
		reader.endObject()

		// A missing push_registration throws. A missing request_header leaves whatever header the
		// new instance was constructed with, while a header that was read is copied into a mutable
		// map before it is stored.
		return RegisterPushRequestPayload(
				pushRegistrationData = pushRegistrationData
						?: throw Util.missingProperty("pushRegistrationData", "push_registration", reader)
		).apply { header = requestHeader?.toMutableMap() ?: header }
	}

	override fun toJson(writer: JsonWriter, value_: RegisterPushRequestPayload?) {
		if (value_ == null) {
			throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
		}
		writer.beginObject()
		writer.name("push_registration")
		pushRegistrationDataAdapter.toJson(writer, value_.pushRegistrationData)
		writer.name("request_header")
		requestHeaderAdapter.toJson(writer, value_.header)
		writer.endObject()
	}
}
