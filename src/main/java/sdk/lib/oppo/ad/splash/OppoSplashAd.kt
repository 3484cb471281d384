/*
 * Holds one platform SplashAd, created with the placement id and an OppoAdEvents for the listener.
 * Load, show into the caller's parent, and destroy are all forwarded to it.
 */
package sdk.lib.oppo.ad.splash

import android.app.Activity
import android.view.ViewGroup
import app.game.store.MapWrapper
import com.heytap.msp.mobad.api.ad.SplashAd
import sdk.lib.ads.SplashAdListener
import sdk.lib.ads.api.SplashAdApi
import sdk.lib.oppo.ad.OppoAdEvents

/** The platform's splash (cold and warm). */
class OppoSplashAd(activity: Activity, params: MapWrapper, listener: SplashAdListener) : SplashAdApi {
    private val ad = SplashAd(activity, params.get("adPlacementId", ""), OppoAdEvents(listener))

    override fun loadAd() = ad.loadAd()

    /**
     * The parent goes to the platform as is, with no layout params added here.
     */
    override fun showAd(parent: ViewGroup) = ad.showAd(parent)

    override fun destroy() = ad.destroyAd()
}
