/*
 * Posts push registration data, serialised by a shared Moshi adapter, to the registerPush
 * endpoint.
 */
package com.briridor.common.comms.internal

import com.briridor.common.comms.PushRegistrationData
import com.briridor.common.comms.data.RegisterPushRequestPayload
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi

internal class PushRegistrationRequest(data: PushRegistrationData?): BackplaneRequest() {

    /**
     * A null argument becomes a default PushRegistrationData, so the payload always carries a
     * registration object.
     */
    private val registrationData: PushRegistrationData = data ?: PushRegistrationData()

    companion object {
        // Built once on first use and shared by all instances.
        private val pushPayloadAdapterLazy: Lazy<JsonAdapter<RegisterPushRequestPayload>> = lazy {
            val moshi = Moshi.Builder().build()
            moshi.adapter(RegisterPushRequestPayload::class.java)
        }

        private fun getPushPayloadAdapter(): JsonAdapter<RegisterPushRequestPayload> = pushPayloadAdapterLazy.value
    }

    override fun buildPayload(): String = getPushPayloadAdapter().toJson(RegisterPushRequestPayload(registrationData))

    override fun path(): String = "Subscriptions/client/registerPush"
}
