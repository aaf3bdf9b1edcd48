/*
 * Maps RegisterRequestPayload to JSON with the keys action, nick_name, push_registration and
 * request_header. The payload has no constructor that takes these values, so fromJson reads every
 * key into locals, then creates a default instance and overwrites only the properties that were
 * present. Absent keys therefore keep the defaults chosen by the class, such as action "register"
 * and the nickname from settings.
 */
package com.briridor.common.comms.data

import com.briridor.common.comms.PushRegistrationData
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

internal class RegisterRequestPayloadJsonAdapter(moshi: Moshi) : JsonAdapter<RegisterRequestPayload>() {

	private val options: JsonReader.Options =
			JsonReader.Options.of("action", "nick_name", "push_registration", "request_header")

	private val actionAdapter: JsonAdapter<String> =
			moshi.adapter(String::class.java, emptySet(), "action")

	private val nicknameAdapter: JsonAdapter<String> =
			moshi.adapter(String::class.java, emptySet(), "nickname")

	private val pushRegistrationAdapter: JsonAdapter<PushRegistrationData> =
			moshi.adapter(PushRegistrationData::class.java, emptySet(), "pushReg")

	private val requestHeaderAdapter: JsonAdapter<Map<String, Any>> =
			moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java,
					Any::class.java), emptySet(), "request_header")

	override fun toString(): String = buildString(44) {
		append("GeneratedJsonAdapter(").append("RegisterRequestPayload").append(')')
	}

	override fun fromJson(reader: JsonReader): RegisterRequestPayload {
		reader.beginObject()

		var action: String? = null
		var nickname: String? = null
		var pushRegistration: PushRegistrationData? = null
		var requestHeader: Map<String, Any>? = null

		// These flags tell a key that was present with a null value apart from a key that never
		// appeared, since both leave the local null.
		var nicknameSet = false
		var pushRegSet = false

		while (reader.hasNext()) {
			when (reader.selectName(options)) {
				-1 -> {
					// Unknown name, skip.
					reader.skipName()
					reader.skipValue()
				}
				0 -> {
					// action may not be null in the JSON; an absent action is allowed and handled
					// after the loop.
					action = actionAdapter.fromJson(reader) ?:
							throw Util.unexpectedNull("action",
									"action", reader)
				}
				1 -> {
					nickname = nicknameAdapter.fromJson(reader)
					nicknameSet = true
				}
				2 -> {
					pushRegistration = pushRegistrationAdapter.fromJson(reader)
					pushRegSet = true
				}
				3 -> {
					requestHeader = requestHeaderAdapter.fromJson(reader) ?:
							throw Util.unexpectedNull("request_header",
									"request_header", reader)
				}
			}
		}
		reader.endObject()

		// Example: input {"nick_name": null} yields action "register" from the default
		// constructor, nickname null because its flag was set, and pushReg and the header left at
		// their defaults.
		return RegisterRequestPayload().apply {
			this.action = action ?: this.action
			if(nicknameSet) this.nickname = nickname
			if(pushRegSet) this.pushReg = pushRegistration
			// A received header is copied into a mutable map; without request_header the instance
			// keeps its own.
			this.header = requestHeader?.toMutableMap() ?: header
		}
	}

	/**
	 * All four keys are written in a fixed order, whether or not their values are null.
	 */
	override fun toJson(writer: JsonWriter, value_: RegisterRequestPayload?) {
		if (value_ == null) {
			throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
		}
		writer.beginObject()
		writer.name("action")
		actionAdapter.toJson(writer, value_.action)
		writer.name("nick_name")
		nicknameAdapter.toJson(writer, value_.nickname)
		writer.name("push_registration")
		pushRegistrationAdapter.toJson(writer, value_.pushReg)
		writer.name("request_header")
		requestHeaderAdapter.toJson(writer, value_.header)
		writer.endObject()
	}
}
