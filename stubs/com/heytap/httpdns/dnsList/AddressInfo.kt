// Stand-in for the network SDK's AddressInfo (com.heytap.httpdns.dnsList): the IP list of a host for one carrier.
package com.heytap.httpdns.dnsList

import okhttp3.httpdns.IpInfo
import java.util.concurrent.CopyOnWriteArrayList

class AddressInfo(var host: String, var dnsType: Int, var carrier: String) {
    val ipList = CopyOnWriteArrayList<IpInfo>()

    @Volatile
    var latelyIp: IpInfo? = null

    /** True while some resolved IP has not failed recently. */
    fun isAddressAvailable(): Boolean = ipList.any { !it.inetAddressList.isNullOrEmpty() && !it.isFailedRecently() }

    override fun toString() = "AddressInfo(host=$host, carrier=$carrier, ipList=$ipList, latelyIp=$latelyIp)"
}
