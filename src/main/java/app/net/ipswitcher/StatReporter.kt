package app.net.ipswitcher

import android.content.Context
import com.heytap.common.Logger
import com.heytap.nearx.taphttp.statitics.StatisticCallback

/** Sends the IP switcher's events to the app's statistics callback; logs them when there is none. */
class StatReporter(private val context: Context, private val appCode: Int, private val callback: StatisticCallback?, private val logger: Logger?) {
    fun report(eventId: String, vararg pairs: Pair<String, String>) {
        val map = mapOf(*pairs)
        callback?.recordCustomEvent(context, appCode, CATEGORY, eventId, map) ?: logger?.d("StatReporter", "$eventId $map")
    }

    companion object {
        const val CATEGORY = "10000"
    }
}
