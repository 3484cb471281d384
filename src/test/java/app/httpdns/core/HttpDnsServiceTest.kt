/*
 * Tests the service as the starter wires it into the center. It covers the interceptors and header
 * hooks the service registers, its white list, the request headers built from a cached answer or a
 * forced local-DNS flag, and the three cache outcomes of a white-host lookup against /v2/d. It
 * also covers how connect results mark IPs and trigger refetches, and which reported HTTP results
 * reach an AllNet listener. Each test builds its own DnsRig into the lateinit field, and the
 * @After method closes it.
 */
package app.httpdns.core

import android.util.Base64
import app.httpdns.DnsRig
import app.httpdns.core.stat.DnsQuery
import app.httpdns.base.DnsRequest
import app.httpdns.base.RealInterceptorChain
import app.httpdns.DnsRig.Companion.HOST
import app.httpdns.DnsRig.Companion.IP1
import app.httpdns.DnsRig.Companion.IP2
import app.httpdns.core.allnet.AllNetConfig
import app.httpdns.core.unit.DnsUnitStore
import localserver.HttpDnsServer.Answer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class HttpDnsServiceTest {
    /**
     * Every test has to assign this before anything else, because close reads it after each test.
     */
    private lateinit var rig: DnsRig

    @After
    fun close() = rig.close()

    @Test
    fun setupHooksServiceIntoHeyCenter() {
        rig = DnsRig()
        with(rig.start.heyCenter) {
            // Only two lookup interceptors are registered, LookupInterceptor first and
            // DnsCombineInterceptor second.
            assertEquals(listOf("LookupInterceptor", "DnsCombineInterceptor"), lookupInterceptors.map { it.javaClass.simpleName })
            assertEquals(1, requestHeaderHandlers.size)
            assertEquals(1, responseHeaderInterceptors.size)
        }
        // HOST is white because the config's dnList holds it; any other host becomes white only
        // through addWhiteHost.
        assertTrue(rig.service.isWhiteHost(HOST))
        assertFalse(rig.service.isWhiteHost("b.example.com"))
        rig.service.addWhiteHost("b.example.com")
        assertTrue(rig.service.isWhiteHost("b.example.com"))
    }

    @Test
    fun requestHeaders() {
        rig = DnsRig()
        // Before any lookup the set header is already present, but empty.
        assertEquals("", rig.headers()["TAP-SET"])
        rig.server.hosts[HOST] = Answer("set_a", listOf(IP1))
        rig.lookup()
        val headers = rig.headers()
        assertEquals("set_a", headers["TAP-SET"])
        assertEquals("0,0", headers["TAP-GSLB"])
        assertNull(headers["LOCAL-DNS"])
        val data = String(Base64.decode(headers["Route-Data"], Base64.NO_WRAP)).split('\u0001')
        assertEquals(listOf("1", "app1", rig.start.heyCenter.context.packageName), listOf(data[0], data[2], data[4]))
        // The per-host prefs flag gslb_force_local_dns_<host> switches the headers to local DNS:
        // the set header disappears and LOCAL-DNS becomes 1.
        rig.prefs.edit().putBoolean("gslb_force_local_dns_$HOST", true).apply()
        val forced = rig.headers()
        assertNull(forced["TAP-SET"])
        assertEquals("1", forced["LOCAL-DNS"])
        // A URL with no host yields an empty header map.
        assertTrue(rig.headers("no-host").isEmpty())
    }

    @Test
    fun lookupOfWhiteHostThroughV2dAndUnitCache() {
        rig = DnsRig()
        // a host flagged as not white-listed skips the unit path (AllNet is off): local DNS
        val flagged = DnsRequest(DnsQuery(HOST, null), "http://$HOST/").apply { putBoolean("CODE_HOST_NOT_IN_WHITE_LIST", true) }
        // Index 1 starts the chain at DnsCombineInterceptor, the second registered interceptor;
        // the flagged request comes back with no IPs.
        assertTrue(RealInterceptorChain(rig.start.heyCenter.lookupInterceptors, 1, flagged).proceed(flagged).ipList.isEmpty())
        assertEquals(setOf(IP1, IP2), rig.lookup().toSet())
        val query = rig.requests("/v2/d").single()
        // The first query asks for the default set with refreshSet=true in region CN; the query
        // string doubles as the failure message.
        assertTrue(query, listOf("dn=$HOST", "set=${DnsUnitStore.defaultDnUnitSet}", "refreshSet=true", "region=CN").all { it in query })
        // The set from the answer is stored in the dao for HOST.
        assertEquals(DnsUnitStore.defaultDnUnitSet, rig.start.dao.getDnUnitSet(HOST, "").single().dnUnitSet)
        // code 0: the IP last connected to, from the cache
        rig.service.onConnectResult(HOST, null, IP2, true, "")
        assertEquals(listOf(IP2), rig.lookup())
        assertEquals(1, rig.requests("/v2/d").size)
        // code 1: no usable IP left, fetched at once (the refresh queued by the failures waits)
        val gate = CountDownLatch(1)
        // This occupies the only executor thread until countDown, so any refresh queued by the
        // failures stays behind it; the new IP below can then only come from a fetch made inside
        // lookup.
        rig.executor.execute { gate.await() }
        listOf(IP1, IP2).forEach { rig.service.onConnectResult(HOST, null, it, false, "refused") }
        rig.server.hosts[HOST] = Answer(DnsUnitStore.defaultDnUnitSet, listOf("198.51.100.9"))
        assertEquals(listOf("198.51.100.9"), rig.lookup())
        assertTrue(rig.requests("/v2/d").last().contains("refreshSet=true"))
        gate.countDown()
        // code 2: only expired IPs: returned while they are refreshed in the background
        rig.service.addWhiteHost("old.example.com")
        // A one-second ttl followed by a 1100 ms sleep leaves the cached entry expired, yet it is
        // still returned.
        rig.server.hosts["old.example.com"] = Answer(DnsUnitStore.defaultDnUnitSet, listOf(IP1), ttl = 1)
        rig.lookup("old.example.com")
        Thread.sleep(1100)
        assertEquals(listOf(IP1), rig.lookup("old.example.com"))
        // The flush lets the background refresh run, which shows up as a second request for the
        // host with refreshSet=false.
        rig.flush()
        assertEquals(2, rig.requests("/v2/d?dn=old.example.com").size)
        assertTrue(rig.requests("/v2/d?dn=old.example.com").last().contains("refreshSet=false"))
    }

    @Test
    fun connectFailureMarksIpAndRefreshesWhenNoneIsLeft() {
        rig = DnsRig()
        rig.lookup()
        // One failure marks IP1, storing its message on the port-80 entry, and lookups skip IP1
        // while IP2 is still usable.
        rig.service.onConnectResult(HOST, null, IP1, false, "refused")
        rig.flush()
        assertEquals(listOf(IP2), rig.lookup())
        val stored = rig.start.dao.queryAddressInfo(HOST, "")!!.ipList.single { it.ip == IP1 && it.port == 80 }
        assertEquals("refused", stored.failMsg)
        // The answer is changed before the last usable IP fails, so the refresh that failure
        // queues brings in the new address; it is the second /v2/d request.
        rig.server.hosts[HOST] = Answer(DnsUnitStore.defaultDnUnitSet, listOf("198.51.100.9"))
        rig.service.onConnectResult(HOST, null, IP2, false, "refused")
        rig.flush()
        assertEquals(2, rig.requests("/v2/d").size)
        assertEquals(listOf("198.51.100.9"), rig.lookup())
    }

    @Test
    fun dnsTypeOfAWhiteHostAndTheReportsNetTypeFilter() {
        val results = mutableListOf<DnsResult>()
        // With AllNet enabled, the listener collects every DnsResult the service hands out.
        rig = DnsRig(AllNetConfig(enable = true, resultListener = { _, _, result -> results += result }))
        assertEquals(1, rig.service.getDnsType(HOST))
        // Two reports differ only in the third argument, 1 and then 2; only the report with 2
        // reaches the listener, carrying its error text and success false.
        rig.service.reportHttpResult("https://b.example.com/", IP1, 1, true, false, "ignored")
        rig.service.reportHttpResult("https://b.example.com/", IP1, 2, true, false, "timeout")
        assertEquals(listOf("timeout"), results.map { it.errorDetailInfo })
        assertFalse(results.single().success)
    }
}
