/*
 * Sends one DNS request to several base URLs in turn through the registered RequestService. The
 * servers that listFilter returns for the preset host go first. The host from hostSupplier, or the
 * preset host, is always tried last. Each reply becomes a DnsResult and is mapped by resultMapper;
 * the loop returns as soon as validator does not reject the mapped value. A failed request becomes
 * an unsuccessful DnsResult, so the loop moves on to the next URL.
 */
package app.dns.host

import app.httpdns.core.DnsEnvironment
import app.httpdns.stat.StatCollector
import app.net.common.api.RequestService
import app.net.core.http.HttpRequest
import com.heytap.common.Logger
import com.heytap.nearx.taphttp.core.HeyCenter

/** Sends a request to the HTTP DNS servers (the listed ones, then the preset host) until one gives a valid result. */
class DnsServiceClient(
    private val env: DnsEnvironment,
    private val logger: Logger,
    statCollector: StatCollector?,
    private val holder: ServerHostHolder
) {
    fun <T> request(builder: RequestBuilder<T>): T? {
        val servers = holder.callbacks.listFilter?.invoke(holder.getPresetHost()).orEmpty().map { "${it.scheme}://${it.host}:${it.port}" }
        val timeouts = mapOf("OKHTTP_CONNECT_TIME_OUT" to HttpDnsManager.defaultTimeout, "OKHTTP_READ_TIME_OUT" to HttpDnsManager.defaultTimeout)
        var mapped: T? = null
        for (base in servers + (holder.callbacks.hostSupplier?.invoke() ?: holder.getPresetHost())) {
            val url = base + builder.path
            val result = try {
                // !! throws when no RequestService is registered; that exception is caught below
                // and counts as a failed reply.
                val response = HeyCenter.getService(RequestService::class.java)!!.doRequest(HttpRequest(url, builder.header, builder.param, timeouts, null))
                DnsResult.of(TAG, url, response, builder.secure, env, logger)
            } catch (e: Exception) {
                logger.w(TAG, "request $url failed", e)
                DnsResult(false, null, e.toString())
            }
            // Without a resultMapper, mapped is null for that reply.
            mapped = builder.resultMapper?.invoke(result)
            // A null validator gives null, which is not false, so the first mapped value is
            // accepted.
            @Suppress("UNCHECKED_CAST")
            if (builder.validator?.invoke(mapped as T) != false) return mapped
        }
        // When every reply is rejected, the last mapped value is returned rather than null.
        return mapped
    }

    private companion object {
        const val TAG = "DnsServiceClient"
    }
}
