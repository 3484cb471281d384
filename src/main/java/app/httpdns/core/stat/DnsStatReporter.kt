package app.httpdns.core.stat

import app.httpdns.core.DnsContext
import app.httpdns.core.HttpDnsConfig
import app.httpdns.core.HttpDnsDao
import com.heytap.common.HeyUnionCache
import com.heytap.common.ThreadDispatcher
import com.heytap.httpdns.dnsList.AddressInfo

/** The address info of each host for the current carrier, in memory over the ip_info table. */
class DnsStatReporter(config: HttpDnsConfig, private val deviceResource: DnsContext, private val databaseHelper: HttpDnsDao) {
    private val cache = ThreadDispatcher<AddressInfo>(deviceResource.executor, null)

    fun cache(): HeyUnionCache<AddressInfo> = cache

    fun cacheKey(host: String, carrier: String): String = "$host#$carrier"

    fun getAddressInfo(host: String): AddressInfo? {
        val carrier = deviceResource.deviceInfo.carrier()
        return cache.withLoader { listOfNotNull(databaseHelper.queryAddressInfo(host, carrier)) }
            .withKey(cacheKey(host, carrier)).fetch().firstOrNull()
    }
}
