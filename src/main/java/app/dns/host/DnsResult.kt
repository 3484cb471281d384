package app.dns.host

import app.httpdns.core.DnsEnvironment
import app.net.core.http.HttpResponse
import com.heytap.common.Logger

/** A reply of the HTTP DNS server: success for a 2xx code, the body as text, and a message. */
class DnsResult(val success: Boolean, val body: String?, val message: String?) {
    companion object {
        fun of(tag: String, url: String, response: HttpResponse, secure: Boolean, env: DnsEnvironment, logger: Logger): DnsResult {
            logger.d(tag, "response of $url: ${response.code} ${response.message}")
            // Only codes 200 to 299 succeed, so 204 succeeds and 304 fails; the body is read as
            // UTF-8, null without a body.
            return DnsResult(response.code in 200..299, response.body?.toString(Charsets.UTF_8), "code=${response.code} ${response.message}")
        }
    }
}
