/*
 * Turns the DNS service reply for one host into a unit-set entity and an IP list for
 * refreshAddressInfo. It first reports success or failure to httpStatHelper, when present, with
 * the same region, adg and aug values. It then reads the body: the first line is the host's unit
 * set, and each later line goes through DnsUnionLogic.parseIpInfo.
 */
package app.httpdns.core

import app.dns.host.DnsResult
import app.httpdns.core.unit.DnsUnitStore
import com.heytap.httpdns.dnsList.AddressInfo
import com.heytap.httpdns.domainUnit.DomainUnitEntity
import okhttp3.httpdns.IpInfo

/**
 * Parses domain-unit HTTP responses (used by [DnsUnionLogic]).
 */
internal class DomainUnitRequestParser(
    private val dnsUnionLogic: DnsUnionLogic,
    private val serverUrl: String,
    private val addressInfo: AddressInfo,
    private val host: String,
    private val carrier: String
) : Function1<DnsResult?, Pair<DomainUnitEntity?, List<IpInfo>>?> {

    /**
     * Returns null for a missing body or one with only blank lines. Otherwise it returns the pair,
     * whose IP list is empty when no line parses.
     */
    override fun invoke(result: DnsResult?): Pair<DomainUnitEntity?, List<IpInfo>>? {
        if (result?.success != true) {
            dnsUnionLogic.httpStatHelper?.reportHttpDns(
                false, serverUrl, addressInfo.host,
                dnsUnionLogic.dnsEnv.region,
                dnsUnionLogic.deviceResource.deviceInfo.adg(),
                dnsUnionLogic.dnsConfig.aug(),
                result?.message
            )
        } else {
            dnsUnionLogic.httpStatHelper?.reportHttpDns(
                true, serverUrl, addressInfo.host,
                dnsUnionLogic.dnsEnv.region,
                dnsUnionLogic.deviceResource.deviceInfo.adg(),
                dnsUnionLogic.dnsConfig.aug(),
                result?.message
            )
        }

        val body = result?.body
        if (body != null) {
            val lines = body.split("\r\n", "\n", "\r")
            val valid = lines.filter { !it.isBlank() }
            if (valid.isEmpty()) {
                dnsUnionLogic.logger.d("DnsUnionLogic", "body is empty")
            } else {
                // Takes the raw first line even when it is blank, which refreshAddressInfo then
                // treats as having no unit set.
                val firstLine = lines[0]
                dnsUnionLogic.logger.i("DnsUnionLogic", "requestDnUnitSetThread success. host:${addressInfo.host}, dnUnitSet:$firstLine")
                val dnUnitEntity = DomainUnitEntity(firstLine, 0L, addressInfo.host, dnsUnionLogic.dnsConfig.aug(), dnsUnionLogic.deviceResource.deviceInfo.adg())
                val ipList = lines.slice(1 until lines.size)
                    .map { dnsUnionLogic.parseIpInfo(host, carrier, dnUnitEntity.dnUnitSet, it) }
                    .filter { it != null }.map { it as IpInfo }
                    .map {
                        // With allnetEnable off, every parsed IP is tagged with
                        // DnsUnitStore.defaultDnUnitSet, replacing the set from the first line.
                        if (!dnsUnionLogic.dnsConfig.allnetEnable) {
                            it.dnUnitSet = DnsUnitStore.defaultDnUnitSet
                        }
                        it
                    }.toList().filterNotNull()
                return Pair(dnUnitEntity, ipList)
            }
        }
        // Reached for a null body, and also after the all-blank log above.
        dnsUnionLogic.logger.w("DnsUnionLogic", "response is empty")
        return null
    }
}
