package sdk.core.unityplayer.task

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.game.store.MapWrapper
import com.obvavo.unityplayer.component.GameV2Activity
import sdk.core.common.PlatformUtil
import sdk.core.common.analytics.Analytics
import sdk.core.common.collection.ContentStateController
import sdk.core.common.init.SdkInitializer
import sdk.core.common.util.ActivityStateRegistry
import sdk.core.usercenter.UserCenter
import sdk.core.usercenter.UserCenterCallback
import sdk.core.usercenter.model.AuthResult

/** The SDK is ready: the user center of the platform is initialised and the activity's waiting tasks run. */
class InitCallback(private val activity: GameV2Activity) {
    /**
     * The entry is registered at construction, so it exists before any init result and tasks can
     * queue on it.
     */
    private val entry = ActivityStateRegistry.StateEntry().also { ActivityStateRegistry.states[activity] = it }

    fun onResult(event: SdkInitializer.InitEvent) {
        UserCenter.init(activity.application)
        // Tasks are copied and cleared under the list's lock, then run outside it in the order
        // they were queued.
        entry.ready = true
        synchronized(entry.pendingTasks) { entry.pendingTasks.toList().also { entry.pendingTasks.clear() } }.forEach { it.run() }
    }
}

/** Initialises the platform's ad SDK with its entry of the configured platform list. */
class InitCallbackAdapter(private val activity: GameV2Activity) : ContentStateController.Consumer<Any?> {
    override fun accept(t: Any?) {
        // Anything other than a MapWrapper is ignored.
        val conf = t as? MapWrapper ?: return
        // Only the entry that names the detected platform initialises its ad loader.
        if (conf.get("platform", "") == PlatformUtil.platform.platformName) {
            PlatformUtil.adLoader.init(activity.applicationContext, conf)
        }
    }
}

/** The home and recent-apps keys leave the game: a splash is due when it comes back. */
class CloseDialogReceiver(private val activity: GameV2Activity) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val reason = intent.getStringExtra("reason")
        // Any other reason leaves pendingSplashTime unchanged.
        if (reason == "homekey" || reason == "recentapps") activity.pendingSplashTime = System.currentTimeMillis()
    }
}

/** The start-up login's result, recorded as an event. */
class PermissionCallback(private val activity: GameV2Activity) : UserCenterCallback {
    /**
     * Neither the code nor the result data is recorded.
     */
    override fun onSuccess(code: Int, authResult: AuthResult) = Analytics.getInstance().onEvent("loginSuccess")

    override fun onFailed(code: Int, authResult: AuthResult) =
        Analytics.getInstance().onEventWithValue("loginFailed", authResult.message)
}
