package sdk.core.cloud.config.stat

import android.content.Context
import sdk.core.cloud.config.ConfigEnvironment.NetworkState

/**
 * Outcome of one item's download: 0 started, 1 downloaded and verified, 2 unpacked; negative on failure
 * (-4 download, -6 signature, -7 unpack, -9 exception, -12 Wi-Fi only). [onUpdated] gets the unpacked path.
 */
class TaskStat(private val code: String, private val version: Int, private val type: Int, private val onUpdated: (String) -> Unit) {
    @JvmField
    var statusCode = 0

    @JvmField
    var message: String? = null

    /**
     * Overrides any earlier code; the message is the exception's text.
     */
    fun onException(e: Throwable) {
        statusCode = -9
        message = e.toString()
    }

    /**
     * This is the only place that sets UNPACKED, so isSuccess is true only after an unpack task
     * has called it. The code is set before onUpdated runs.
     */
    fun onUnpacked(path: String) {
        statusCode = UNPACKED
        onUpdated(path)
    }

    fun isSuccess() = statusCode == UNPACKED

    /**
     * Every value is a string, and a null message becomes "".
     */
    fun toMap(context: Context): Map<String, String> = mapOf(
        "config_code" to code, "config_version" to "$version", "config_type" to "$type",
        "status" to "$statusCode", "message" to message.orEmpty(), "net_type" to NetworkState.networkType(context)
    )

    companion object {
        const val UNPACKED = 2
    }
}
