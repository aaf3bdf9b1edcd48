/*
 * Posts the register request carrying the active flag and optional push data as JSON.
 */
package com.briridor.common.comms.internal

import com.briridor.common.comms.PushRegistrationData
import com.briridor.common.comms.data.RegisterRequestPayload
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi

/**
 * execute never launches its follow-up sync for this type, even when the reply carries response
 * code -5.
 */
internal class RegisterRequest(private val active: Boolean, private val registrationData: PushRegistrationData? = null): BackplaneRequest() {

    companion object {

        private val registerPayloadAdapterLazy: Lazy<JsonAdapter<RegisterRequestPayload>> = lazy {
            val moshi = Moshi.Builder().build()
            moshi.adapter(RegisterRequestPayload::class.java)
        }

        internal fun getRegisterPayloadAdapter(): JsonAdapter<RegisterRequestPayload> = registerPayloadAdapterLazy.value
    }

    override fun buildPayload(): String = getRegisterPayloadAdapter().toJson(RegisterRequestPayload(active, registrationData))

    override fun path(): String = "Analytics/client/register"
}
