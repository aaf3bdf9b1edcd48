package app.clock

/**
 * The SDK's one logger, written to android.util.Log under one tag. Callers use it under several names: the level
 * functions (debug/d/log, info/i, warn/w/warning, error/e/exception, verbose/v/trace/fine), the level checks
 * (isLoggable, isLevelEnabled, isEnabled, shouldLog, isEnabledFor) and the aliases Writer, Log, DashLog, log,
 * logger, instance and dashLog, which all are this logger.
 *
 * A message with format arguments is formatted as String.format does; a message without a '%' gets the
 * arguments appended. A Throwable as the last argument (or as the message) is logged with its stack trace.
 */
object Logger {
    const val TAG = "Virtuoso"

    @JvmField val instance: Logger = this
    @JvmField val log: Logger = this
    @JvmField val logger: Logger = this
    @JvmField val dashLog: Logger = this
    @JvmField val Writer: Logger = this
    @JvmField val Log: Logger = this
    @JvmField val DashLog: Logger = this

    @JvmStatic fun isLoggable(level: Int): Boolean = android.util.Log.isLoggable(TAG, level)
    @JvmStatic fun isLevelEnabled(level: Int): Boolean = isLoggable(level)
    @JvmStatic fun isEnabled(level: Int): Boolean = isLoggable(level)
    @JvmStatic fun isEnabledFor(level: Int): Boolean = isLoggable(level)
    @JvmStatic fun shouldLog(level: Int): Boolean = isLoggable(level)

    @JvmStatic fun verbose(msg: Any?, vararg args: Any?) = write(android.util.Log.VERBOSE, TAG, msg, args)
    @JvmStatic fun v(msg: Any?, vararg args: Any?) = write(android.util.Log.VERBOSE, TAG, msg, args)
    @JvmStatic fun trace(msg: Any?, vararg args: Any?) = write(android.util.Log.VERBOSE, TAG, msg, args)
    @JvmStatic fun fine(msg: Any?, vararg args: Any?) = write(android.util.Log.VERBOSE, TAG, msg, args)

    @JvmStatic fun debug(msg: Any?, vararg args: Any?) = write(android.util.Log.DEBUG, TAG, msg, args)
    @JvmStatic fun d(msg: Any?, vararg args: Any?) = write(android.util.Log.DEBUG, TAG, msg, args)
    @JvmStatic fun log(msg: Any?, vararg args: Any?) = write(android.util.Log.DEBUG, TAG, msg, args)
    @JvmStatic fun logDebug(msg: Any?, vararg args: Any?) = write(android.util.Log.DEBUG, TAG, msg, args)
    @JvmStatic fun logWithTag(tag: String, msg: Any?, vararg args: Any?) = write(android.util.Log.DEBUG, tag, msg, args)

    @JvmStatic fun info(msg: Any?, vararg args: Any?) = write(android.util.Log.INFO, TAG, msg, args)
    @JvmStatic fun i(msg: Any?, vararg args: Any?) = write(android.util.Log.INFO, TAG, msg, args)
    @JvmStatic fun logInfo(msg: Any?, vararg args: Any?) = write(android.util.Log.INFO, TAG, msg, args)
    @JvmStatic fun notice(msg: Any?, vararg args: Any?) = write(android.util.Log.INFO, TAG, msg, args)

    @JvmStatic fun warn(msg: Any?, vararg args: Any?) = write(android.util.Log.WARN, TAG, msg, args)
    @JvmStatic fun w(msg: Any?, vararg args: Any?) = write(android.util.Log.WARN, TAG, msg, args)
    @JvmStatic fun warning(msg: Any?, vararg args: Any?) = write(android.util.Log.WARN, TAG, msg, args)
    @JvmStatic fun logWarning(msg: Any?, vararg args: Any?) = write(android.util.Log.WARN, TAG, msg, args)

    @JvmStatic fun error(msg: Any?, vararg args: Any?) = write(android.util.Log.ERROR, TAG, msg, args)
    @JvmStatic fun e(msg: Any?, vararg args: Any?) = write(android.util.Log.ERROR, TAG, msg, args)
    @JvmStatic fun logError(msg: Any?, vararg args: Any?) = write(android.util.Log.ERROR, TAG, msg, args)
    @JvmStatic fun exception(msg: Any?, vararg args: Any?) = write(android.util.Log.ERROR, TAG, msg, args)
    @JvmStatic fun logException(msg: Any?, vararg args: Any?) = write(android.util.Log.ERROR, TAG, msg, args)
    @JvmStatic fun errorWithCause(msg: Any?, vararg args: Any?) = write(android.util.Log.ERROR, TAG, msg, args)

    private fun write(level: Int, tag: String, msg: Any?, args: Array<out Any?>) {
        if (!android.util.Log.isLoggable(tag, level)) return
        val cause = (args.lastOrNull() as? Throwable) ?: (msg as? Throwable)
        val text = when {
            msg is Throwable || args.isEmpty() -> msg.toString()
            msg is String && msg.contains('%') -> try {
                String.format(msg, *args)
            } catch (e: java.util.IllegalFormatException) {
                msg
            }
            else -> (listOf(msg) + args.filter { it !== cause }).joinToString(" ")
        }
        android.util.Log.println(level, tag,
            if (cause == null) text else text + '\n' + android.util.Log.getStackTraceString(cause))
    }
}
