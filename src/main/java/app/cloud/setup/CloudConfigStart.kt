package app.cloud.setup

import app.net.ipswitcher.DnsConnectListener
import com.heytap.nearx.okhttp.extension.HeyConfig
import com.heytap.nearx.taphttp.core.HeyCenter
import common.log.Logger

/** Starts the cloud-config client of [HeyConfig.cloudProductId] on a HeyCenter, with a DnsConnectListener as its IP switcher. */
object CloudConfigStart {
    @JvmStatic
    fun start(config: HeyConfig, center: HeyCenter) =
        CloudConfigInitializer(config, center, DnsConnectListener(), Logger(config.logLevel, "CloudConfigStart")).run()
}
