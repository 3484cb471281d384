/*
 * Maps entity classes to a config code and type for the cloud client, with type 1 for every class
 * known here. DefaultFactory knows the net and tap entities and hands any other class to
 * ConfigFactory.DEFAULT, which throws IllegalArgumentException. Each subclass checks its own extra
 * class first and defers to super. ProxyTranceFactory therefore tries IPv6, then trace, then the
 * defaults.
 */
package app.cloud.setup

import app.cloudconfig.core.api.ConfigFactory
import app.ipv6.config.Ipv6ConfigEntity
import com.heytap.nearx.okhttp.extension.AppTraceConfig
import com.heytap.nearx.okhttp.extension.IPv6Config
import com.heytap.nearx.okhttp.trace.TraceConfigEntity
import com.heytap.nearx.tap.NetConfigEntity
import com.heytap.nearx.tap.TapConfigEntity

/** The network SDK's own config entities; each is a database config (type 1). */
open class DefaultFactory : ConfigFactory {
    /**
     * when compares classes for equality, so a subclass of a listed entity falls through to the
     * default and throws.
     */
    override fun configInfo(service: Class<*>): Pair<String, Int> = when (service) {
        NetConfigEntity::class.java -> NetConfigEntity.CONFIG_CODE to 1
        TapConfigEntity::class.java -> TapConfigEntity.CONFIG_CODE to 1
        else -> ConfigFactory.DEFAULT.configInfo(service)
    }
}

/** Adds the app-trace entity. */
open class TraceFactory(private val trace: AppTraceConfig) : DefaultFactory() {
    /**
     * The trace code comes from the AppTraceConfig given to this factory.
     */
    override fun configInfo(service: Class<*>) =
        if (service == TraceConfigEntity::class.java) trace.configCode to 1 else super.configInfo(service)
}

/** Adds the IPv6 switcher's entity. */
class ProxyFactory(private val ipv6: IPv6Config) : DefaultFactory() {
    override fun configInfo(service: Class<*>) =
        if (service == Ipv6ConfigEntity::class.java) ipv6.configCode to 1 else super.configInfo(service)
}

/** Adds the IPv6 switcher's and the app-trace entities. */
class ProxyTranceFactory(private val ipv6: IPv6Config, trace: AppTraceConfig) : TraceFactory(trace) {
    /**
     * IPv6 is checked here; trace and the defaults come from TraceFactory.
     */
    override fun configInfo(service: Class<*>) =
        if (service == Ipv6ConfigEntity::class.java) ipv6.configCode to 1 else super.configInfo(service)
}
