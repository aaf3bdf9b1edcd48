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


    /**
     * The holder builds instances with VirtuosoClock's Context constructor.
     */
    companion object FACTORY : SingletonHolder<PushSessionState, Context, VirtuosoClock>(::VirtuosoClock) {
        @JvmStatic
        fun create(context: Context): PushSessionState = getOrCreate(context)
    }
}
