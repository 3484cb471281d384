/*
 * Self-render ad kinds built on BaseSelfRenderAd. Each picks a layout resource and the
 * FrameLayout.LayoutParams used to attach it to the caller's parent. The banner, the fixed
 * natives, the float icons and the splash all go through showLayout. NativeSwitchAd instead calls
 * inflateContainer, setupContainer and show itself, in that order. Native placements take their
 * position and size from the caller, while the others place themselves by gravity or fill the
 * parent.
 */
package sdk.lib.ads.selfrender

import android.app.Activity
import android.view.Gravity
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import app.game.store.MapWrapper
import com.obvavo.ads.R
import sdk.lib.ads.BannerAdListener
import sdk.lib.ads.FloatIconAdListener
import sdk.lib.ads.NativeAdListener
import sdk.lib.ads.SplashAdListener
import sdk.lib.ads.api.BannerAdApi
import sdk.lib.ads.api.FloatIconAdApi
import sdk.lib.ads.api.NativeAdApi
import sdk.lib.ads.api.SplashAdApi
import kotlin.random.Random

// The self-render banner, natives, float icons and splash.

class SelfRenderBannerAd(activity: Activity, params: MapWrapper, listener: BannerAdListener) :
    BaseSelfRenderAd(activity, params, listener), BannerAdApi {
    /**
     * Full width and wrapped height, held at the bottom edge by gravity.
     */
    override fun showAd(parent: ViewGroup) =
        showLayout(R.layout.native_banner, parent, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM))
}

/**
 * No gravity is set, so FrameLayout puts the child at its top-left and the margins shift it. For
 * example, x=40, y=100, width=300, height=200 gives a 300×200 box whose corner is 40 px right of
 * and 100 px below the parent's top-left content edge.
 */
private fun placed(x: Int, y: Int, width: Int, height: Int) =
    FrameLayout.LayoutParams(width, height).apply {
        leftMargin = x
        topMargin = y
    }

class NativeV1Ad(activity: Activity, params: MapWrapper, listener: NativeAdListener) :
    BaseSelfRenderAd(activity, params, listener), NativeAdApi {
    override fun showAd(parent: ViewGroup, x: Int, y: Int, width: Int, height: Int) =
        showLayout(R.layout.native_v1, parent, placed(x, y, width, height))
}

class NativeV2Ad(activity: Activity, params: MapWrapper, listener: NativeAdListener) :
    BaseSelfRenderAd(activity, params, listener), NativeAdApi {
    override fun showAd(parent: ViewGroup, x: Int, y: Int, width: Int, height: Int) =
        showLayout(R.layout.native_v2, parent, placed(x, y, width, height))
}

/** Picks the v1 or v2 layout at random on each show, inflating a fresh one. */
class NativeSwitchAd(activity: Activity, params: MapWrapper, listener: NativeAdListener) :
    BaseSelfRenderAd(activity, params, listener), NativeAdApi {
    /**
     * Each call flips a new coin and inflates a new container, so successive shows may alternate
     * layouts. Nothing from an earlier show is kept.
     */
    override fun showAd(parent: ViewGroup, x: Int, y: Int, width: Int, height: Int) {
        // A null from inflateContainer ends the show quietly, and neither setupContainer nor show
        // runs.
        val container = inflateContainer(if (Random.nextBoolean()) R.layout.native_v1 else R.layout.native_v2) ?: return
        setupContainer(container)
        show(container, parent, placed(x, y, width, height))
    }
}

/** Float icons: one small layout, each style at its own place on the screen. */
abstract class FloatIconAd(activity: Activity, params: MapWrapper, listener: FloatIconAdListener, private val gravity: Int) :
    BaseSelfRenderAd(activity, params, listener), FloatIconAdApi {
    /**
     * WRAP_CONTENT in both directions keeps the icon at its layout's own size. The subclass's
     * gravity alone decides where it sits.
     */
    override fun showAd(parent: ViewGroup) = showLayout(R.layout.float_icon, parent, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, gravity))
}

/**
 * Placements: V1 top-start, V2 top-end, V3 middle-start, V4 middle-end, V5 bottom-end. START and
 * END follow layout direction, so in a right-to-left layout V1 sits top-right.
 */
class FloatIconV1Ad(activity: Activity, params: MapWrapper, listener: FloatIconAdListener) :
    FloatIconAd(activity, params, listener, Gravity.TOP or Gravity.START)

class FloatIconV2Ad(activity: Activity, params: MapWrapper, listener: FloatIconAdListener) :
    FloatIconAd(activity, params, listener, Gravity.TOP or Gravity.END)

class FloatIconV3Ad(activity: Activity, params: MapWrapper, listener: FloatIconAdListener) :
    FloatIconAd(activity, params, listener, Gravity.CENTER_VERTICAL or Gravity.START)

class FloatIconV4Ad(activity: Activity, params: MapWrapper, listener: FloatIconAdListener) :
    FloatIconAd(activity, params, listener, Gravity.CENTER_VERTICAL or Gravity.END)

class FloatIconV5Ad(activity: Activity, params: MapWrapper, listener: FloatIconAdListener) :
    FloatIconAd(activity, params, listener, Gravity.BOTTOM or Gravity.END)

/** The self-render splash; its skip view closes it. */
class SplashV2Ad(activity: Activity, params: MapWrapper, listener: SplashAdListener) :
    BaseSelfRenderAd(activity, params, listener), SplashAdApi {
    /**
     * MATCH_PARENT in both directions covers the whole parent.
     */
    override fun showAd(parent: ViewGroup) = showLayout(R.layout.native_splash, parent, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
}
