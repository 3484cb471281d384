// Stand-in for the network SDK's ServerHostInfo (com.heytap.httpdns.serverHost): one HTTP DNS server of a preset host (row of server_host).
package com.heytap.httpdns.serverHost

import app.httpdns.common.time.TimeSource

class ServerHostInfo(
    var presetHost: String,
    var carrier: String,
    var scheme: String? = null,
    var host: String? = null,
    var port: Int = 0,
    var expiredAt: Long = 0,
    var weight: Int = 0
) {
    fun isValid(): Boolean = !scheme.isNullOrEmpty() && !host.isNullOrEmpty() && port > 0 && weight > 0

    fun isExpired(): Boolean = expiredAt < TimeSource.now()

    fun isMatched(presetHost: String?, carrier: String?): Boolean =
        presetHost.equals(this.presetHost, true) && carrier != null && carrier.equals(this.carrier, true)

    override fun toString() = "ServerHostInfo($scheme://$host:$port, presetHost=$presetHost, carrier=$carrier, expiredAt=$expiredAt)"
}
