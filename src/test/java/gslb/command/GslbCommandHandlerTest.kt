/*
 * Checks how the DNS service reacts to TAP-GSLB header values sent through DnsRig.gslb, written as
 * ';'-separated commands of the form number,version with optional extra fields. Results are read
 * from the host version in the GSLB helper, the per-host force-local-DNS preference, the /v2/d
 * requests recorded by the rig's server and the TAP-GSLB header the client sends back.
 */
package gslb.command

import app.httpdns.DnsRig
import app.httpdns.DnsRig.Companion.HOST
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GslbCommandHandlerTest {
    /**
     * The per-host flag kept in prefs, false when unset.
     */
    private fun DnsRig.forced() = prefs.getBoolean("gslb_force_local_dns_$HOST", false)

    @Test
    fun commandsOneToSixFromTapGslbHeader() = DnsRig().use { rig ->
        rig.lookup()
        val handler = rig.service.getGslbHelper()
        // Command 2 at version 5 forces local DNS for HOST, after which lookup() returns no
        // addresses.
        rig.gslb("2,5")
        assertTrue(rig.forced())
        assertEquals(5L, handler.getHostVersion(HOST))
        assertTrue(rig.lookup().isEmpty())
        // Within one value, 6 clears the flag and 3 at version 7 triggers a /v2/d request with
        // refreshSet=false.
        rig.gslb("6,6;3,7")
        assertFalse(rig.forced())
        assertEquals(7L, handler.getHostVersion(HOST))
        assertTrue(rig.requests("/v2/d").last().contains("refreshSet=false"))
        // Command 4 passes its third field on as set=set_b.
        rig.gslb("4,9,set_b,x,y")
        assertEquals(9L, handler.getHostVersion(HOST))
        assertTrue(rig.requests("/v2/d").last().contains("set=set_b"))
        rig.gslb("1,10")
        assertEquals(10L, handler.getHostVersion(HOST))
        assertTrue(rig.requests("/v2/d").last().contains("refreshSet=true"))
        // The first lookup plus the requests triggered by 3, 4 and 1 make four.
        assertEquals(4, rig.requests("/v2/d").size)
        rig.service.addWhiteHost("b.example.com")
        // Command 5 sets the global version to 3 and removes the added white host.
        rig.gslb("5,3")
        assertEquals(3L, handler.globalVersion)
        assertFalse(rig.service.isWhiteHost("b.example.com"))
        // The client's header carries the host version and then the global version: 10 and 3.
        assertEquals("10,3", rig.headers()["TAP-GSLB"])
    }

    @Test
    fun commandsRunInVersionOrderOnlyWhenNewerAndForWhiteHosts() = DnsRig().use { rig ->
        val handler = rig.service.getGslbHelper()
        rig.gslb("3,4")
        // Neither 1 at version 4, which is not newer than the stored 4, nor 3 at version 2 takes
        // effect: the version stays 4 and no request is added.
        rig.gslb("1,4;3,2")
        assertEquals(4L, handler.getHostVersion(HOST))
        assertEquals(1, rig.requests("/v2/d").size)
        // Commands run in version order, so 2 at 11 runs first; afterwards the host is forced to
        // local DNS, its version reads 11 and no /v2/d request is added.
        rig.gslb("3,12;2,11")
        assertTrue(rig.forced())
        assertEquals(11L, handler.getHostVersion(HOST))
        assertEquals(1, rig.requests("/v2/d").size)
        // x,13 has no numeric command; the 6,14 that follows still clears the flag.
        rig.gslb("x,13")
        rig.gslb("6,14")
        assertFalse(rig.forced())
        // b.example.com is not a white host here, so this command changes neither its version nor
        // its flag.
        rig.gslb("2,1", host = "b.example.com")
        assertEquals(0L, handler.getHostVersion("b.example.com"))
        assertFalse(rig.prefs.getBoolean("gslb_force_local_dns_b.example.com", false))
    }
}
