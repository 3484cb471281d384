package app.httpdns.core.allnet

import app.httpdns.core.DnsResult

/** Settings of the AllNet HTTP DNS; [resultListener] gets the HTTP results reported for AllNet addresses. */
class AllNetConfig(
    val enable: Boolean = false,
    val region: String = "",
    val appId: String = "",
    val appSecret: String = "",
    val resultListener: ((url: String, ip: String, result: DnsResult) -> Unit)? = null
)
