package sdk.lib.ads.api

import android.view.View
import android.view.ViewGroup
import com.obvavo.ads.SelfRenderAdContainer

// The ads an adapter builds, by kind.

interface InterstitialAdApi {
    fun loadAd()
    fun showAd()
    fun destroy()
}

interface RewardVideoAdApi {
    fun loadAd()
    fun showAd()
    fun destroy()
}

interface BannerAdApi {
    fun loadAd()
    /**
     * Kinds that are views take the parent to add into, while interstitial and reward take none.
     */
    fun showAd(parent: ViewGroup)
    fun destroy()
}

interface FloatIconAdApi {
    fun loadAd()
    fun showAd(parent: ViewGroup)
    fun destroy()
}

interface SplashAdApi {
    fun loadAd()
    fun showAd(parent: ViewGroup)
    fun destroy()
}

interface NativeAdApi {
    fun loadAd()
    /**
     * Position comes before size.
     */
    fun showAd(parent: ViewGroup, x: Int, y: Int, width: Int, height: Int)
    fun destroy()
}

/** A loaded self-render creative: its texts and image, and the binding of the views laid out for it. */
interface SelfRenderAdApi {
    fun loadAd()
    fun getTitle(): String
    fun getDesc(): String
    fun getImageUrl(): String
    fun getClickText(): String
    /**
     * Only clickViews respond as the creative's clicks.
     */
    fun bindView(container: SelfRenderAdContainer, clickViews: List<View>)
    fun destroy()
}
