package sdk.lib.ads

import sdk.lib.ads.error.AdError

/** What an ad reports to whoever loaded it. */
interface BaseAdListener {
    fun onAdLoaded()
    /**
     * The fallback ads call this from inside loadAd with UNKNOWN_ERROR.
     */
    fun onAdFailed(error: AdError)
    fun onAdShow()
    fun onAdClick()
    fun onAdClose()
}

interface BannerAdListener : BaseAdListener

interface FloatIconAdListener : BaseAdListener

interface NativeAdListener : BaseAdListener

/** For a splash, close means dismissed. */
interface SplashAdListener : BaseAdListener

interface RewardVideoAdListener : BaseAdListener {
    /**
     * Reported in addition to the base events when the reward is earned.
     */
    fun onReward()
}

/** What a self-render creative reports to the ad that lays it out. */
interface SelfRenderAdListener {
    fun onAdLoaded()
    fun onAdFailed(error: AdError)
    fun onAdShow()
    fun onAdClick()
}
