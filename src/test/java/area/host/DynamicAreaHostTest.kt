/*
 * Robolectric tests for DynamicAreaHost. They cover three things: which host it resolves for a
 * country, how it reads a bundled host table and refreshes from it, and how a network check that
 * failed at start is run again once connectivity returns. Each test builds its cloud config
 * through a CloudTestRig named "area". The rig supplies the local server, context and resources
 * folder, and it is closed after every test.
 */
package area.host

import android.content.Context
import android.net.ConnectivityManager
import app.cloud.setup.CloudTestRig
import app.cloud.setup.CloudTestRig.Companion.rows
import app.cloudconfig.core.CloudConfigStarter
import app.cloudconfig.net.INetworkCallback
import area.host.api.AreaCode
import com.heytap.env.TestEnv
import com.heytap.nearx.tap.NetConfigEntity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class DynamicAreaHostTest {
    private val rig = CloudTestRig("area")

    @After
    fun tearDown() = rig.close()

    @Test
    fun resolvesTheTestHostInCnAndFallsBackToTheSeaHostElsewhere() {
        val cn = rig.start()
        // A started config in CN resolves its area host to the rig's own local server.
        assertEquals(rig.server.url, cn.configDownloader.areaHost.resolveHost())

        // same parts, country ID, not started: its host must not be fetched from here
        val id = with(cn) {
            // This config is assembled from the started config's parts, with only the country code
            // changed to "ID". It is never started, so resolving its host cannot reach the rig
            // server.
            CloudConfig(context, env, logger, 100, dataProviderFactory, entityConverterFactory, entityAdaptFactories,
                CopyOnWriteArrayList(), emptyList(), "area-id", "", settings.copy(countryCode = "ID"), false, false)
        }
        // The default network callback is registered on the new config before the host is
        // initialised against it.
        id.addService(INetworkCallback::class.java, INetworkCallback.DEFAULT)
        val host = DynamicAreaHost()
        host.initialize(id)
        assertTrue(AreaCode.SEA.host() == host.resolveHost()) // compared, never printed: the hosts stay hidden
    }

    @Test
    fun initialisesFromTheBundledHostTableAndRefreshesFromIt() {
        val config = rig.start()
        val tableId = config.proxyManager.configs.keys.single() // registered by the first refresh
        // The lambda passed to DynamicAreaHost sets this flag when the host falls back
        // (downgrades).
        var downgraded = false
        DynamicAreaHost { downgraded = true }.refreshHost(config, "CN", config.logger)
        assertTrue(downgraded) // no table yet

        // The table has code = tableId, version 1 and one row mapping "CN" to the rig server URL.
        // Saved as hardcode_<tableId> in the rig's resources folder, it becomes the bundled copy
        // that the single config source reads back.
        val table = JSONObject().put("code", tableId).put("version", 1)
            .put("rows", JSONArray().put(JSONObject().put("name", "CN").put("host", rig.server.url)))
        File(rig.resources, "hardcode_$tableId").writeText(table.toString())
        downgraded = false
        DynamicAreaHost { downgraded = true }.initialize(config)
        assertEquals(table.toString(), String(config.configSources.single().readBundledConfig()))

        CloudConfigStarter(config).run() // loads the bundled table; the update refreshes both hosts
        val service = config.proxyManager.getService(ConfigService::class.java, tableId)
        // The lookup "cn" finds the "CN" row, so names match without regard to case. "ID" has no
        // row, so it gives null.
        assertEquals(AreaEntity("CN", rig.server.url), service.findEntity("cn"))
        assertEquals(null, service.findEntity("ID"))
        // With the table present, neither initialise nor the update took the downgrade path.
        assertFalse(downgraded)
    }

    @Test
    fun networkComingBackRunsTheCheckThatFailed() {
        val net = NetConfigEntity.CONFIG_CODE
        // Version 1 of the net config is published first. The start below then fails its check
        // only because the URL points at a closed port.
        rig.server.publish(net, 1, 1, rows(mapOf("key" to "a")))
        System.setProperty(TestEnv.URL, "http://127.0.0.1:1") // nothing listens there
        val config = rig.start()

        System.setProperty(TestEnv.URL, rig.server.url)
        val manager = rig.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The shadow ConnectivityManager lists every registered callback. Calling onAvailable on
        // each simulates the network returning, now with the URL pointing at the rig server.
        shadowOf(manager).networkCallbacks.forEach { it.onAvailable(manager.activeNetwork!!) }
        // The test polls until the retried check has stored version 1 of the net config.
        CloudTestRig.await { config.dirConfig.configVersion(net, 0) == 1 }

        assertEquals(1, config.dirConfig.configVersion(net, 0))
        assertFalse(config.markReady()) // nothing waits any more
    }
}
