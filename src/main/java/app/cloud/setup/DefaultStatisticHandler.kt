/*
 * Forwards cloud-client statistics events to StatConfig's callback, tagged with
 * HttpStatHelper.APP_CODE.
 */
package app.cloud.setup

import android.content.Context
import app.cloudconfig.core.api.StatisticHandler
import com.heytap.nearx.okhttp.extension.StatConfig
import com.heytap.nearx.taphttp.statitics.HttpStatHelper

/** Hands the cloud client's events to the app's statistics callback. */
class DefaultStatisticHandler(private val statConfig: StatConfig) : StatisticHandler {
    override fun recordCustomEvent(context: Context, categoryId: String, eventId: String, map: Map<String, String>) {
        // With no callback set, the safe call drops the event.
        statConfig.statisticCallback?.recordCustomEvent(context, HttpStatHelper.APP_CODE, categoryId, eventId, map)
    }
}
