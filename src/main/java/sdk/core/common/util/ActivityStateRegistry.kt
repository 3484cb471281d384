/*
 * Maps each activity to its ready flag and queued tasks. Weak keys let the entry go once the
 * activity is garbage-collected, and both the map and each task list are synchronized.
 */
package sdk.core.common.util

import android.app.Activity
import java.util.Collections
import java.util.WeakHashMap

/** Per-activity readiness, with the tasks waiting for it. */
object ActivityStateRegistry {

    class StateEntry {
        @JvmField
        @Volatile
        var ready = false

        @JvmField
        val pendingTasks: MutableList<Runnable> = Collections.synchronizedList(ArrayList())
    }

    @JvmField
    val states: MutableMap<Activity, StateEntry> = Collections.synchronizedMap(WeakHashMap())

    @JvmStatic
    fun getInstance() = this
}
