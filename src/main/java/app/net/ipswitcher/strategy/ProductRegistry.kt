package app.net.ipswitcher.strategy

import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

object ProductRegistry {
    /** The IP switching state of each product id. */
    val instances = ConcurrentHashMap<String, WeakReference<ProductConfig>>()
}
