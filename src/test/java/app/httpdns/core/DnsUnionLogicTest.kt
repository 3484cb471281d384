/*
 * Drives the GSLB logic object the service holds, without going through lookups: parsing of
 * comma-separated IP lines, refreshing a host again after a refresh threw, and the rule deciding
 * whether an IpInfo may be used for a port, set and carrier.
 */
package app.httpdns.core

import app.httpdns.DnsRig
import app.httpdns.DnsRig.Companion.HOST
import app.httpdns.DnsRig.Companion.IP1
import okhttp3.httpdns.IpInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DnsUnionLogicTest {
    @Test
    fun ipLinesParse() = DnsRig().use { rig ->
        val logic = rig.service.gslbDnsLogic!!
        // A five-field line gives ip, ttl 60 and weight 7, and the set passed in is kept.
        val full = logic.parseIpInfo(HOST, "c", "set", "$IP1,60,7,0,0")!!
        assertEquals(listOf(IP1, 60L, 7, "set"), listOf(full.ip, full.ttl, full.weight, full.dnUnitSet))
        // With only two fields the given ttl is not used: the result has ttl 3600, weight 0 and no
        // set.
        val short = logic.parseIpInfo(HOST, "c", "set", "$IP1,60")!!
        assertEquals(listOf<Any?>(3600L, 0, null), listOf(short.ttl, short.weight, short.dnUnitSet))
        // A non-numeric ttl, or an empty line, yields null rather than an exception.
        assertNull(logic.parseIpInfo(HOST, "c", "set", "$IP1,soon,7,0,0"))
        assertNull(logic.parseIpInfo(HOST, "c", "set", ""))
    }

    @Test
    fun aRefreshThatThrowsReleasesItsHost() = DnsRig().use { rig ->
        val logic = rig.service.gslbDnsLogic!!
        // The pending interrupt makes refreshHost throw InterruptedException; the second call
        // returning true shows the host can be refreshed again after the throw.
        Thread.currentThread().interrupt()
        assertThrows(InterruptedException::class.java) { logic.refreshHost(HOST, true, true, true) }
        assertTrue(logic.refreshHost(HOST, false, true, true))
    }

    @Test
    fun ipIsUsableOnlyForItsPortCarrierAndSetWhenNotFailed() = DnsRig().use { rig ->
        with(rig.service.gslbDnsLogic!!) {
            val ip = IpInfo(HOST, 1, 60, "CMCC", IP1, port = 80, dnUnitSet = "s1")
            // Set and carrier compare without regard to case, and an empty requested set matches
            // any stored set.
            assertTrue(ip.isUsable(80, "S1", "cmcc"))
            assertTrue(ip.isUsable(80, "", "CMCC"))
            assertFalse(ip.isUsable(443, "s1", "CMCC"))
            assertFalse(ip.isUsable(80, "s2", "CMCC"))
            assertFalse(ip.isUsable(80, "s1", "other"))
            // A blank stored set matches whatever set is requested.
            assertTrue(IpInfo(HOST, 1, 60, "CMCC", IP1, port = 80, dnUnitSet = " ").isUsable(80, "s2", "CMCC"))
            // After markFailed (count 1, at the current time) the same IpInfo is rejected, even
            // for an exact port, set and carrier match.
            ip.markFailed(1, System.currentTimeMillis(), "refused")
            assertFalse(ip.isUsable(80, "s1", "CMCC"))
        }
    }
}
