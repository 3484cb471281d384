package app.httpdns.core

/** Outcome of an HTTP request made on an AllNet address, reported back to AllNet. */
class DnsResult {
    var success = false
    var httpCode = false
    var errorDetailInfo: String? = null
}
