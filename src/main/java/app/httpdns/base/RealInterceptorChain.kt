package app.httpdns.base

/** Runs [interceptors] from [index]; past the last one the answer is an empty list (use local DNS). */
class RealInterceptorChain(
    private val interceptors: List<Interceptor>,
    private val index: Int,
    override val request: DnsRequest
) : InterceptorChain.Chain {
    override fun proceed(request: DnsRequest): DnsResponse =
        if (index >= interceptors.size) DnsResponse(request, ipList = mutableListOf())
        else interceptors[index].intercept(RealInterceptorChain(interceptors, index + 1, request))
}
