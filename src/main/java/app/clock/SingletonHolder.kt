/*
 * Holds one lazily created instance built by a creator function from an argument. getOrCreate uses
 * double-checked locking on a volatile field. getInstance throws until some getOrCreate call has
 * stored an instance.
 */
package app.clock

open class SingletonHolder<T, A, K : T>(creator: (A) -> K) {
    private var creator: ((A) -> K)? = creator

    @Volatile
    private var instance: T? = null

    class UninitializedException(msg: String) : RuntimeException(msg)

    open fun getInstance(): T {
        if (instance == null) {
            throw UninitializedException("getInstance called on unititialized singleton.")
        }
        return instance!!
    }

    open fun getOrCreate(arg: A): T {
        val s1 = instance
        if (s1 != null) {
            return s1
        }

        // The second read inside the lock stops two racing threads from both running the creator.
        return synchronized(this) {
            val result = instance

            if (result != null)
                result
            else {
                val created = creator!!(arg)
                instance = created
                // The creator is released after its single use; later arguments to getOrCreate are
                // ignored.
                creator = null
                created
            }
        }
    }
}
