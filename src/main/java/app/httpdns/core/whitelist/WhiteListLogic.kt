package app.httpdns.core.whitelist

import app.dns.host.DnsServiceClient
import app.httpdns.core.DnsContext
import app.httpdns.core.DnsEnvironment
import app.httpdns.core.HttpDnsConfig
import app.httpdns.core.HttpDnsDao
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import java.util.concurrent.CopyOnWriteArraySet

/** The hosts resolved through HTTP DNS: the built-in list plus hosts added at run time. */
class WhiteListLogic(
    env: DnsEnvironment,
    config: HttpDnsConfig,
    private val dnsContext: DnsContext,
    dao: HttpDnsDao,
    serviceClient: DnsServiceClient,
    statHelper: HttpStatHelper?
) {
    private val innerList = CopyOnWriteArraySet<String>()
    private val hosts = CopyOnWriteArraySet<String>()

    fun setInnerWhiteList(list: List<String>) {
        innerList.addAll(list)
        hosts.addAll(list)
    }

    fun addWhiteList(host: String) {
        hosts.add(host)
    }

    fun isInWhiteList(host: String): Boolean = hosts.contains(host)

    fun isForceLocalDns(host: String): Boolean = dnsContext.prefs.getBoolean("gslb_force_local_dns_$host", false)

    /** Resets the list to the built-in hosts. */
    fun refresh(): Boolean {
        hosts.retainAll(innerList)
        hosts.addAll(innerList)
        dnsContext.logger.i("WhiteListLogic", "white list reset to $hosts")
        return true
    }
}
