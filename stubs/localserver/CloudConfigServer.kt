// Stand-in for the cloud-config server and its download host: answers check rounds and serves signed packages on 127.0.0.1 from the configs a run publishes.
package localserver

import app.cloud.setup.RequestHeaderHandle
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import config.download.CheckUpdateRequest
import org.json.JSONArray
import org.json.JSONObject
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class CloudConfigServer : Closeable {
    private class Config(val version: Int, val type: Int, val net: Int, val data: ByteArray)

    private val configs = ConcurrentHashMap<String, Config>()
    private val productVersion = AtomicInteger(0)
    private val keys = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** Base URL, for the test environment's URL setting. */
    val url get() = "http://127.0.0.1:${server.address.port}"

    /** Base64 X.509 EC public key that the packages are signed for (the test environment's key setting). */
    val publicKey: String = Base64.getEncoder().encodeToString(keys.public.encoded)

    /** Number of check rounds answered. */
    val checks = AtomicInteger(0)

    init {
        server.createContext(CheckUpdateRequest.PATH) { exchange ->
            checks.incrementAndGet()
            val items = JSONObject(String(exchange.requestBody.readBytes())).getJSONArray("items")
            val answer = JSONArray((0 until items.length()).map { item(items.getJSONObject(it).getString("code")) })
            respond(exchange, JSONObject().put("productVersion", productVersion.get()).put("items", answer).toString().toByteArray())
        }
        server.createContext(DOWNLOAD) { exchange ->
            respond(exchange, configs[exchange.requestURI.path.removePrefix(DOWNLOAD)]?.data)
        }
        server.start()
    }

    /** Publishes [code]: version > 0 with its package [data] of [type] (1 DB, 2 zip, 3 plugin), 0 disabled, -1 deleted, -2 invalid; [net] 1 is Wi-Fi only. */
    fun publish(code: String, version: Int, type: Int, data: ByteArray = ByteArray(0), net: Int = 0) {
        configs[code] = Config(version, type, net, data)
        productVersion.incrementAndGet()
    }

    /** The answer for one code asked for; an unknown code is invalid (-2). */
    private fun item(code: String): JSONObject {
        val config = configs[code] ?: return JSONObject().put("code", code).put("version", -2).put("type", 0)
        val sign = Signature.getInstance("SHA256withECDSA").run {
            initSign(keys.private)
            update(config.data)
            Base64.getEncoder().encodeToString(sign())
        }
        return JSONObject().put("code", code).put("version", config.version).put("type", config.type).put("net", config.net)
            .put("url", "$url$DOWNLOAD$code").put("sign", sign)
    }

    /** Answers [body] (404 without one), announcing the product's config version to a client that sent its own. */
    private fun respond(exchange: HttpExchange, body: ByteArray?) {
        exchange.requestHeaders.getFirst(RequestHeaderHandle.HEADER)?.let {
            exchange.responseHeaders.add(RequestHeaderHandle.HEADER, it.substringBeforeLast(':') + ":" + productVersion.get())
        }
        exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
        body?.let { exchange.responseBody.write(it) }
        exchange.close()
    }

    override fun close() = server.stop(0)

    private companion object {
        const val DOWNLOAD = "/download/"
    }
}
