package app.httpdns.core.stat

/** The lookup key: a host and the port it is connected on. */
data class DnsQuery(val host: String, val port: Int? = null)
