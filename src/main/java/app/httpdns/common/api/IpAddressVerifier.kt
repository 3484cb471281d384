package app.httpdns.common.api

/** A service that tells literal IP addresses apart from host names. */
interface IpAddressVerifier {
    fun verifyAsIpAddress(host: String): Boolean
}
