package app.httpdns.core

/** HeyCenter component that receives the network stack's unexpected errors. */
interface ExceptionHandler {
    fun onException(msg: String, throwable: Throwable)
}
