/*
 * Exercises NetUtils helpers in Robolectric on fixed inputs and prints each result. The inputs
 * cover IP and host checks on an IPv4 address, an IPv6 address and a host name. They also cover
 * weight sorting of three IpInfo entries, URL building from named parts, IPv4 bytes as hex, the
 * network type name and md5.
 */
package app.util.common

import okhttp3.httpdns.IpInfo
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Calls a few NetUtils jobs on made-up input and prints what they give. */
@RunWith(RobolectricTestRunner::class)
class NetUtilsExample {
    @Test fun run() {
        for (ip in listOf("10.0.0.8", "2001:db8::1", "example.com")) {
            println("$ip: ip=${NetUtils.isValidIp(ip)} v4=${NetUtils.isIpv4(ip)} v6=${NetUtils.isIpv6(ip)} host=${NetUtils.isValidHost(ip)}")
        }
        val ips = listOf(5, 50, 500).mapIndexed { i, w -> IpInfo("example.com", 1, 60, "", "10.0.0.${i + 1}", weight = w) }
        // The lambda passed to sortIpsByWeight gives 0 for every call.
        println("by weight: " + NetUtils.sortIpsByWeight(ips.toMutableList()) { 0 }.map { it.ip })
        // The "dn" value holds a space, so the output shows how buildUrl treats it.
        println("url: " + NetUtils.buildUrl(mapOf("scheme" to "https", "host" to "example.com", "path" to "/v2/d", "dn" to "a b")))
        println("10.1.2.3 as hex: " + NetUtils.hexify(NetUtils.ipv4ToBytes("10.1.2.3")))
        println("network: " + NetUtils.getNetworkTypeName(RuntimeEnvironment.getApplication()))
        println("md5(abc): '" + NetUtils.md5("abc") + "' (its algorithm name is blank)")
    }
}
