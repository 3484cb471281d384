/*
 * Filtering compares enum order: a message is written only when its level is at or above the
 * logger's level, so a logger built with LEVEL_NONE writes nothing, as no method logs at NONE.
 */
package common.log

import android.util.Log

/** Log levels of the cloud-config logger, lowest first. */
enum class LogLevel { LEVEL_VERBOSE, LEVEL_DEBUG, LEVEL_INFO, LEVEL_WARNING, LEVEL_ERROR, LEVEL_NONE }

/** The cloud-config and SDK logger: writes to android.util.Log under "<tag>.<tag of the call>" from [logLevel] up. */
class Logger(private val logLevel: LogLevel, private val tag: String) {
    /**
     * JvmOverloads gives Java a two-argument form without the throwable; each level method has it.
     */
    @JvmOverloads
    fun verbose(tag: String, msg: String, throwable: Throwable? = null) = log(LogLevel.LEVEL_VERBOSE, Log.VERBOSE, tag, msg, throwable)

    @JvmOverloads
    fun debug(tag: String, msg: String, throwable: Throwable? = null) = log(LogLevel.LEVEL_DEBUG, Log.DEBUG, tag, msg, throwable)

    @JvmOverloads
    fun info(tag: String, msg: String, throwable: Throwable? = null) = log(LogLevel.LEVEL_INFO, Log.INFO, tag, msg, throwable)

    @JvmOverloads
    fun warn(tag: String, msg: String, throwable: Throwable? = null) = log(LogLevel.LEVEL_WARNING, Log.WARN, tag, msg, throwable)

    @JvmOverloads
    fun error(tag: String, msg: String, throwable: Throwable? = null) = log(LogLevel.LEVEL_ERROR, Log.ERROR, tag, msg, throwable)

    private fun log(level: LogLevel, priority: Int, tag: String, msg: String, throwable: Throwable?) {
        if (level < logLevel) return
        // A throwable's stack trace follows the message on a new line in the same println; logger
        // tag "cfg" and call tag "net" give "cfg.net".
        Log.println(priority, "${this.tag}.$tag", if (throwable == null) msg else msg + '\n' + Log.getStackTraceString(throwable))
    }
}
