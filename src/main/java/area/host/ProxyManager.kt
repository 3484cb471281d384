package area.host

import java.lang.reflect.Proxy
import java.util.concurrent.ConcurrentHashMap

/** Serves config interfaces: each call reads the config's rows and answers through the instance's adapters. */
class ProxyManager(private val config: CloudConfig) {
    /** Registered config ids with their types; each is checked for updates. */
    val configs = ConcurrentHashMap<String, Int>()

    fun register(service: Class<*>, configId: String, type: Int) {
        configs[configId] = type
    }

    fun <T> getService(service: Class<T>, configId: String): T =
        service.cast(Proxy.newProxyInstance(service.classLoader, arrayOf(service)) { _, method, args ->
            val rows = config.dataProviderFactory.create(config, configId, configs[configId] ?: 1).rows()
            // The first factory that returns an adapter for the method wins, so the order of the
            // factories decides.
            val adapter = config.entityAdaptFactories.firstNotNullOfOrNull { it.get(method, config.entityConverterFactory) }
                ?: throw IllegalArgumentException("no entity adapter for $method")
            adapter.adapt(rows, args)
        })
}
