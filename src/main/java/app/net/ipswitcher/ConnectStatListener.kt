package app.net.ipswitcher

import area.host.CloudConfig
import com.heytap.nearx.taphttp.core.HeyCenter

/** The IP switcher of a product: follows the connections made through a HeyCenter. */
interface ConnectStatListener {
    fun init(cloudConfigCtrl: CloudConfig, heytapCenter: HeyCenter, productId: String)

    /** Takes the addresses connected to. */
    interface IpReporter {
        fun reportAddress(address: String)
    }
}
