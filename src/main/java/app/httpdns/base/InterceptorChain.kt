package app.httpdns.base

interface InterceptorChain {
    interface Chain {
        val request: DnsRequest
        fun proceed(request: DnsRequest): DnsResponse
    }
}
