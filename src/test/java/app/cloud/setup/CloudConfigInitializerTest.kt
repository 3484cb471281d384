/*
 * Robolectric tests of CloudConfigStart through CloudTestRig, for product "initializer". Each test
 * publishes rows for NetConfigEntity's config code on the local server, starts the cloud config,
 * and checks the resulting instance. They cover the registered services and header hooks, a second
 * start on the same product, and a later response that triggers a new check.
 */
package app.cloud.setup

import app.cloud.setup.CloudTestRig.Companion.idle
import app.cloud.setup.CloudTestRig.Companion.rows
import app.cloudconfig.core.AreaHost
import app.cloudconfig.core.retry.RetryPolicyImpl
import app.net.core.http.HttpRequest
import app.net.core.http.HttpRequestService
import com.heytap.nearx.tap.NetConfigEntity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import sdk.core.cloud.config.retry.IRetryPolicy
import sdk.core.cloud.net.HttpClient

@RunWith(RobolectricTestRunner::class)
class CloudConfigInitializerTest {
    /**
     * JUnit builds a new test object for every test, so each test gets its own server and
     * temporary resources directory.
     */
    private val rig = CloudTestRig("initializer")
    private val net = NetConfigEntity.CONFIG_CODE

    /**
     * Stops the server and deletes the temporary directory after each test.
     */
    @After
    fun tearDown() = rig.close()

    private fun rowsOf(config: area.host.CloudConfig, code: String) = config.dataProviderFactory.create(config, code, 1).rows()

    @Test
    fun startBuildsAnInstanceThatRegistersItsPartsAndFetchesItsConfigs() {
        // The second argument is the version that configVersion later reports; the third test
        // publishes 2 and reads back 2.
        rig.server.publish(net, 1, 1, rows(mapOf("key" to "timeout", "value" to "30")))
        val config = rig.start()

        assertTrue(config.getService(HttpClient::class.java) is HttpRequestAdapter)
        assertTrue(config.getService(area.host.api.AreaHost::class.java) is AreaHost)
        assertTrue(config.getService(IRetryPolicy::class.java) is RetryPolicyImpl)
        // The config entry is the code paired with the published version 1.
        assertEquals(net to 1, config.getConfig(NetConfigEntity::class.java))
        assertTrue(rig.center.requestHeaderHandlers.single() is RequestHeaderHandle)
        assertTrue(rig.center.responseHeaderInterceptors.single() is ResponseHeaderInterceptor)
        // The rig passes " cn ", so the start trims and upper-cases the country code.
        assertEquals("CN", config.settings.countryCode)
        // The stored row gains an _id of "1" next to the published columns.
        assertEquals(listOf(mapOf("_id" to "1", "key" to "timeout", "value" to "30")), rowsOf(config, net))
    }

    @Test
    fun secondRunReusesTheInstanceWarnsAndFetchesAgain() {
        rig.server.publish(net, 1, 1, rows(mapOf("key" to "a")))
        val first = rig.start()
        // Clearing the log here leaves only the second start's warnings to inspect.
        ShadowLog.clear()
        val second = rig.start()

        assertSame(first, second)
        val warnings = ShadowLog.getLogs().map { it.msg }
        assertTrue(warnings.any { it.startsWith("you have reset httpClient") })
        assertTrue(warnings.any { it.startsWith("you have reset ExceptionHandler") })
        assertEquals(2, rig.server.checks.get()) // reuse drops the stored versions and checks again: no duplicate
        // A null means no error status was logged for this code, or that an update cleared it.
        assertEquals(null, CloudTestRig.errors()[net])
        assertEquals(1, second.dirConfig.configVersion(net, 0))
    }

    @Test
    fun aResponseAnnouncingANewerConfigVersionStartsACheck() {
        rig.server.publish(net, 1, 1, rows(mapOf("key" to "a")))
        val config = rig.start()
        // Version 2 is published after start, so the instance can learn of it only through a later
        // response.
        rig.server.publish(net, 2, 1, rows(mapOf("key" to "b")))

        // An unrelated download request through the same HeyCenter. Its response announces the
        // newer version, and idle waits for the resulting check on the cloud queue.
        HttpRequestService(rig.center).doRequest(HttpRequest(rig.server.url + "/download/x", emptyMap(), emptyMap(), emptyMap(), null))
        idle()

        assertEquals(2, config.dirConfig.configVersion(net, 0))
        assertEquals("b", rowsOf(config, net).single()["key"])
    }
}
