package app.httpdns.core.unit

import app.httpdns.core.DnsContext
import app.httpdns.core.HttpDnsConfig
import app.httpdns.core.HttpDnsDao
import com.heytap.common.HeyUnionCache
import com.heytap.common.Logger
import com.heytap.common.ThreadDispatcher
import com.heytap.httpdns.domainUnit.DomainUnitEntity
import com.heytap.nearx.taphttp.statitics.HttpStatHelper

/** The unit set of each host (by host and aug), in memory over the dn_unit_set table. */
class DnsUnitStore(
    val dnsConfig: HttpDnsConfig,
    val deviceResource: DnsContext,
    val databaseHelper: HttpDnsDao,
    statHelper: HttpStatHelper?
) {
    val logger: Logger get() = deviceResource.logger
    private val cache = ThreadDispatcher<DomainUnitEntity>(deviceResource.executor, null)

    fun cache(): HeyUnionCache<DomainUnitEntity> = cache

    fun cacheKey(host: String): String = "$host#" + dnsConfig.aug().ifBlank { "-1" }

    fun getUnitSet(host: String): String? = cache.withLoader { databaseHelper.getDnUnitSet(host, dnsConfig.aug()) }
        .withKey(cacheKey(host)).fetch().firstOrNull()?.dnUnitSet

    companion object {
        const val TAG = "DnsUnitStore"

        /** The set a host is in when the server names no other. */
        const val defaultDnUnitSet = "default_set"
    }
}
