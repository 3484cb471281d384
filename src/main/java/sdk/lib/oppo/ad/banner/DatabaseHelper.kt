/*
 * Wraps the platform's BannerAd behind BannerAdApi. The ad and its OppoAdEvents listener are
 * created at construction. Load and destroy pass straight through, and showAd moves the ad's view
 * into the caller's parent.
 */
package sdk.lib.oppo.ad.banner

import android.app.Activity
import android.view.Gravity
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import app.game.store.MapWrapper
import com.heytap.msp.mobad.api.ad.BannerAd
import sdk.lib.ads.BannerAdListener
import sdk.lib.ads.api.BannerAdApi
import sdk.lib.oppo.ad.OppoAdEvents

/** The platform's template banner (NATIVE_VIEW), at the bottom of its parent. */
class DatabaseHelper(activity: Activity, params: MapWrapper, listener: BannerAdListener) : BannerAdApi {
    private val bannerAd = BannerAd(activity, params.get("adPlacementId", "")).apply { setAdListener(OppoAdEvents(listener)) }

    override fun loadAd() = bannerAd.loadAd()

    override fun showAd(parent: ViewGroup) {
        // With no adView, the parent is left untouched.
        val view = bannerAd.adView ?: return
        (view.parent as? ViewGroup)?.removeView(view)
        // The view is detached first because addView throws if the child still has a parent. This
        // also lets showAd move it to a new parent.
        parent.addView(view, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM))
    }

    override fun destroy() = bannerAd.destroyAd()
}
