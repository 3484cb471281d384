/*
 * Checks that connections made through the cloud test rig's center are reported by the switcher
 * product's listener. A statistic callback registered on the center collects each custom event
 * with its map. After a further config round, both the switcher instance in ProductRegistry and
 * the first event 10002 must carry the loopback address.
 */
package app.net.ipswitcher

import android.content.Context
import app.cloud.setup.CloudTestRig
import app.cloud.setup.CloudTestRig.Companion.idle
import app.net.ipswitcher.strategy.ProductRegistry
import com.heytap.nearx.taphttp.statitics.StatisticCallback
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class DnsConnectListenerTest {
    /**
     * The product name switcher is also the key used in ProductRegistry below.
     */
    private val rig = CloudTestRig("switcher")

    @After
    fun tearDown() = rig.close()

    @Test
    fun reportsTheAddressOfEachConnectionMadeThroughTheCenter() {
        val events = CopyOnWriteArrayList<Pair<String, Map<String, String>>>()
        rig.center.regComponent(StatisticCallback::class.java, object : StatisticCallback {
            override fun recordCustomEvent(context: Context, appId: Int, categoryId: String, eventId: String, map: Map<String, String>) {
                events += eventId to map
            }
        })
        val config = rig.start(rig.heyConfig(all = true)) // the IPv6 switcher is on
        // Events from the first start are dropped, so the assertions only see the reset round.
        events.clear()
        config.reset() // one more round, surely after the listener registered
        idle()

        assertEquals("127.0.0.1", ProductRegistry.instances["switcher"]!!.get()!!.lastAddress)
        // first throws if no event 10002 was recorded, which fails the test.
        assertEquals("127.0.0.1", events.first { it.first == "10002" }.second["address"])
    }
}
