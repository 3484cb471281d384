package app.cloud.setup

import app.cloudconfig.core.task.CloudConfigInitializerTask
import app.httpdns.core.DnsEnvType
import app.net.common.api.RequestService
import app.net.core.http.HttpRequestService
import area.host.CloudConfig
import com.heytap.env.TestEnv
import com.heytap.nearx.okhttp.extension.AppTraceConfig
import com.heytap.nearx.okhttp.extension.HeyConfig
import com.heytap.nearx.okhttp.extension.IPv6Config
import com.heytap.nearx.taphttp.core.HeyCenter
import common.log.LogLevel
import localserver.CloudConfigServer
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** A local cloud-config server, the test-environment settings pointing at it and a HeyCenter sending HTTP for real. */
class CloudTestRig(private val productId: String) : Closeable {
    val server = CloudConfigServer()
    val context = RuntimeEnvironment.getApplication()
    /**
     * A real HeyCenter, so requests really reach the local server.
     */
    val center = HeyCenter(context, com.heytap.common.Logger())
    val resources: java.io.File = Files.createTempDirectory("cloud").toFile()

    init {
        // Clears instances left by earlier tests, so start() finds the one for this productId.
        CloudConfig.ccMap.clear()
        // These properties point the test environment at the local server, its signing key and the
        // temp directory; they are set before any start.
        System.setProperty(TestEnv.URL, server.url)
        System.setProperty(TestEnv.SIGN_KEY, server.publicKey)
        System.setProperty(TestEnv.RESOURCES, resources.path)
        // Requests go through this center's HTTP service.
        HeyCenter.regService(RequestService::class.java, HttpRequestService(center))
    }

    /** TEST env in CN; [all] also turns on the IPv6 switcher and app trace, so four configs are checked. */
    fun heyConfig(all: Boolean = false) = HeyConfig(
        context, productId, DnsEnvType.TEST, " cn ", LogLevel.LEVEL_VERBOSE,
        iPv6Config = IPv6Config(all, "ipv6_config"), appTraceConfig = AppTraceConfig(all, "trace_config")
    )

    /** Runs the start and waits for the instance's first round. */
    fun start(config: HeyConfig = heyConfig()): CloudConfig {
        CloudConfigStart.start(config, center)
        // The start posts its work to the queue, so idle waits for that before the instance is
        // read.
        idle()
        // Fails if no instance exists for this productId, or if its reference holds nothing.
        return CloudConfig.ccMap.entries.first { it.key.productId == productId }.value.get()!!
    }

    override fun close() {
        server.close()
        // The temp resources go too, so runs do not share files.
        resources.deleteRecursively()
    }

    companion object {
        /** Waits until the cloud clients' queue has run what was posted so far. */
        fun idle() {
            val latch = CountDownLatch(1)
            CloudConfigInitializerTask.post(Runnable { latch.countDown() })
            // Returns after 20 s even if the queue is stuck, so that shows up as a failed
            // assertion rather than a hang.
            latch.await(20, TimeUnit.SECONDS)
        }

        /** Waits up to 20 s for [done]. */
        fun await(done: () -> Boolean) {
            val end = System.currentTimeMillis() + 20_000
            // Polls every 20 ms and returns at the deadline even if done() is still false.
            while (!done() && System.currentTimeMillis() < end) Thread.sleep(20)
        }

        /** The last error status per config, as the state listener logged it; an update clears it. */
        fun errors() = HashMap<String, Int>().also { errors ->
            ShadowLog.getLogs().filter { it.tag.endsWith(".ConfigState") }.forEach { log ->
                Regex("""config \[(.+?)] type -?\d+ (?:status (-?\d+)|is at)""").find(log.msg)?.destructured?.let { (code, status) ->
                    if (status.isEmpty()) errors.remove(code) else errors[code] = status.toInt()
                }
            }
        }

        /**
         * e.g. rows(mapOf("key" to "a")) gives {"rows":[{"key":"a"}]} as UTF-8 bytes.
         */
        fun rows(vararg rows: Map<String, String>) = JSONObject().put("rows", JSONArray(rows.map { JSONObject(it) })).toString().toByteArray()

        /**
         * An in-memory zip of (name, text) entries; the zip stream is closed before toByteArray,
         * so its directory is written.
         */
        fun zip(vararg files: Pair<String, String>): ByteArray = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { zip -> files.forEach { (name, text) -> zip.putNextEntry(ZipEntry(name)); zip.write(text.toByteArray()) } }
        }.toByteArray()
    }
}
