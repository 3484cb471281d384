package app.httpdns.base

import app.httpdns.core.stat.DnsQuery

/** A lookup of [dnsIndex] for [url], with the flags the interceptors set for each other. */
class DnsRequest(val dnsIndex: DnsQuery, val url: String, val useCache: Boolean = true) {
    val extras: MutableMap<String, String> = mutableMapOf()

    fun getBoolean(key: String, default: Boolean): Boolean = extras[key]?.toBoolean() ?: default

    fun putBoolean(key: String, value: Boolean) {
        extras[key] = value.toString()
    }
}
