package app.sdk.core.service.startup

import android.content.Context
import app.storage.CacheManager

/**
 * First step of SDK start-up: makes the application context known to the common layer ([CacheManager]), which
 * the clock, the settings and the broadcasts read it from.
 */
object StartupHelper {
    /** Only the first context counts; later calls change nothing. */
    @JvmStatic
    fun init(context: Context) {
        CacheManager.create(context)
    }
}
