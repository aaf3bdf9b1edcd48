/*
 * Pairs a push service name with its token, each defaulting to empty.
 */
package com.briridor.common.comms

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PushRegistrationData(
    val service: String = "",
    val token: String = ""
)
