/*
 * Registers one connectivity callback for any network. Each time a network is gained or lost, it
 * reads the current network type and passes it to every listener. CloudConfig shares this listener
 * list with its ConfigStateManager.
 */
package area.host

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import area.host.ConfigStateManager.NetworkListener
import sdk.core.cloud.config.ConfigEnvironment.NetworkState
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

class NetworkHolder(context: Context) {
    val monitor = NetworkMonitor(context)
}

/** Tells its listeners the network type whenever a network comes or goes. */
class NetworkMonitor(private val context: Context) {
    val listeners = CopyOnWriteArrayList<NetworkListener>()
    private val started = AtomicBoolean(false)

    fun start() {
        // compareAndSet lets only the first call register; every later call returns at once.
        if (!started.compareAndSet(false, true)) return
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        manager.registerNetworkCallback(NetworkRequest.Builder().build(), object : ConnectivityManager.NetworkCallback() {
            // Both events report the type read at that moment, not anything about the network
            // passed in.
            override fun onAvailable(network: Network) = changed()
            override fun onLost(network: Network) = changed()
        })
    }

    private fun changed() {
        val type = NetworkState.networkType(context)
        listeners.forEach { it.onNetworkChanged(type) }
    }
}
