// Stand-in for the game-switch query server: answers GET ?pkg=... with {"status":N} from the statuses it is given.
package localserver

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder

class GameSwitchServer(private val statusByPackage: Map<String, Int>, port: Int = 0) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/game/switch") { exchange ->
            val query = exchange.requestURI.rawQuery.orEmpty().split('&')
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val status = statusByPackage[query["pkg"]]
            val body = (if (status == null) "{}" else "{\"status\":$status}").toByteArray()
            exchange.sendResponseHeaders(if (status == null) 404 else 200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }

    /** The URL to set as the ad configuration's "gameSwitchUrl". */
    val url: String get() = "http://127.0.0.1:${server.address.port}/game/switch"

    override fun close() = server.stop(0)
}
