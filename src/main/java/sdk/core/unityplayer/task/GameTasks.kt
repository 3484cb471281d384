package sdk.core.unityplayer.task

import android.widget.Toast
import com.obvavo.unityplayer.component.GameV2Activity
import sdk.core.ads.hub.AdHub

// The game activity's bridge calls, run on its UI thread.

class InterstitialRunnable(private val activity: GameV2Activity, private val index: Int) : Runnable {
    override fun run() {
        AdHub.interstitialManager().showInterstitial(activity)
    }
}

class BannerShowRunnable(private val activity: GameV2Activity) : Runnable {
    override fun run() = AdHub.bannerManager().showBanner(activity)
}

class BannerCloseRunnable(private val activity: GameV2Activity) : Runnable {
    override fun run() = AdHub.bannerManager().closeView(activity)
}

class RefreshRunnable(private val activity: GameV2Activity) : Runnable {
    override fun run() = AdHub.bannerManager().refreshBanner(activity)
}

class NativeShowRunnable(
    private val activity: GameV2Activity,
    private val width: Int,
    private val height: Int,
    private val x: Int,
    private val y: Int,
    private val showType: Int
) : Runnable {
    /**
     * The manager takes the position before the size (x, y, width, height), the reverse of this
     * constructor's order.
     */
    override fun run() = AdHub.nativeManager().showNative(activity, x, y, width, height)
}

class NativeCloseRunnable(private val activity: GameV2Activity) : Runnable {
    override fun run() = AdHub.nativeManager().closeView(activity)
}

class RewardRunnable(private val activity: GameV2Activity) : Runnable {
    /**
     * The reward is reported to the activity's own listener.
     */
    override fun run() = AdHub.rewardManager().showReward(activity, activity.rewardListener)
}

class ToastRunnable(private val activity: GameV2Activity, private val message: String?) : Runnable {
    override fun run() = Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
}

/** The logo page doubles as the loading cover; the init task hides it again. */
class LoadingRunnable(private val activity: GameV2Activity) : Runnable {
    /**
     * Stays up until InitRunnable hides it.
     */
    override fun run() = activity.showObvavoLogoPage()
}

/** The init task, run after the configured delay: the logo page goes. */
class InitRunnable(private val activity: GameV2Activity) : Runnable {
    override fun run() = activity.hideObvavoLogoPage(true)
}

/** The cold-start ad: an interstitial on a first launch, none on a relaunch. */
class ColdStartRunnable(private val activity: GameV2Activity, private val isReLaunch: Boolean) : Runnable {
    override fun run() {
        // On a relaunch nothing is shown.
        if (!isReLaunch) activity.ShowInterstitialAd()
    }
}
