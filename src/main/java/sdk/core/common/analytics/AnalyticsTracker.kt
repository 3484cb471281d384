package sdk.core.common.analytics

import android.util.Log
import app.game.store.MapWrapper

/** Game events; no analytics service is linked in, so they go to the log under the tag "Analytics". */
class AnalyticsTracker {

    fun onEvent(name: String?) {
        // A null name is logged as "null".
        Log.i(TAG, "$name")
    }

    fun onEventWithValue(name: String?, value: String?) {
        Log.i(TAG, "$name=$value")
    }

    fun onEventWithParams(name: String, params: MapWrapper) {
        // The params are logged through their map's toString.
        Log.i(TAG, "$name ${params.params}")
    }

    private companion object {
        const val TAG = "Analytics"
    }
}
