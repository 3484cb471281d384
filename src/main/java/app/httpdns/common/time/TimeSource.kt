package app.httpdns.common.time

/** The one clock that expiry and failure times of the HTTP DNS stack are written and compared with. */
object TimeSource {
    @JvmStatic
    fun now(): Long = System.currentTimeMillis()
}
