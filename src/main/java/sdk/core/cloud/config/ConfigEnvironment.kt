package sdk.core.cloud.config

import android.content.Context
import android.net.ConnectivityManager

object ConfigEnvironment {
    class NetworkState {
        companion object {
            /** "WIFI", "MOBILE" or another type name of the active network; "UNKNOWN" when none is connected. */
            @Suppress("DEPRECATION")
            fun networkType(context: Context): String {
                val info = (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
                return when {
                    // A network that is present but not connected also counts as UNKNOWN.
                    info == null || !info.isConnected -> "UNKNOWN"
                    // Any other type keeps its own name in upper case, so "mobile" becomes
                    // "MOBILE". "MOBILE" is used only when the name is null.
                    info.type == ConnectivityManager.TYPE_WIFI -> "WIFI"
                    else -> (info.typeName ?: "MOBILE").uppercase()
                }
            }
        }
    }
}
