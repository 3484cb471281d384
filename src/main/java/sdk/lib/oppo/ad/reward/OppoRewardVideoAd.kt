/*
 * The class is both the RewardVideoAdApi and the platform listener it hands to its own
 * RewardVideoAd, so each platform callback is translated here. Errors go through
 * OppoAdLoader.buildOppoAdapterError.
 */
package sdk.lib.oppo.ad.reward

import android.app.Activity
import app.game.store.MapWrapper
import com.heytap.msp.mobad.api.ad.RewardVideoAd
import com.heytap.msp.mobad.api.listener.IRewardVideoAdListener
import com.obvavo.oppoadapter.ad.OppoAdLoader
import sdk.lib.ads.RewardVideoAdListener
import sdk.lib.ads.api.RewardVideoAdApi

/** The platform's reward video; its start is the show, its close the close. */
class OppoRewardVideoAd(activity: Activity, params: MapWrapper, private val listener: RewardVideoAdListener) :
    RewardVideoAdApi, IRewardVideoAdListener {
    /**
     * Passing this during construction works because listener is a primary-constructor property.
     * It is assigned before this initializer runs, so early callbacks find it set.
     */
    private val ad = RewardVideoAd(activity, params.get("adPlacementId", ""), this)

    override fun loadAd() = ad.loadAd()
    override fun showAd() = ad.showAd()
    override fun destroy() = ad.destroyAd()

    /**
     * For this ad, onAdSuccess is the load signal rather than onAdReady.
     */
    override fun onAdSuccess() = listener.onAdLoaded()
    override fun onAdFailed(code: Int, msg: String?) = listener.onAdFailed(OppoAdLoader.buildOppoAdapterError(code, msg))
    override fun onAdClick() = listener.onAdClick()
    override fun onVideoPlayStart() = listener.onAdShow()
    override fun onReward() = listener.onReward()
    override fun onVideoPlayClose() = listener.onAdClose()
}
