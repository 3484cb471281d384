package ads.interstitial.selfrender

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import androidx.annotation.LayoutRes
import ads.InterstitialAd
import app.game.store.MapWrapper
import app.util.common.NetUtils
import com.obvavo.ads.SelfRenderAdContainer
import sdk.lib.ads.api.InterstitialAdApi
import sdk.lib.ads.selfrender.BaseSelfRenderAd

/** A self-render interstitial: its layout covers the activity, one interstitial at a time. */
abstract class BaseInterstitialAd(activity: Activity, launchParams: MapWrapper, listener: InterstitialAd) :
    BaseSelfRenderAd(activity, launchParams, listener), InterstitialAdApi {

    /** Called once the layout is on screen. */
    open fun onViewAdded(view: View?) {}

    /** v10's extra views: the close button and the ad hint go to opposite sides. */
    protected fun setupExtraViews(container: SelfRenderAdContainer) = NetUtils.adjustCloseBias(container)

    /** Puts the layout over the activity, taking the interstitial shown before off the screen. */
    protected fun attachContainer(container: SelfRenderAdContainer) {
        // An identity check, so showing the cached container again does not remove it; an earlier
        // one is removed only while it has a parent.
        AdContainerHolder.container?.takeIf { it !== container }?.let { (it.parent as? ViewGroup)?.removeView(it) }
        // The layout fills the activity's content view.
        show(container, activity.findViewById(android.R.id.content), FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        onViewAdded(container)
    }

    /** As V11: the layout is inflated and set up once, then the cached one is attached on each show. */
    protected fun showCached(cached: SelfRenderAdContainer?, @LayoutRes id: Int): SelfRenderAdContainer? {
        // Inflated and set up only when nothing is cached; when inflateContainer gives null,
        // nothing is shown and null is returned.
        val container = cached ?: inflateContainer(id)?.also { setupContainer(it) }
        container?.let {
            attachContainer(it)
            // Recorded after attaching, so attachContainer still sees the previous container.
            AdContainerHolder.container = it
        }
        return container
    }

    override fun close(container: SelfRenderAdContainer) {
        // Closing an older container leaves a newer one recorded.
        if (AdContainerHolder.container === container) AdContainerHolder.container = null
        super.close(container)
    }
}
