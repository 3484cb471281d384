package app.zeus.net

import android.content.Context
import app.util.common.NetUtils

/** The device's current network type ("wifi", "mobile" or ""). */
class NetworkState private constructor(val type: String) {
    companion object {
        @JvmStatic
        fun get(context: Context?) = NetworkState(context?.let { NetUtils.getNetworkTypeName(it) } ?: "")
    }
}
