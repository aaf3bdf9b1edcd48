package com.briridor.common.comms.data

import com.briridor.common.comms.PushRegistrationData
import com.briridor.common.comms.internal.RequestPayload
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * represents content of the request for registration
 * @param[asynchronous] true for a register action, false for a deregister action
 * @param [pushRegistration] the parsed push registration data into the payload
 */
@JsonClass(generateAdapter = true)
internal class RegisterRequestPayload(asynchronous:Boolean = true, pushRegistration: PushRegistrationData? = null) : RequestPayload() {
	/**
	 * Taken from settings when the object is created, so later changes to settings do not reach an
	 * existing payload.
	 */
	@Json(name = "nick_name")
	var nickname: String? = settings.deviceNickname
	/**
	 * Either "register" or "deregister"
	 */
	@Json(name = "action")
	var action = if (asynchronous) "register" else "deregister"
	/**
	 * Stays null unless push registration data is passed in.
	 */
	@Json(name = "push_registration")
	var pushReg = pushRegistration
}
