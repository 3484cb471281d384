package app.zeus.report

import com.bytedance.pangle.log.ZeusLogger
import org.json.JSONObject

/** Default reporter of plugin events: writes each event to the log. */
class EventReporter {
    companion object {
        @Volatile
        @JvmField
        var instance: EventReporter? = null

        @JvmStatic
        fun report(eventName: String?, category: JSONObject, metric: JSONObject, logExtra: JSONObject) {
            // Static, so it works while instance is still null; output goes only to the debug log.
            ZeusLogger.d("Zeus/DefaultReporterImpl", "$eventName category=$category metric=$metric logExtra=$logExtra")
        }
    }
}
