package sdk.core.ads.hub

import com.obvavo.unityplayer.component.GameV2Activity
import sdk.core.ads.loader.refresh.RefreshHolder
import sdk.core.common.util.ActivityStateRegistry
import sdk.core.common.util.TaskScheduler

/** What a destroyed game activity leaves behind: its receiver, banner timer, ads, init task and state entry. */
class ActivityCleanupTask(private val activity: GameV2Activity) : Runnable {
    override fun run() {
        // runCatching, because unregistering a receiver that is not registered throws.
        runCatching { activity.unregisterReceiver(activity.closeDialogReceiver) }
        (AdHub.bannerManager().getState(activity).extension as RefreshHolder).apply {
            // Cancelled and dropped, so no later tick refreshes a destroyed activity.
            refreshTask?.cancel()
            refreshTask = null
        }
        // Each manager destroys the activity's ads and drops its state.
        AdHub.all.forEach { it.release(activity) }
        TaskScheduler.removeCallbacks(activity.initRunnable)
        ActivityStateRegistry.states.remove(activity)
    }
}
