package app.httpdns.core

import java.util.concurrent.CopyOnWriteArrayList

/** Tells listeners that a host has new IPs, so connections to its old addresses can be dropped. */
object HostChangeNotifier {
    @JvmField
    val listeners = CopyOnWriteArrayList<(String, List<String>) -> Unit>()

    fun notifyHostChange(host: String, ips: List<String>) {
        listeners.forEach { it(host, ips) }
    }
}
