package app.httpdns.common.api

/** Adds headers to each request sent through HeyCenter. */
interface RequestHeaderHandler {
    fun getHeaders(url: String): Map<String, String>
}
