package sdk.core.ads.hub

import sdk.core.ads.AdType
import sdk.core.ads.loader.AdLoaderManager
import sdk.core.ads.loader.AdLoaderManager.Kind

/** One ad manager per kind of ad. */
object AdHub {
    private val interstitial = AdLoaderManager(
        Kind.INTERSTITIAL, AdType.INTERSTITIAL_AD, AdType.INTERSTITIAL_VIDEO_AD,
        AdType.NATIVE_INTERS_AD, AdType.NATIVE_INTERS_VIDEO_AD
    )
    private val native = AdLoaderManager(Kind.NATIVE, AdType.NATIVE_AD)
    private val reward = AdLoaderManager(Kind.REWARD, AdType.REWARD_VIDEO_AD)
    private val banner = AdLoaderManager(Kind.BANNER, AdType.BANNER_AD)

    // splash ads are loaded by ObvavoSplashActivity; this manager only keeps the activity's state
    private val splash = AdLoaderManager(Kind.SPLASH)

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
