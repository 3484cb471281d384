/*
 * Drives the cloud-config downloader end to end under Robolectric. Each test publishes packages on
 * the rig's local server and starts a client through the rig. It then reads back the stored files,
 * the per-code versions in dirConfig and the error codes gathered by CloudTestRig.errors(). The
 * assertions made right after start show that the first check has finished by then. Later server
 * changes take effect only after config.reset() followed by idle(), and rig.close() runs after
 * every test.
 */
package config.download

import app.cloud.setup.CloudTestRig
import app.cloud.setup.CloudTestRig.Companion.idle
import app.cloud.setup.CloudTestRig.Companion.rows
import app.cloud.setup.CloudTestRig.Companion.zip
import app.cloudconfig.core.retry.RetryPolicyImpl
import com.heytap.env.TestEnv
import com.heytap.nearx.cloudconfig.bean.a
import com.heytap.nearx.cloudconfig.bean.c_2
import com.heytap.nearx.cloudconfig.bean.m
import com.heytap.nearx.tap.NetConfigEntity
import com.heytap.nearx.tap.TapConfigEntity
import localserver.CloudConfigServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sdk.common.ext.io.file.configFilePath
import sdk.core.cloud.config.retry.IRetryPolicy
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ConfigDownloaderTest {
    private val rig = CloudTestRig("downloader")
    private val db = NetConfigEntity.CONFIG_CODE
    private val file = TapConfigEntity.CONFIG_CODE
    /**
     * plugin and ipv6 are read from a heyConfig(all = true) like the one passed to rig.start, so
     * the server publishes under codes the client asks about.
     */
    private val plugin = rig.heyConfig(all = true).appTraceConfig.configCode
    private val ipv6 = rig.heyConfig(all = true).iPv6Config.configCode

    @After
    fun tearDown() = rig.close()

    @Test
    fun downloadsVerifiesAndUnpacksDatabaseFileAndPluginItems() {
        rig.server.publish(db, 3, 1, rows(mapOf("host" to "a.test", "weight" to "5")))
        rig.server.publish(file, 2, 2, zip("a.txt" to "alpha", "b.txt" to "beta"))
        rig.server.publish(plugin, 4, 3, "plugin-bytes".toByteArray())
        val config = rig.start(rig.heyConfig(all = true))
        val dir = config.dirConfig

        // Reading rows back through dataProviderFactory shows the db package was turned into a
        // table whose single row holds the published host.
        assertEquals("a.test", config.dataProviderFactory.create(config, db, 1).rows().single()["host"])
        // The zip is expanded into a directory at configFilePath(file, 2, 2), whose last two
        // arguments match the version and third argument given to publish.
        assertEquals("beta", File(dir.configFilePath(file, 2, 2), "b.txt").readText())
        // The plugin bytes are stored as one file at its path, not unpacked.
        assertEquals("plugin-bytes", File(dir.configFilePath(plugin, 4, 3)).readText())
        // configVersion returns the given 0 when nothing is stored; here each code holds its
        // published version: 3, 2 and 4.
        assertEquals(listOf(3, 2, 4), listOf(db, file, plugin).map { dir.configVersion(it, 0) })
        // No file ending in .tmp is left in the config directory once the downloads are done.
        assertFalse(dir.dir.listFiles()!!.any { it.name.endsWith(".tmp") })
    }

    @Test
    fun aPackageSignedForAnotherKeyIsNotStored() {
        // The expected signing key becomes that of a second, fresh server, so the package from
        // rig.server fails verification: -6 is recorded for db and its version stays 0.
        System.setProperty(TestEnv.SIGN_KEY, CloudConfigServer().use { it.publicKey })
        rig.server.publish(db, 1, 1, rows(mapOf("host" to "a.test")))
        val config = rig.start()

        assertEquals(-6, CloudTestRig.errors()[db])
        assertEquals(0, config.dirConfig.configVersion(db, 0))
    }

    @Test
    fun deletesTheLocalCopyOnMinusOne() {
        rig.server.publish(db, 1, 1, rows(mapOf("host" to "a.test")))
        val config = rig.start()
        val stored = File(config.dirConfig.configFilePath(db, 1, 1))
        assertTrue(stored.exists())

        // Version -1 is published with no data; reset() then idle() make the client check again
        // and finish the resulting work, which deletes the stored file and sets the version back
        // to 0.
        rig.server.publish(db, -1, 1)
        config.reset()
        idle()
        assertFalse(stored.exists())
        assertEquals(0, config.dirConfig.configVersion(db, 0))
    }

    @Test
    fun reportsDuplicateDisabledWifiOnlyMissingAndInvalidItems() {
        rig.server.publish(db, 1, 1, rows(mapOf("host" to "a.test")))
        rig.server.publish(file, 0, 2)
        rig.server.publish(plugin, 1, 3, "p".toByteArray(), net = 1) // the test device is on mobile data
        rig.server.publish(ipv6, -1, 1) // delete what is not here
        val config = rig.start(rig.heyConfig(all = true))
        config.reset() // the stored database config is now a duplicate
        idle()

        val errors = CloudTestRig.errors()
        val unknown = config.proxyManager.configs.keys.single() // the host table, which the server does not know
        // Each item gets its own code, for example -5 for db, which was re-checked at the version
        // already stored; plugin's version stays 0 because it was only reported, never stored.
        assertEquals(listOf(-5, -3, -12, -8, -2), listOf(db, file, plugin, ipv6, unknown).map { errors[it] })
        assertEquals(0, config.dirConfig.configVersion(plugin, 0))
    }

    @Test
    fun aFailedCheckIsRecordedAndAnAnswerMissingACodeIsRejected() {
        System.setProperty(TestEnv.URL, "http://127.0.0.1:1") // nothing listens there
        val config = rig.start()
        // A check that cannot connect records -101 for db, and the retry policy keeps a failure
        // time.
        assertEquals(-101, CloudTestRig.errors()[db])
        assertTrue((config.getService(IRetryPolicy::class.java) as RetryPolicyImpl).lastFailureTime.isNotEmpty())

        val answer = c_2(1, listOf(m(db, 1, "", "", 1, 0)))
        // The request names db and file but the answer is built from db alone, so
        // checkResponseMatch returns false and records -11 for file; asking about db only returns
        // true.
        assertFalse(config.configDownloader.checkResponseMatch(listOf(a(db, 0), a(file, 0)), answer))
        assertEquals(-11, CloudTestRig.errors()[file])
        assertTrue(config.configDownloader.checkResponseMatch(listOf(a(db, 0)), answer))
    }
}
