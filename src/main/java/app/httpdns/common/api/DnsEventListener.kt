package app.httpdns.common.api

/** What the HTTP layer reports to the HTTP DNS service. */
interface DnsEventListener {
    fun addWhiteHost(host: String)
    fun reportHttpResult(url: String, ip: String, netType: Int, httpCat: Boolean, success: Boolean, error: String)
    fun onConnectResult(host: String, reqPort: Int?, connIp: String, success: Boolean, errorMsg: String)
    fun getDnsType(host: String): Int
}
