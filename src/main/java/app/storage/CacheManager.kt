/*
 * Keeps one application Context reachable through the companion's create and requireInstance, both
 * backed by SingletonHolder2.
 */
package app.storage

import android.content.Context
import app.clock.SingletonHolder2

class CacheManager private constructor(context: Context) {
    /**
     * Only the application context is kept, not the Context passed in.
     */
    val appContext: Context = context.applicationContext

    companion object Holder : SingletonHolder2<CacheManager, Context>(::CacheManager) {
        fun requireInstance(): CacheManager {
            return Holder.get()
        }

        @JvmStatic
        fun create(context: Context): CacheManager {
            return getOrCreate(context)
        }
    }
}
