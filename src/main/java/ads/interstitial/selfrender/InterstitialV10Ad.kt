/*
 * Shows an interstitial with one fixed layout. The container is inflated and configured on the
 * first showAd call and reused on later calls, and every call attaches it and stores it in
 * AdContainerHolder.container.
 */
package ads.interstitial.selfrender

import android.app.Activity
import ads.InterstitialAd
import app.game.store.MapWrapper
import com.obvavo.ads.R
import com.obvavo.ads.SelfRenderAdContainer

class InterstitialV10Ad : BaseInterstitialAd {

    /**
     * Null until the first inflation succeeds. A failed inflation leaves it null, so the next
     * showAd tries again.
     */
    private var selfRenderContainer: SelfRenderAdContainer? = null

    constructor(activityContext: Activity, launchParams: MapWrapper, listener: InterstitialAd) : super(
        activityContext,
        launchParams,
        listener
    )

    override fun bindContainer(selfRenderAdContainer: SelfRenderAdContainer) {
    }


    override fun showAd() {
        if (selfRenderContainer == null) {
            var container = inflateContainer(R.layout.native_inters_v10)
            container?.let {
                setupExtraViews(it)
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
