/*
 * Runs the cloud-config client end to end in Robolectric against a local config server and prints
 * what it stored. Two configs are published first: a database config under the net code holding
 * one row, and a zipped file config under the tap code. TestEnv is then pointed at the server's
 * URL and signing key through system properties. The client is started on a fresh HeyCenter. A
 * marker job is posted to CloudConfigInitializerTask, whose single thread runs jobs in order, and
 * the example waits for it before reading back versions, rows and unpacked files.
 */
package app.cloud.setup

import app.cloudconfig.core.task.CloudConfigInitializerTask
import app.httpdns.core.DnsEnvType
import app.net.common.api.RequestService
import app.net.core.http.HttpRequestService
import area.host.CloudConfig
import com.heytap.common.Logger
import com.heytap.env.TestEnv
import com.heytap.nearx.okhttp.extension.HeyConfig
import com.heytap.nearx.tap.NetConfigEntity
import com.heytap.nearx.tap.TapConfigEntity
import com.heytap.nearx.taphttp.core.HeyCenter
import localserver.CloudConfigServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import sdk.common.ext.io.file.configFilePath
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Starts the cloud-config client against the local config server and prints what it fetched and stored. */
@RunWith(RobolectricTestRunner::class)
class CloudConfigExample {
    @Test
    fun run() {
        // use closes the server even when fetchAndPrint throws.
        CloudConfigServer().use { fetchAndPrint(it) }
    }

    private fun fetchAndPrint(server: CloudConfigServer) {
        val net = NetConfigEntity.CONFIG_CODE
        val tap = TapConfigEntity.CONFIG_CODE
        // The database config's payload is {"rows": [{"key": "timeout", "value": "30"}]}.
        val rows = JSONArray().put(JSONObject().put("key", "timeout").put("value", "30"))
        server.publish(net, 1, 1, JSONObject().put("rows", rows).toString().toByteArray())
        // Closing the ZipOutputStream inside use finishes the archive, so the bytes taken from out
        // on the publish line form a complete zip with the single entry hello.txt.
        val zip = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { it.putNextEntry(ZipEntry("hello.txt")); it.write("hello from the config server".toByteArray()) }
        }
        server.publish(tap, 2, 2, zip.toByteArray())
        // Both properties are set before the client starts, so they are in place when it reads
        // TestEnv.
        System.setProperty(TestEnv.URL, server.url)
        System.setProperty(TestEnv.SIGN_KEY, server.publicKey)

        val context = RuntimeEnvironment.getApplication()
        val center = HeyCenter(context, Logger())
        // The RequestService is registered before start, so the client's HTTP has a service to go
        // through.
        HeyCenter.regService(RequestService::class.java, HttpRequestService(center))
        CloudConfigStart.start(HeyConfig(context, "example", DnsEnvType.TEST, "CN"), center)
        val firstRound = CountDownLatch(1)
        CloudConfigInitializerTask.post(Runnable { firstRound.countDown() })
        // The await result is ignored: after 30 seconds the example reads back whatever has been
        // stored so far.
        firstRound.await(30, TimeUnit.SECONDS)

        // first throws if no instance for product "example" (the id given to HeyConfig) is in
        // ccMap, and !! throws if its held value is null.
        val config = CloudConfig.ccMap.entries.first { it.key.productId == "example" }.value.get()!!
        val dir = config.dirConfig
        println("config server: ${server.url}, product config version ${config.productVersion}")
        // configVersion falls back to 0 when nothing is stored, and type 1 reads the config as a
        // database through the default provider.
        println("$net (database) version ${dir.configVersion(net, 0)}: ${config.dataProviderFactory.create(config, net, 1).rows()}")
        // The tap config's files sit under the path for its version with type 2; listFiles gives
        // null when that directory is absent, and then nothing is printed.
        File(dir.configFilePath(tap, dir.configVersion(tap, 0), 2)).listFiles()?.forEach {
            println("$tap (file) version ${dir.configVersion(tap, 0)}: ${it.name} = ${it.readText()}")
        }
    }
}
