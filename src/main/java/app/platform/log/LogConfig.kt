package app.platform.log

/**
 * Global switch, off by default: the module's own failures print no stack trace.
 */
object LogConfig {
    /** Print stack traces of the log module's own failures. */
    @JvmField
    var isDebug = false
}
