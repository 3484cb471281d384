package app.net.ipswitcher.strategy

import app.net.ipswitcher.ConnectStatListener
import area.host.CloudConfig
import com.heytap.common.Logger
import com.heytap.nearx.taphttp.core.HeyCenter
import java.util.concurrent.ConcurrentHashMap

/** A product's IP switching state: the host strategies of its IPv6 config and the last address connected to. */
class ProductConfig(heyCenter: HeyCenter, cloudConfig: CloudConfig) : ConnectStatListener.IpReporter {
    @Volatile
    var loaded = false
    val logger: Logger = heyCenter.logger
    val tag = "IpSwitcher(${cloudConfig.productId})"
    val hostDao = IpStrategyDao(cloudConfig)

    /** Strategy per host. */
    val strategies = ConcurrentHashMap<String, IpStrategy>()

    @Volatile
    var lastAddress = ""
        private set

    override fun reportAddress(address: String) {
        lastAddress = address
        logger.d(tag, "connected to $address")
    }
}
