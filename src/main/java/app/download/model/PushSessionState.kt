package app.download.model

import android.content.Context
import app.clock.SingletonHolder
import app.clock.VirtuosoClock

interface PushSessionState {
    val parent: PushSessionState
    fun reset()
    val duration: Long
    val isActive: Boolean
    fun setEnabled(bool: Boolean)
    fun stop()
    fun pause()
    fun setWindow(syncstart: Long, syncend: Long, start: Long, end:Long)
    val offset : Long
    val next : PushSessionState
    /** The trusted clock, reloaded first when another process stored newer values. */
    val clock: PushSessionState get() = next
    /** Trusted time in milliseconds. */
    val time: Long get() = duration
    /** Trusted time in seconds, as asset start, completion and modify times are stored. */
    val currentTime: Long get() = offset
    fun currentTime(): Long = offset
    val timestamp: Long get() = offset
    val completionTimestamp: Long get() = offset
    /** Trusted time in milliseconds, as [time]. */
    val now: Long get() = time
    /** Trusted time in seconds, as [offset]. */
    val offset2: Long get() = offset
    /** Starts the clock's updates; reference counted as [reset], ended by a matching [stop]. */
    fun start() = reset()
    fun acquire() = reset()
    fun release() = stop()
    /** Tells the clock whether the network is available, as [setEnabled]. */
    fun setAvailable(available: Boolean) = setEnabled(available)
    /** The address the clock reads its HTTP Date time from. */
    val templateUrl: String


    /**
     * The holder builds instances with VirtuosoClock's Context constructor.
     */
    companion object Factory : SingletonHolder<PushSessionState, Context, VirtuosoClock>(::VirtuosoClock) {
        @JvmStatic
        fun create(context: Context): PushSessionState = getOrCreate(context)
    }
}
