package app.httpdns

import app.httpdns.core.DnsEnvType

/**
 * Every type other than RELEASE counts as debug, TEST included.
 */
fun DnsEnvType.isDebug(): Boolean = this != DnsEnvType.RELEASE
