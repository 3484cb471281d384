/*
 * Shows an interstitial with one fixed layout, without setupExtraViews. The container is inflated
 * and set up once, then attached again and stored in AdContainerHolder.container on every showAd
 * call.
 */
package ads.interstitial.selfrender

import android.app.Activity
import ads.InterstitialAd
import app.game.store.MapWrapper
import com.obvavo.ads.R
import com.obvavo.ads.SelfRenderAdContainer

class InterstitialV11Ad : BaseInterstitialAd {

    private var selfRenderContainer: SelfRenderAdContainer? = null

    constructor(activityContext: Activity, launchParams: MapWrapper, listener: InterstitialAd) : super(
        activityContext,
        launchParams,
        listener
    )

    override fun bindContainer(selfRenderAdContainer: SelfRenderAdContainer) {
    }

    override fun showAd() {
        // Setup runs only on this first pass, so a reused container is attached as it was left,
        // with no fresh setupContainer call.
        if (selfRenderContainer == null) {
            var container = inflateContainer(R.layout.native_inters_v11)
            container?.let {
                setupContainer(it)
            }
            selfRenderContainer = container
        }
        selfRenderContainer?.let {
            attachContainer(it)
            AdContainerHolder.container = it
        }

    }
}
