// Stand-ins for the network SDK's statistics hooks: the app's event callback and the crash tracker.
package com.heytap.nearx.taphttp.statitics

import android.content.Context
import android.util.Log

/** Receives the SDK's custom statistics events; supplied by the app. */
interface StatisticCallback {
    fun recordCustomEvent(context: Context, appId: Int, categoryId: String, eventId: String, map: Map<String, String>)
}

/** Logs uncaught crashes of the app, then hands them to the handler that was there before. */
object TrackException {
    @Volatile private var installed = false

    fun initExceptionProcess(context: Context, appCode: Int) {
        if (installed) return
        installed = true
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            Log.e("TrackException", "crash in ${context.packageName} (app $appCode) on ${thread.name}", e)
            previous?.uncaughtException(thread, e)
        }
    }
}
