package app.httpdns.base

/** One step of a DNS lookup: answers the request or hands it to the rest of the chain. */
interface Interceptor {
    fun intercept(chain: InterceptorChain.Chain): DnsResponse
}
