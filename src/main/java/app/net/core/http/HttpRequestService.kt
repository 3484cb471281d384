package app.net.core.http

import app.net.common.HeyEvent
import app.net.common.api.HeyCall
import app.net.common.api.RequestService
import com.heytap.nearx.taphttp.core.HeyCenter
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLEncoder

/**
 * The request service registered with HeyCenter: sends each request with HttpURLConnection. When it
 * works for a [center], the center's request-header handlers add their headers, its event listeners get
 * CONNECT_END with the server's address, and its response-header interceptors read each response.
 */
class HttpRequestService(private val center: HeyCenter? = null) : RequestService {

    override fun doRequest(request: HttpRequest): HttpResponse {
        val query = request.params.entries.joinToString("&") {
            URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8")
        }
        val url = if (query.isEmpty()) request.url else request.url + (if ('?' in request.url) "&" else "?") + query
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            request.extras["OKHTTP_CONNECT_TIME_OUT"]?.let { conn.connectTimeout = it }
            request.extras["OKHTTP_READ_TIME_OUT"]?.let { conn.readTimeout = it }
            center?.requestHeaderHandlers?.forEach { handler ->
                handler.getHeaders(url).forEach { (k, v) -> conn.setRequestProperty(k, v) }
            }
            request.headers.forEach { (k, v) -> conn.setRequestProperty(k, v) }
            request.body?.let { body ->
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.outputStream.use { it.write(body) }
            }
            val code = conn.responseCode
            val port = if (conn.url.port > 0) conn.url.port else conn.url.defaultPort
            center?.dispatch(HeyEvent.CONNECT_END, object : HeyCall {},
                InetSocketAddress(InetAddress.getByName(conn.url.host), port))
            val body = (if (code >= 400) conn.errorStream else conn.inputStream)?.use { it.readBytes() }
            val headers = conn.headerFields.filterKeys { it != null }.mapValues { it.value.joinToString(",") }
                .toSortedMap(String.CASE_INSENSITIVE_ORDER) // header names are case-insensitive
            center?.responseHeaderInterceptors?.forEach { it.intercept(url) { name -> conn.getHeaderField(name) } }
            return HttpResponse(code, conn.responseMessage ?: "", headers, body)
        } finally {
            conn.disconnect()
        }
    }
}
