package sdk.lib.oppo.ad.interstitial

import android.app.Activity
import ads.InterstitialAd
import app.game.store.MapWrapper

/** The platform's interstitial in its template for SELF_RENDER_INTERSTITIAL placements. */
class InterstitialTemplateAd(activity: Activity, params: MapWrapper, listener: InterstitialAd) :
    InterstitialExpressAd(activity, params, listener)
