package app.httpdns.common.api

/** Reads the headers of each response received through HeyCenter. */
interface ResponseHeaderInterceptor {
    fun intercept(url: String, headerGet: (String) -> String?)
}
