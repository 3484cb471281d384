/*
 * Adapts the platform's interstitial, banner and splash listener interfaces onto one
 * BaseAdListener, one call per callback. onAdReady becomes onAdLoaded, and platform error codes
 * become adapter errors.
 */
package sdk.lib.oppo.ad

import com.heytap.msp.mobad.api.listener.IBannerAdListener
import com.heytap.msp.mobad.api.listener.IInterstitialAdListener
import com.heytap.msp.mobad.api.listener.ISplashAdListener
import com.obvavo.oppoadapter.ad.OppoAdLoader
import sdk.lib.ads.BaseAdListener

/** Passes the platform's template-ad callbacks on, its errors mapped by OppoAdLoader. */
class OppoAdEvents(private val listener: BaseAdListener) : IInterstitialAdListener, IBannerAdListener, ISplashAdListener {
    override fun onAdReady() = listener.onAdLoaded()
    override fun onAdFailed(code: Int, msg: String?) = listener.onAdFailed(OppoAdLoader.buildOppoAdapterError(code, msg))
    override fun onAdShow() = listener.onAdShow()
    override fun onAdClick() = listener.onAdClick()
    override fun onAdClose() = listener.onAdClose()
    /**
     * Dismissal is reported exactly like a close, so the listener cannot tell the two apart.
     */
    override fun onAdDismissed() = listener.onAdClose()
}
