package app.cloudconfig.net

/** The app's switch for the cloud client's networking. */
interface INetworkCallback {
    fun isNetworkAvailable(): Boolean

    companion object {
        /** Networking on. */
        val DEFAULT: INetworkCallback = object : INetworkCallback {
            // Always true, so networking is never turned off.
            override fun isNetworkAvailable() = true
        }
    }
}
