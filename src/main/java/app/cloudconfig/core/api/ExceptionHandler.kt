/*
 * Receives the cloud client's unexpected errors together with a message.
 */
package app.cloudconfig.core.api

interface ExceptionHandler {
    fun onUnexpectedException(msg: String, throwable: Throwable)
}
