package app.sdk

import android.content.Context
import app.clock.Logger
import app.clock.StorageManager
import app.clock.initStorage

/**
 * Last step of SDK start-up: prepares the common storage (the common root and its keystore directory under the
 * app's external files). Failing storage is logged and start-up goes on; the keystore path then stays unset.
 */
object SdkBootstrap {
    @JvmStatic
    fun init(context: Context) {
        val status = initStorage(context)
        if (status != StorageManager.StorageStatus.SUCCESS) {
            Logger.warn("Common storage not initialized: $status")
        }
    }
}
