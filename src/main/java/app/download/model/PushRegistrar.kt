/*
 * Declares the push registration contract: saving, fetching and sending a device token and
 * registering with an observer. The companion keeps one instance, built with
 * PushRegistrationProvider's Context constructor and returned by create.
 */
package app.download.model

import android.content.Context
import app.clock.SingletonHolder
import app.push.provider.PushRegistrationProvider
import com.briridor.virtuososdk.client.IPushRegistrationObserver

interface PushRegistrar {
    fun saveToken(token: String?)
    fun register(observer: IPushRegistrationObserver): Int
    fun fetchToken(): String?
    val providerName : String?
    fun sendTokenToServer()

    companion object FACTORY : SingletonHolder<PushRegistrar, Context, PushRegistrationProvider>(::PushRegistrationProvider) {
        @JvmStatic
        fun create(arg: Context): PushRegistrar = getOrCreate(arg)
    }
}
