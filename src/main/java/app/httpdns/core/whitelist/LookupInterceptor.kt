package app.httpdns.core.whitelist

import app.httpdns.base.DnsResponse
import app.httpdns.base.Interceptor
import app.httpdns.base.InterceptorChain
import com.heytap.common.Logger

/** First lookup step: flags a host forced to local DNS, else whether it is white-listed (CODE_HOST_NOT_IN_WHITE_LIST is true for one that is not). */
class LookupInterceptor(private val whiteListLogic: WhiteListLogic, private val logger: Logger?) : Interceptor {
    override fun intercept(chain: InterceptorChain.Chain): DnsResponse {
        val request = chain.request
        val host = request.dnsIndex.host
        if (whiteListLogic.isForceLocalDns(host)) {
            logger?.d("LookupInterceptor", "$host forced to local dns")
            request.putBoolean("CODE_FORCE_LOCAL", true)
        } else {
            request.putBoolean("CODE_HOST_NOT_IN_WHITE_LIST", !whiteListLogic.isInWhiteList(host))
        }
        return chain.proceed(request)
    }
}
