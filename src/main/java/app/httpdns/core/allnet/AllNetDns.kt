// Stand-in for the outside AllNet HTTP DNS, whose protocol is not in the project: it resolves nothing (lookups
// fall through to local DNS) and hands reported results to the listener.
package app.httpdns.core.allnet

import android.content.Context
import app.httpdns.core.DnsResult
import okhttp3.httpdns.IpInfo
import java.util.concurrent.ExecutorService

class AllNetDns private constructor(val enabled: Boolean) {
    companion object {
        @Volatile
        var instance: AllNetDns? = null

        /** Whether AllNet answers hosts outside the white list; nothing turns it on. */
        @Volatile
        var allNetMode = false

        @Synchronized
        fun getInstance(context: Context, region: String, appId: String, appSecret: String, executor: ExecutorService): AllNetDns =
            instance ?: AllNetDns(true).also { instance = it }

        fun getDnsList(host: String, url: String, refresh: Boolean): List<IpInfo>? = emptyList()

        fun reportResult(listener: ((String, String, DnsResult) -> Unit)?, url: String, ip: String, result: DnsResult) {
            listener?.invoke(url, ip, result)
        }
    }
}
