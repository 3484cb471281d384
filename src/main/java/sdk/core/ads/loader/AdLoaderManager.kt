package sdk.core.ads.loader

import android.app.Activity
import android.util.Log
import android.view.ViewGroup
import ads.InterstitialAd
import com.obvavo.ads.manager.ObvavoAdConfSyncManager
import com.obvavo.unityplayer.listen.RewardListener
import sdk.core.ads.AdType
import sdk.core.ads.conf.dto.AdChannelGameDTO
import sdk.core.ads.loader.event.AdEventListener
import sdk.core.ads.loader.refresh.RefreshHolder
import sdk.core.common.PlatformUtil
import sdk.lib.ads.BannerAdListener
import sdk.lib.ads.NativeAdListener
import sdk.lib.ads.RewardVideoAdListener
import sdk.lib.ads.api.BannerAdApi
import sdk.lib.ads.api.InterstitialAdApi
import sdk.lib.ads.api.NativeAdApi
import sdk.lib.ads.api.RewardVideoAdApi
import sdk.lib.ads.error.AdError
import java.util.WeakHashMap

/**
 * Loads the configured ads of one kind for each game activity through the platform's ad loader, and
 * shows, refreshes and releases them. A loaded ad is shown up to the loader's maximum effective show
 * count, then it is used up: with autoReload its replacement loads at once, otherwise once it has
 * left the screen.
 */
class AdLoaderManager(private val kind: Kind, private val types: List<AdType>) {

    enum class Kind { INTERSTITIAL, BANNER, NATIVE, REWARD, SPLASH }

    /**
     * loadedAds keeps insertion order, so take serves the earliest loaded ad first.
     */
    class ActivityState {
        /** Loaded ads, keyed by their placement config. */
        @JvmField
        val loadedAds: MutableMap<Any, Any> = LinkedHashMap()

        @JvmField
        val listeners: MutableSet<AdEventListener> = LinkedHashSet()

        @JvmField
        var extension: Any = RefreshHolder()

        /**
         * Placements whose load has started but not yet reported. This stops a second load of the
         * same placement.
         */
        internal val loading = HashSet<Any>()
        internal var autoReload = false
        internal var showing: AdLoaderManager.Slot? = null
        internal var rewardListener: RewardListener? = null
    }

    /**
     * Weak keys let a destroyed activity's state go once nothing else holds the activity. release
     * removes it sooner.
     */
    private val states = WeakHashMap<Activity, ActivityState>()

    fun getState(activity: Activity): ActivityState = synchronized(states) { states.getOrPut(activity) { ActivityState() } }

    fun register(activity: Activity, listener: AdEventListener) {
        getState(activity).listeners += listener
    }

    /** Loads what is missing again, with the activity's last reload setting. */
    fun init(activity: Activity) = load(activity, getState(activity).autoReload)

    /** Loads every configured placement of this kind that is neither loaded nor loading. */
    fun load(activity: Activity, autoReload: Boolean) {
        val state = getState(activity)
        // The setting persists, and later reloads from take and leave reuse it.
        state.autoReload = autoReload
        for (type in types) {
            for (conf in ObvavoAdConfSyncManager.getInstance().getAdConfs(type)) {
                // add returns false for a placement already loading, so each placement loads at
                // most once at a time.
                if (conf !in state.loadedAds && state.loading.add(conf)) Slot(activity, conf).loadApi()
            }
        }
    }

    fun showInterstitial(activity: Activity): Boolean {
        val slot = take(activity) ?: return false
        show(activity, slot) { (it as InterstitialAdApi).showAd() }
        return true
    }

    /** The listener hears once: true when the ad rewarded before it closed, false otherwise. */
    fun showReward(activity: Activity, listener: RewardListener?) {
        // With nothing loaded, the listener hears false at once. A null listener just returns.
        val slot = take(activity) ?: return listener?.onReward(false) ?: Unit
        // Stored before the show, so endShow can answer it when the ad closes or fails.
        getState(activity).rewardListener = listener
        show(activity, slot) { (it as RewardVideoAdApi).showAd() }
    }

    fun showBanner(activity: Activity) {
        val slot = take(activity) ?: return
        show(activity, slot) { (it as BannerAdApi).showAd(content(activity)) }
    }

    fun showNative(activity: Activity, x: Int, y: Int, width: Int, height: Int) {
        val slot = take(activity) ?: return
        show(activity, slot) { (it as NativeAdApi).showAd(content(activity), x, y, width, height) }
    }

    /** Takes the banner or native ad off the screen. */
    fun closeView(activity: Activity) {
        val state = getState(activity)
        state.showing?.let {
            state.showing = null
            it.leave()
        }
    }

    /** Replaces the banner on screen, if any, with a newly loaded one. */
    fun refreshBanner(activity: Activity) {
        // Only a banner on screen is replaced. With none showing, nothing new is shown.
        if (getState(activity).showing == null) return
        closeView(activity)
        showBanner(activity)
    }

    fun release(activity: Activity) {
        // Removed under the lock first, so a second release does nothing.
        val state = synchronized(states) { states.remove(activity) } ?: return
        (state.loadedAds.values + listOfNotNull(state.showing)).toSet().forEach { (it as Slot).destroyApi() }
    }

    private fun content(activity: Activity) = activity.findViewById<ViewGroup>(android.R.id.content)

    private fun take(activity: Activity): Slot? {
        val state = getState(activity)
        // An empty cache starts loads, but they answer later, so this call may still return null.
        if (state.loadedAds.isEmpty()) load(activity, state.autoReload)
        val slot = state.loadedAds.values.firstOrNull() as Slot? ?: return null
        // Shows are counted at take. With maxShows 2, the second take removes the ad from
        // loadedAds while it is still being shown. A maxShows of 1 or less removes it on the first
        // take.
        if (++slot.shows >= slot.maxShows) {
            state.loadedAds.remove(slot.conf)
            if (state.autoReload) load(activity, true)
        }
        return slot
    }

    private fun show(activity: Activity, slot: Slot, showAd: (Any) -> Unit) {
        val state = getState(activity)
        // A different ad on screen is left first. Showing the same slot again keeps it.
        state.showing?.takeIf { it !== slot }?.leave()
        state.showing = slot
        showAd(slot.api)
    }

    /** One placement's ad and the events it reports. */
    inner class Slot(private val activity: Activity, val conf: AdChannelGameDTO) :
        InterstitialAd, BannerAdListener, NativeAdListener, RewardVideoAdListener {
        private val params = conf.toLaunchParams()
        private val loader = PlatformUtil.adLoader
        /**
         * Read once per slot. The kind comes from the launch params and is FAILED_AD when absent.
         */
        val maxShows = loader.readAdMaximumEffectiveShowCount(params.get("adType", sdk.lib.ads.AdType.FAILED_AD))
        var shows = 0
        private var rewarded = false
        val api: Any = when (kind) {
            Kind.INTERSTITIAL -> loader.createInterstitialAdApi(activity, params, this)
            Kind.BANNER -> loader.createBannerAdApi(activity, params, this)
            Kind.NATIVE -> loader.createNativeAdApi(activity, params, this)
            Kind.REWARD -> loader.createRewardVideoAdApi(activity, params, this)
            // The splash manager's type list is empty, so load never builds a slot of this kind.
            Kind.SPLASH -> throw IllegalStateException("splash ads are loaded by ObvavoSplashActivity")
        }
        /**
         * Read on each use, not kept, so callbacks reach the activity's current state.
         */
        private val state get() = getState(activity)

        override fun onAdLoaded() {
            state.loading -= conf
            state.loadedAds[conf] = this
        }

        override fun onAdFailed(error: AdError) {
            Log.w("AdLoaderManager", "$kind ad failed: ${error.message} ${error.detailMessage.orEmpty()}")
            state.loading -= conf
            // A failure during a show ends that show, so a waiting reward listener hears false.
            endShow()
            retire()
        }

        override fun onAdShow() {
            if (kind == Kind.INTERSTITIAL) ObvavoAdConfSyncManager.lastInterstitialShowTime = System.currentTimeMillis()
        }

        override fun onAdClick() {}

        override fun onReward() {
            rewarded = true
        }

        /** Banners and natives go with their close; a full-screen ad stays loaded until it is used up. */
        override fun onAdClose() {
            endShow()
            // A full-screen ad still in loadedAds can show again. One already removed as used up
            // is left.
            if (kind == Kind.BANNER || kind == Kind.NATIVE || state.loadedAds[conf] !== this) leave()
        }

        private fun endShow() {
            val state = state
            if (state.showing !== this) return
            state.showing = null
            // The listener is cleared before it is called, so it hears only once even if closes
            // repeat.
            if (kind == Kind.REWARD) state.rewardListener.also { state.rewardListener = null }?.onReward(rewarded)
            rewarded = false
        }

        private fun retire() {
            // The two-argument remove drops the entry only if it is still this slot, never a newer
            // ad for the same placement.
            state.loadedAds.remove(conf, this)
            destroyApi()
        }

        /** The ad is gone from the screen for good: it is destroyed and what is missing loads again. */
        fun leave() {
            retire()
            // load skips placements that are loaded or loading, so this only fills gaps.
            load(activity, state.autoReload)
        }

        /**
         * Reward is the fallthrough; interstitial, banner and native are matched first.
         */
        fun loadApi() = when (val api = api) {
            is InterstitialAdApi -> api.loadAd()
            is BannerAdApi -> api.loadAd()
            is NativeAdApi -> api.loadAd()
            else -> (api as RewardVideoAdApi).loadAd()
        }

        fun destroyApi() = when (val api = api) {
            is InterstitialAdApi -> api.destroy()
            is BannerAdApi -> api.destroy()
            is NativeAdApi -> api.destroy()
            else -> (api as RewardVideoAdApi).destroy()
        }
    }
}
