package app.httpdns.core

import app.dns.host.DefaultServerHost

/** Where the HTTP DNS client runs: its region, whether server hosts are https, and the preset server host (base URL). */
class DnsEnvironment(
    val region: String,
    val isHttps: Boolean = false,
    val presetHost: String = DefaultServerHost.DEFAULT_HOST
)
