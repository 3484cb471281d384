package app.net.core.http

/** A request: GET unless [body] is given (then POST); [extras] holds the OKHTTP_*_TIME_OUT values in ms. */
class HttpRequest(
    val url: String,
    val headers: Map<String, String>,
    val params: Map<String, String>,
    val extras: Map<String, Int>,
    val body: ByteArray?
)
