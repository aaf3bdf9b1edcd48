package com.briridor.common.comms.data

import com.briridor.common.comms.PushRegistrationData
import com.briridor.common.comms.internal.RequestPayload
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * represents content of the request for register push registration information
 * @param [pushRegistrationData] the parsed push registration data into the payload
 */

@JsonClass(generateAdapter = true)
internal data class RegisterPushRequestPayload(@Json(name = "push_registration")val pushRegistrationData: PushRegistrationData) : RequestPayload()
