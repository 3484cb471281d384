// Stand-ins for the network SDK's tap module: its config entities and the tracing, collector, cloud-observer and net-detector engines, which only keep the instance they are attached to.
package com.heytap.nearx.tap

import android.content.Context
import area.host.CloudConfig
import com.heytap.nearx.http.detector.NetworkDetectorManager
import com.heytap.nearx.taphttp.core.HeyCenter
import common.log.Logger
import java.util.concurrent.ConcurrentHashMap

class NetConfigEntity {
    companion object { const val CONFIG_CODE = "net_config" }
}

class TapConfigEntity {
    companion object { const val CONFIG_CODE = "tap_config" }
}

class AppTraceRegistry(val productId: String, val logger: Logger) {
    @Volatile var cloudConfig: CloudConfig? = null

    fun attach(config: CloudConfig) { cloudConfig = config }

    companion object {
        private val registries = ConcurrentHashMap<String, AppTraceRegistry>()
        fun get(productId: String, logger: Logger) = registries.getOrPut(productId) { AppTraceRegistry(productId, logger) }
    }
}

class Collector {
    @Volatile var cloudConfig: CloudConfig? = null

    fun attach(config: CloudConfig) { cloudConfig = config }
}

object CollectorFactory {
    private val collectors = ConcurrentHashMap<String, Collector>()
    fun get(productId: String) = collectors.getOrPut(productId) { Collector() }
}

class CloudObserver {
    @Volatile var cloudConfig: CloudConfig? = null
    @Volatile var center: HeyCenter? = null

    fun attach(config: CloudConfig, center: HeyCenter) { cloudConfig = config; this.center = center }
}

object CloudObserverFactory {
    private val observers = ConcurrentHashMap<String, CloudObserver>()
    fun get(productId: String) = observers.getOrPut(productId) { CloudObserver() }
}

object NetworkDetectorFactory {
    fun create(context: Context, productId: String, config: CloudConfig) = NetworkDetectorManager(context, productId, config)
}
