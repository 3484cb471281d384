// Stand-in for the HTTP DNS server: serves /getHttpDnsServerList (naming itself) and /v2/d (from the hosts the run
// gives it) over HTTP on the loopback address, at a free port.
package localserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class HttpDnsServer : Closeable {
    /** The answer for a host: its unit set, then its IPs, each with [ttl] seconds and [weight]. */
    class Answer(val unitSet: String, val ips: List<String>, val ttl: Long = 300, val weight: Int = 1)

    val hosts = ConcurrentHashMap<String, Answer>()

    /** Seconds the servers listed by /getHttpDnsServerList stay valid. */
    @Volatile
    var listTtl = 600

    /** Path and query of each request served, in order. */
    val requests = CopyOnWriteArrayList<String>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val address get() = server.address.address.hostAddress

    /** Base URL to give the client as its preset host. */
    val url get() = "http://$address:${server.address.port}"

    init {
        // One line "host,seconds,flag" (flag 0: http); the debug port header moves the client to this port.
        server.createContext("/getHttpDnsServerList") { reply(it, 200, "$address,$listTtl,0") }
        server.createContext("/v2/d") { ex ->
            val dn = ex.requestURI.rawQuery.orEmpty().split('&').map { it.split('=', limit = 2) }
                .firstOrNull { it[0] == "dn" }?.getOrNull(1)?.let { URLDecoder.decode(it, "UTF-8") }
            val answer = hosts[dn]
            if (answer == null) reply(ex, 404, "")
            else reply(ex, 200, (listOf(answer.unitSet) + answer.ips.map { "$it,${answer.ttl},${answer.weight},0,0" }).joinToString("\n"))
        }
        server.start()
    }

    private fun reply(ex: HttpExchange, code: Int, body: String) {
        requests += ex.requestURI.toString()
        ex.responseHeaders.add("httpdns_debug_port", server.address.port.toString())
        val bytes = body.toByteArray()
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)
}
