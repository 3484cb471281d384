/*
 * Holds the single AnalyticsTracker that getInstance hands out.
 */
package sdk.core.common.analytics

object Analytics {
    private val tracker = AnalyticsTracker()

    @JvmStatic
    fun getInstance() = tracker
}
