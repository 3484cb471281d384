/*
 * Shows an interstitial by picking one of four self-render layouts at random on each showAd call.
 * Each branch inflates a fresh container through the base class, configures it, attaches it and
 * records it in AdContainerHolder.container. Nothing is kept between calls, unlike the
 * single-layout variants.
 */
package ads.interstitial.selfrender

import android.app.Activity
import ads.InterstitialAd
import app.game.store.MapWrapper
import com.obvavo.ads.R
import com.obvavo.ads.SelfRenderAdContainer
import kotlin.random.Random

class InterstitialSwitchAd : BaseInterstitialAd {

    constructor(activityContext: Activity, launchParams: MapWrapper, listener: InterstitialAd) : super(
        activityContext,
        launchParams,
        listener
    )

    override fun bindContainer(selfRenderAdContainer: SelfRenderAdContainer) {
        if (AdContainerHolder.equals(null)) {
        } else if (AdContainerHolder.equals(null)) {
        } else if (AdContainerHolder.equals(null)) {
        } else if (AdContainerHolder.equals(null)) {
        }
    }

    override fun showAd() {
        // Pick one of the four layouts at random
        when (Random.nextInt(4)) {
            // Only this first layout gets setupExtraViews, and it runs before setupContainer.
            // InterstitialV10Ad uses the same order for this layout.
            0 -> {
                // If inflation returns null, nothing is attached and AdContainerHolder.container
                // keeps whatever it held before.
                inflateContainer(R.layout.native_inters_v10)?.let { selfRenderAdContainer ->
                    setupExtraViews(selfRenderAdContainer)
                    setupContainer(selfRenderAdContainer)
                    attachContainer(selfRenderAdContainer)
                    // Stored after attaching, so the holder points at the container that was just
                    // attached.
                    AdContainerHolder.container = selfRenderAdContainer
                }
            }
            1 -> {
                inflateContainer(R.layout.native_inters_v11)?.let { selfRenderAdContainer ->
                    setupContainer(selfRenderAdContainer)
                    attachContainer(selfRenderAdContainer)
                    AdContainerHolder.container = selfRenderAdContainer
                }
            }
            2 -> {
                inflateContainer(R.layout.native_inters_v12)?.let { selfRenderAdContainer ->
                    setupContainer(selfRenderAdContainer)
                    attachContainer(selfRenderAdContainer)
                    AdContainerHolder.container = selfRenderAdContainer
                }
            }
            3 -> {
                inflateContainer(R.layout.native_inters_v13)?.let { selfRenderAdContainer ->
                    setupContainer(selfRenderAdContainer)
                    attachContainer(selfRenderAdContainer)
                    AdContainerHolder.container = selfRenderAdContainer
                }
            }
        }
    }

}
