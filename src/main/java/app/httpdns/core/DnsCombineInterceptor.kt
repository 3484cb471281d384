/*
 * Resolves a request's host from HTTP DNS data before the rest of the interceptor chain runs. A
 * forced-local flag passes the request straight on. Hosts not flagged as outside the white list go
 * through DnsUnionLogic, which picks cached IPs for the host's unit set and refreshes them either
 * synchronously or in the background. Other hosts use AllNetDns only when allnetHttpDnsEnable is
 * set. A non-empty IP list ends the chain with a DnsResponse, while a null or empty one lets later
 * interceptors resolve the host.
 */
package app.httpdns.core

import app.httpdns.base.DnsResponse
import app.httpdns.base.Interceptor
import app.httpdns.base.InterceptorChain
import com.heytap.common.Logger
import app.httpdns.base.RealInterceptorChain
import app.httpdns.core.allnet.AllNetDns
import okhttp3.httpdns.IpInfo

/**
 * Combines domain-unit logic and optional AllNet into the interceptor chain.
 */
internal class DnsCombineInterceptor(
    private val dnsUnionLogic: DnsUnionLogic,
    private val logger: Logger?,
    private val allnetHttpDnsEnable: Boolean
) : Interceptor {

    override fun intercept(chain: InterceptorChain.Chain): DnsResponse {
        // The cast has no check, so callers must pass a RealInterceptorChain, which supplies both
        // the request and proceed.
        val realChain = chain as RealInterceptorChain
        val request = realChain.request
        var ipList: List<IpInfo>? = null
        if (request.getBoolean("CODE_FORCE_LOCAL", false)) {
            logger?.v("DnsCombineInterceptor", "domain force local dns", null)
            return realChain.proceed(request)
        }
        if (!request.getBoolean("CODE_HOST_NOT_IN_WHITE_LIST", false)) {
            logger?.v("DnsCombineInterceptor", "enter domain unit and ipList", null)
            val dnsIndex = request.dnsIndex
            val setName = dnsUnionLogic.getDnUnitSet(dnsIndex.host)
            val unitResult: Pair<String?, List<IpInfo>>
            if (setName != null) {
                dnsUnionLogic.logger.i("DnsUnionLogic", "dns unit cache hit $dnsUnionLogic for ${dnsIndex.host}, start lookup from cache")
                val result = dnsUnionLogic.selectIpList(dnsIndex, setName)
                var cachedList = result.second
                // Code 1 means no usable cached IP: it blocks on a refresh that also asks for a
                // new unit set, then selects again from the refreshed cache.
                if (result.first == 1) {
                    dnsUnionLogic.logger.d("DnsUnionLogic", "ip list refresh now")
                    dnsUnionLogic.refreshHost(dnsIndex.host, false, true, true)
                    cachedList = dnsUnionLogic.selectIpList(dnsIndex, setName).second
                } else if (result.first == 2) {
                    dnsUnionLogic.logger.d("DnsUnionLogic", "ip list async refresh")
                    dnsUnionLogic.refreshHost(dnsIndex.host, true, false, false, result.third)
                }
                unitResult = Pair(setName, cachedList)
            } else {
                // With no cached unit set, it blocks on a full refresh first. If the server still
                // gives none, selection runs with an empty set, which skips unit filtering, and
                // that empty set is still stored as DOMAIN_UNIT_SET.
                dnsUnionLogic.refreshHost(dnsIndex.host, false, true, true)
                dnsUnionLogic.logger.i("DnsUnionLogic", "pull dns unit and ip list sync")
                val setName2 = dnsUnionLogic.getDnUnitSet(dnsIndex.host) ?: ""
                val result = dnsUnionLogic.selectIpList(dnsIndex, setName2)
                unitResult = Pair(setName2, result.second)
            }
            ipList = unitResult.second
            val unitSet = unitResult.first
            if (unitSet != null) {
                request.extras["DOMAIN_UNIT_SET"] = unitSet
            }
        } else {
            if (!allnetHttpDnsEnable) {
                logger?.v("DnsCombineInterceptor", "dns unit ignore,for not in white list and allnetHttpDnsEnable false", null)
                ipList = emptyList()
            } else {
                logger?.v("DnsCombineInterceptor", "dns unit ignore,for not in white list", null)
                ipList = AllNetDns.getDnsList(request.dnsIndex.host, request.url, !request.useCache)
            }
        }

        return if (ipList.isNullOrEmpty()) {
            realChain.proceed(request)
        } else {
            DnsResponse(realChain.request, ipList = ipList.toMutableList())
        }
    }
}
