package app.dns.host

import app.httpdns.core.DnsEnvironment

/** The preset HTTP DNS server of an environment (a base URL with scheme), set by DnsEnvironment.presetHost. */
object DefaultServerHost {
    /** No server is built in: the environment names it. */
    const val DEFAULT_HOST = ""

    /**
     * The environment's own value, returned as it is.
     */
    fun presetHost(env: DnsEnvironment): String = env.presetHost

    /**
     * Always DEFAULT_HOST, whatever the environment.
     */
    fun hostLabel(env: DnsEnvironment): String = DEFAULT_HOST
}
