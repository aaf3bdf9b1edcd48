/*
 * Holds one lazily created instance built from a single argument using double-checked locking; get
 * throws UninitializedException until getOrCreate has run.
 */
package app.clock

open class SingletonHolder2<out T : Any, in A>(creator: (A) -> T) {
    private var creator: ((A) -> T)? = creator

    @Volatile
    private var instance: T? = null

    open fun get(): T {
        return instance ?: throw UninitializedException("The singleton you are trying to access is uninitialized")
    }

    open fun getOrCreate(arg: A): T =
        instance ?: synchronized(this) {
            instance ?: creator!!(arg).apply {
                instance = this
                // Clearing the creator releases it once the instance exists.
                creator = null
            }
        }

    class UninitializedException(msg: String) : RuntimeException(msg)

}
