/*
 * Passes the IP address of each finished connection to a per-product IP strategy config and to a
 * statistics reporter. init registers the listener and finds or creates the ProductConfig that
 * listeners of one productId share, using a registry of weak references. For that config it starts
 * a one-time database load of strategy configs, and it also builds the StatReporter. onEvent reads
 * both fields and reports nothing through either one until init has set it.
 */
package app.net.ipswitcher

import app.net.common.HeyEvent
import app.net.common.api.HeyCall
import app.net.common.api.HeyEventListener
import area.host.CloudConfig
import app.net.core.cloud.task.ConfigLoader
import app.net.ipswitcher.strategy.IpStrategyCallback
import app.net.ipswitcher.strategy.ProductConfig
import app.net.ipswitcher.strategy.ProductRegistry
import com.heytap.nearx.taphttp.core.HeyCenter
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import com.heytap.nearx.taphttp.statitics.StatisticCallback
import java.lang.ref.WeakReference
import java.net.InetSocketAddress

internal class DnsConnectListener : HeyEventListener, ConnectStatListener {

    override fun init(cloudConfigCtrl: CloudConfig, heytapCenter: HeyCenter, productId: String) {
        heytapCenter.registerEvent(this)

        if (productId.isBlank()) throw IllegalArgumentException("productId can not be blank!")

        val registry = ProductRegistry.instances
        // Looked up and stored under the registry's lock, so listeners of one productId share one config.
        val instance = synchronized(registry) {
            var ref = registry[productId]
            var instance = ref?.get()
            // A new config is created when there is no entry or its weak reference has been
            // cleared, and it replaces the old entry.
            if (instance == null || ref == null) {
                instance = ProductConfig(heytapCenter, cloudConfigCtrl)
                registry[productId] = WeakReference(instance)
            }
            instance
        }
        instance.apply {
            // The unlocked check skips the lock once loading has started; the second check inside
            // the lock lets only one caller set loaded and start the load.
            if (!loaded) {
                // 只从数据库加载一次
                synchronized(this) {
                    if (loaded) return@apply
                    loaded = true
                }
                logger.debug(
                    tag,
                    "load ip strategy configs from db.."
                )
                // The query runs on ConfigLoader's IO thread, and an IpStrategyCallback built on
                // this config receives the results.
                hostDao.queryAll().runOn(ConfigLoader.ioThread).observe(IpStrategyCallback(this))
            }
        }
        ipCache = instance
        val callback = heytapCenter.getComponent(StatisticCallback::class.java)
        statReporter = StatReporter(
            heytapCenter.context,
            HttpStatHelper.APP_CODE, callback, heytapCenter.logger)
    }

    override fun onEvent(event: HeyEvent, call: HeyCall, vararg obj: Any) {
        when (event) {
            HeyEvent.CONNECT_END -> {
                // Ignored unless the first argument is a socket address; an address that was not
                // resolved yields an empty host string.
                if (obj.isEmpty() || obj[0] !is InetSocketAddress) return
                val socketAddress = obj[0] as InetSocketAddress
                val host = socketAddress.address?.hostAddress ?: ""
                ipCache?.reportAddress(host)

                statReporter?.let {
                    val name = socketAddress.address?.hostName ?: ""
                    it.report(
                        "10002", "host" to name,
                        "address" to host
                    )
                }
            }
        }
    }

    /**
     * Volatile because init and onEvent may run on different threads, so a reference written in
     * init is seen by later events.
     */
    @Volatile
    private var statReporter:StatReporter? = null
    @Volatile
    private var ipCache: ConnectStatListener.IpReporter? = null
}
