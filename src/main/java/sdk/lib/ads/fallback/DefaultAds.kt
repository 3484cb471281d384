/*
 * Each default ad reports failure synchronously inside loadAd, so the listener's onAdFailed runs
 * before loadAd returns. Every one of them passes the same shared UNKNOWN_ERROR object, with code
 * -1. Because detailMessage is a var on that shared object, setting it changes what every other
 * default ad reports.
 */
package sdk.lib.ads.fallback

import android.app.Activity
import android.view.ViewGroup
import ads.InterstitialAd
import app.game.store.MapWrapper
import sdk.lib.ads.BannerAdListener
import sdk.lib.ads.FloatIconAdListener
import sdk.lib.ads.SplashAdListener
import sdk.lib.ads.api.BannerAdApi
import sdk.lib.ads.api.FloatIconAdApi
import sdk.lib.ads.api.InterstitialAdApi
import sdk.lib.ads.api.SplashAdApi
import sdk.lib.ads.error.AdError

// What an adapter builds for a type or style it does not serve: the load fails, show does nothing.

class DefaultBannerAd(activity: Activity, params: MapWrapper, private val listener: BannerAdListener) : BannerAdApi {
    override fun loadAd() = listener.onAdFailed(AdError.UNKNOWN_ERROR)
    override fun showAd(parent: ViewGroup) {}
    override fun destroy() {}
}

class DefaultFloatIconAd(activity: Activity, params: MapWrapper, private val listener: FloatIconAdListener) : FloatIconAdApi {
    override fun loadAd() = listener.onAdFailed(AdError.UNKNOWN_ERROR)
    override fun showAd(parent: ViewGroup) {}
    override fun destroy() {}
}

/**
 * Unlike the other defaults, the interstitial reports to an InterstitialAd instead of one of the
 * BaseAdListener kinds.
 */
class DefaultInterstitialAd(activity: Activity, params: MapWrapper, private val listener: InterstitialAd) : InterstitialAdApi {
    override fun loadAd() = listener.onAdFailed(AdError.UNKNOWN_ERROR)
    override fun showAd() {}
    override fun destroy() {}
}

class DefaultSplashAd(activity: Activity, params: MapWrapper, private val listener: SplashAdListener) : SplashAdApi {
    override fun loadAd() = listener.onAdFailed(AdError.UNKNOWN_ERROR)
    override fun showAd(parent: ViewGroup) {}
    override fun destroy() {}
}
