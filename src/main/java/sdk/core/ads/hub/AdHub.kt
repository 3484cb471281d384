package sdk.core.ads.hub

import com.obvavo.unityplayer.component.GameV2Activity
import sdk.core.ads.AdType
import sdk.core.ads.loader.AdLoaderManager
import sdk.core.ads.loader.AdLoaderManager.Kind

/** One ad manager per kind of ad. */
object AdHub {
    /**
     * This one manager serves every interstitial placement type the activity lists.
     */
    private val interstitial = AdLoaderManager(Kind.INTERSTITIAL, GameV2Activity.INTERSTITIAL_AD_TYPES)
    private val native = AdLoaderManager(Kind.NATIVE, listOf(AdType.NATIVE_AD))
    private val reward = AdLoaderManager(Kind.REWARD, listOf(AdType.REWARD_VIDEO_AD))
    private val banner = AdLoaderManager(Kind.BANNER, listOf(AdType.BANNER_AD))

    // splash ads are loaded by ObvavoSplashActivity; this manager only keeps the activity's state
    private val splash = AdLoaderManager(Kind.SPLASH, emptyList())

    /**
     * Every kind is listed, splash included, so cleanup releases all per-activity state.
     */
    @JvmField
    val all = listOf(interstitial, native, reward, banner, splash)

    @JvmStatic
    fun interstitialManager() = interstitial

    @JvmStatic
    fun nativeManager() = native

    @JvmStatic
    fun rewardManager() = reward

    @JvmStatic
    fun bannerManager() = banner

    @JvmStatic
    fun splashManager() = splash
}
