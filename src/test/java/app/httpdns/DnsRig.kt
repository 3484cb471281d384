/*
 * Gives each test a complete HTTP DNS stack whose preset host is a local HttpDnsServer that
 * already answers HOST with two addresses. The config white-lists HOST under app id app1. Helpers
 * run lookups, filter the paths the server received, push a GSLB response header through the
 * stack, read the request headers it builds, and wait for background work. close stops the
 * executor, then the server.
 */
package app.httpdns

import app.httpdns.core.DnsEnvironment
import app.httpdns.core.HttpDnsConfig
import app.httpdns.core.allnet.AllNetConfig
import app.httpdns.core.unit.DnsUnitStore
import localserver.HttpDnsServer
import org.robolectric.RuntimeEnvironment
import java.io.Closeable
import java.util.concurrent.Executors

/** An HTTP DNS stack started as HttpDnsStarter joins it, on a local server, with a one-thread executor. */
class DnsRig(allNet: AllNetConfig = AllNetConfig()) : Closeable {
    val server = HttpDnsServer().apply { hosts[HOST] = HttpDnsServer.Answer(DnsUnitStore.defaultDnUnitSet, listOf(IP1, IP2)) }
    val executor = Executors.newSingleThreadExecutor()
    val start = HttpDnsStarter(RuntimeEnvironment.getApplication(), DnsEnvironment("CN", presetHost = server.url),
        HttpDnsConfig(dnList = listOf(HOST), appId = "app1"), allNet, executor)
    val service get() = start.service
    val prefs get() = service.dnsContext.prefs

    /**
     * Waits for the work queued while the starter was built, so a test starts once setup has
     * finished.
     */
    init { flush() }

    /** Waits for the tasks queued on the executor (and those they queue). */
    fun flush() = repeat(2) { executor.submit {}.get() }

    fun lookup(host: String = HOST) = start.lookup(host).map { it.ip }

    fun requests(path: String) = server.requests.filter { it.startsWith(path) }

    fun gslb(value: String, host: String = HOST) {
        // Passes value to every response interceptor as the TAP-GSLB header of a request to host,
        // with every other header name reading as null, then flushes so the work this triggers is
        // done.
        start.heyCenter.responseHeaderInterceptors.forEach { it.intercept("https://$host/x") { name -> value.takeIf { name == "TAP-GSLB" } } }
        flush()
    }

    fun headers(url: String = "https://$HOST/x") = start.heyCenter.requestHeaderHandlers.single().getHeaders(url)

    override fun close() {
        executor.shutdownNow()
        server.close()
    }

    companion object {
        const val HOST = "api.example.com"
        const val IP1 = "192.0.2.1"
        const val IP2 = "192.0.2.2"
    }
}
