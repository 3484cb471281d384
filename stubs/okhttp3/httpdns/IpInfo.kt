// Stand-in for the network SDK's okhttp3.httpdns.IpInfo: one resolved address of a host, with its
// weight, unit set, expiry and failure record.
package okhttp3.httpdns

import app.httpdns.common.time.TimeSource
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList

class IpInfo(
    var host: String,
    var dnsType: Int,
    var ttl: Long,
    var carrier: String,
    var ip: String,
    var port: Int = 0,
    var weight: Int = 0,
    var dnUnitSet: String? = null,
    var failCount: Int = 0,
    var failTime: Long = 0,
    var failMsg: String? = null,
    var expire: Long = 0,
    var inetAddress: InetAddress? = null,
    var inetAddressList: CopyOnWriteArrayList<InetAddress>? = null
) {
    init {
        if (expire <= 0) expire = TimeSource.now() + ttl * 1000
    }

    val isExpire: Boolean
        get() = expire < TimeSource.now()

    fun isFailedRecently(window: Long = 1800000): Boolean =
        failCount > 0 && TimeSource.now() - failTime < window

    /** Clears the failure record; true when there was one. */
    @Synchronized
    fun markSuccess(): Boolean {
        val hadFailure = failCount > 0
        failCount = 0
        failTime = 0
        failMsg = null
        return hadFailure
    }

    @Synchronized
    fun markFailed(count: Int, time: Long, msg: String) {
        failCount = count
        failTime = time
        failMsg = msg
    }

    override fun toString(): String =
        "IpInfo(host=$host, ip=$ip, port=$port, weight=$weight, carrier=$carrier, dnUnitSet=$dnUnitSet, failCount=$failCount, expire=$expire)"
}
