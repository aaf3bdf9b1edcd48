package app.clock

/**
 * The name some Java callers use for [Logger]: the same logger, the members they call.
 */
object Log2 {
    @JvmStatic fun isLoggable(level: Int): Boolean = Logger.isLoggable(level)
    @JvmStatic fun isEnabled(level: Int): Boolean = Logger.isEnabled(level)
    @JvmStatic fun debug(msg: Any?, vararg args: Any?) = Logger.debug(msg, *args)
    @JvmStatic fun info(msg: Any?, vararg args: Any?) = Logger.info(msg, *args)
    @JvmStatic fun warn(msg: Any?, vararg args: Any?) = Logger.warn(msg, *args)
}
