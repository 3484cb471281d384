/*
 * Five interstitial classes that differ only in the layout resource each one passes to
 * BaseInterstitialAd.showCached: native_inters_v5 through native_inters_v9. Each instance keeps
 * the container that showCached returns and hands it back on its next show. Whatever showCached
 * does with a non-null container therefore applies from the second show onward.
 */
package sdk.lib.ads.selfrender

import android.app.Activity
import ads.InterstitialAd
import ads.interstitial.selfrender.BaseInterstitialAd
import app.game.store.MapWrapper
import com.obvavo.ads.R
import com.obvavo.ads.SelfRenderAdContainer

// Self-render interstitials of styles V1 to V5, one layout each, inflated once and reused.

class InterstitialV5Ad(activity: Activity, params: MapWrapper, listener: InterstitialAd) : BaseInterstitialAd(activity, params, listener) {
    /**
     * Null until the first showAd. After that it holds what showCached last returned, and this is
     * per instance, so two ads of the same class never share a container.
     */
    private var selfRenderContainer: SelfRenderAdContainer? = null

    override fun showAd() {
        // Storing the result is what carries the container into the next call. Without the
        // assignment, every show would pass null.
        selfRenderContainer = showCached(selfRenderContainer, R.layout.native_inters_v5)
    }
}

class InterstitialV6Ad(activity: Activity, params: MapWrapper, listener: InterstitialAd) : BaseInterstitialAd(activity, params, listener) {
    private var selfRenderContainer: SelfRenderAdContainer? = null

    override fun showAd() {
        selfRenderContainer = showCached(selfRenderContainer, R.layout.native_inters_v6)
    }
}

class InterstitialV7Ad(activity: Activity, params: MapWrapper, listener: InterstitialAd) : BaseInterstitialAd(activity, params, listener) {
    private var selfRenderContainer: SelfRenderAdContainer? = null

    override fun showAd() {
        selfRenderContainer = showCached(selfRenderContainer, R.layout.native_inters_v7)
    }
}

class InterstitialV8Ad(activity: Activity, params: MapWrapper, listener: InterstitialAd) : BaseInterstitialAd(activity, params, listener) {
    private var selfRenderContainer: SelfRenderAdContainer? = null

    override fun showAd() {
        selfRenderContainer = showCached(selfRenderContainer, R.layout.native_inters_v8)
    }
}

class InterstitialV9Ad(activity: Activity, params: MapWrapper, listener: InterstitialAd) : BaseInterstitialAd(activity, params, listener) {
    private var selfRenderContainer: SelfRenderAdContainer? = null

    override fun showAd() {
        selfRenderContainer = showCached(selfRenderContainer, R.layout.native_inters_v9)
    }
}
