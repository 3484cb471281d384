/*
 * Records a named custom event with string attributes for the cloud client.
 */
package app.cloudconfig.core.api

import android.content.Context

interface StatisticHandler {
    fun recordCustomEvent(context: Context, categoryId: String, eventId: String, map: Map<String, String>)
}
