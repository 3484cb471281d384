package app.net.ipswitcher.strategy

/** Puts loaded strategies into their product's state. */
class IpStrategyCallback(private val config: ProductConfig) : (List<IpStrategy>) -> Unit {
    override fun invoke(list: List<IpStrategy>) = list.forEach { config.strategies[it.host] = it }
}
