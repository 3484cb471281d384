package ads.interstitial.selfrender

import com.obvavo.ads.SelfRenderAdContainer

/** The interstitial layout most recently put on screen. */
object AdContainerHolder {
    /**
     * Cleared by close only when it still holds the container being closed.
     */
    var container: SelfRenderAdContainer? = null
}
