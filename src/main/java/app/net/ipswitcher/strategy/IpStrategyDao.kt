package app.net.ipswitcher.strategy

import app.ipv6.config.Ipv6ConfigEntity
import area.host.CloudConfig
import java.util.concurrent.Executor

/** How connections to [host] pick their IP family. */
data class IpStrategy(val host: String, val strategy: String)

/** The strategies stored in the product's IPv6 config. */
class IpStrategyDao(private val config: CloudConfig) {
    fun queryAll(): Query<List<IpStrategy>> = Query {
        val code = config.getConfig(Ipv6ConfigEntity::class.java).first
        config.dataProviderFactory.create(config, code, 1).rows().map { IpStrategy(it["host"].orEmpty(), it["strategy"].orEmpty()) }
    }
}

/** A query that runs on an executor and hands its result to an observer. */
class Query<T>(private val block: () -> T) {
    private var executor = Executor { it.run() }

    fun runOn(executor: Executor) = apply { this.executor = executor }

    fun observe(callback: (T) -> Unit) = executor.execute { callback(block()) }
}
