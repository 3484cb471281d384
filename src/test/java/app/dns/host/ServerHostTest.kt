/*
 * Checks the server-host list lifecycle through lookups: the first lookup requests the list once
 * for the region, stores the local server's scheme, host and port in the dao and records an expiry
 * in prefs; a lookup before expiry reuses it and puts its host into HostList, and a lookup after
 * expiry requests it again.
 */
package app.dns.host

import app.httpdns.DnsRig
import app.httpdns.core.HostList
import app.httpdns.core.unit.DnsUnitStore
import localserver.HttpDnsServer.Answer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetAddress

@RunWith(RobolectricTestRunner::class)
class ServerHostTest {
    @Test
    fun serverListIsFetchedStoredUsedAndRefreshedWhenExpired() = DnsRig().use { rig ->
        HostList.hosts.clear()
        rig.server.listTtl = 2
        listOf("b.example.com", "c.example.com").forEach {
            rig.service.addWhiteHost(it)
            rig.server.hosts[it] = Answer(DnsUnitStore.defaultDnUnitSet, listOf(DnsRig.IP1))
        }
        val now = System.currentTimeMillis()
        rig.lookup()
        rig.flush()
        assertEquals(listOf("/getHttpDnsServerList?region=CN"), rig.requests("/getHttpDnsServerList"))
        val stored = rig.start.dao.queryServerHostList()!!.single()
        val loopback = InetAddress.getLoopbackAddress().hostAddress
        assertEquals("http://$loopback:${rig.server.url.substringAfterLast(':')}", "${stored.scheme}://${stored.host}:${stored.port}")
        val expiry = rig.prefs.getLong("server_host.expired_at${rig.server.url}", 0)
        // The stored expiry must be listTtl seconds, 2000 ms, after some moment between the start
        // of the lookup and now.
        assertTrue(expiry in now + 2000..System.currentTimeMillis() + 2000)
        rig.lookup("b.example.com")
        assertTrue(HostList.hosts.contains(loopback))
        rig.flush()
        assertEquals(1, rig.requests("/getHttpDnsServerList").size)
        // Sleeps until 100 ms past the stored expiry; maxOf keeps the argument non-negative, since
        // Thread.sleep rejects a negative value.
        Thread.sleep(maxOf(0, expiry - System.currentTimeMillis() + 100))
        rig.lookup("c.example.com")
        rig.flush()
        assertEquals(2, rig.requests("/getHttpDnsServerList").size)
    }
}
