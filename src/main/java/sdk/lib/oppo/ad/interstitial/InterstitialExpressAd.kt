/*
 * Forwards load, show and destroy to a single platform InterstitialAd. That ad is built from the
 * params' adPlacementId and reports through OppoAdEvents to the given listener.
 */
package sdk.lib.oppo.ad.interstitial

import android.app.Activity
import ads.InterstitialAd
import app.game.store.MapWrapper
import sdk.lib.ads.api.InterstitialAdApi
import sdk.lib.oppo.ad.OppoAdEvents

/** The platform's own interstitial (NATIVE_VIEW_INTERSTITIAL): the platform renders it. */
open class InterstitialExpressAd(activity: Activity, params: MapWrapper, listener: InterstitialAd) : InterstitialAdApi {
    private val ad = com.heytap.msp.mobad.api.ad.InterstitialAd(activity, params.get("adPlacementId", ""))
        .apply { setAdListener(OppoAdEvents(listener)) }

    override fun loadAd() = ad.loadAd()

    override fun showAd() = ad.showAd()

    override fun destroy() = ad.destroyAd()
}
