/*
 * Resolves one white-listed host through the HTTP DNS stack in Robolectric against a local DNS
 * server. The server is told to answer the host with two addresses. The starter takes the server
 * as its preset host and the host as its only listed name. One single-thread executor is shared,
 * so submitting an empty task and waiting on it lets earlier queued work finish before the lookup
 * and before the server's request log is read.
 */
package app.httpdns.core

import app.httpdns.HttpDnsStarter
import app.httpdns.core.unit.DnsUnitStore
import localserver.HttpDnsServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.Executors

/** Resolves a white-listed host through HttpDnsService against the local DNS server and prints what comes back. */
@RunWith(RobolectricTestRunner::class)
class HttpDnsExample {
    @Test
    fun resolve() = HttpDnsServer().use { server ->
        val host = "api.example.com"
        server.hosts[host] = HttpDnsServer.Answer(DnsUnitStore.defaultDnUnitSet, listOf("192.0.2.10", "192.0.2.11"), ttl = 600, weight = 5)
        val executor = Executors.newSingleThreadExecutor()
        val start = HttpDnsStarter(RuntimeEnvironment.getApplication(), DnsEnvironment("CN", presetHost = server.url),
            HttpDnsConfig(dnList = listOf(host), appId = "example-app", appVersion = "1.0"), executor = executor)
        executor.submit {}.get() // the white list loads on the executor
        println("HTTP DNS server: ${server.url}")
        start.lookup(host, 443).forEach { println("$host -> ${it.ip}:${it.port} ttl=${it.ttl}s weight=${it.weight} set=${it.dnUnitSet}") }
        // Prints the headers each registered header handler would add to a request for the host.
        start.heyCenter.requestHeaderHandlers.forEach { handler ->
            handler.getHeaders("https://$host/").forEach { (name, value) -> println("header $name: $value") }
        }
        // Drains any work queued during the lookup before the server's recorded requests are
        // printed.
        executor.submit {}.get()
        server.requests.forEach { println("server got: $it") }
        executor.shutdown()
    }
}
