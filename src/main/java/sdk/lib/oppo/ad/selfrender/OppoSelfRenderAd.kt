/*
 * Loads native items through the platform's NativeAdvanceAd and keeps the first one. Its title,
 * description, first image URL and button text are exposed for the self-render layouts. bindView
 * hands a container and its clickable views to the platform, which then reports clicks and shows
 * back through this object. After destroy, or before any load, every getter returns an empty
 * string and bindView does nothing.
 */
package sdk.lib.oppo.ad.selfrender

import android.app.Activity
import android.view.View
import app.game.store.MapWrapper
import com.heytap.msp.mobad.api.ad.NativeAdvanceAd
import com.heytap.msp.mobad.api.listener.INativeAdvanceInteractListener
import com.heytap.msp.mobad.api.listener.INativeAdvanceLoadListener
import com.heytap.msp.mobad.api.params.INativeAdvanceData
import com.obvavo.ads.SelfRenderAdContainer
import com.obvavo.oppoadapter.ad.OppoAdLoader
import sdk.lib.ads.SelfRenderAdListener
import sdk.lib.ads.api.SelfRenderAdApi
import sdk.lib.ads.error.AdError

/** The platform's self-render creative: the first one loaded, bound into the project's layouts. */
class OppoSelfRenderAd(private val activity: Activity, params: MapWrapper, private val listener: SelfRenderAdListener) :
    SelfRenderAdApi, INativeAdvanceLoadListener, INativeAdvanceInteractListener {
    private val ad = NativeAdvanceAd(activity, params.get("adPlacementId", ""), this)
    private var data: INativeAdvanceData? = null

    override fun loadAd() = ad.loadAd()

    /**
     * A null or empty list fails with AD_LOAD_FAILED, so onAdLoaded is sent only when an item
     * exists. Items after the first are ignored.
     */
    override fun onAdSuccess(ads: List<INativeAdvanceData>?) {
        data = ads?.firstOrNull()
        if (data == null) listener.onAdFailed(AdError.AD_LOAD_FAILED) else listener.onAdLoaded()
    }

    override fun onAdFailed(code: Int, msg: String?) = listener.onAdFailed(OppoAdLoader.buildOppoAdapterError(code, msg))

    /**
     * A missing item or missing field yields an empty string, never null.
     */
    override fun getTitle() = data?.title.orEmpty()
    override fun getDesc() = data?.desc.orEmpty()
    override fun getImageUrl() = data?.imgFiles?.firstOrNull()?.url.orEmpty()
    override fun getClickText() = data?.clickBnText.orEmpty()

    override fun bindView(container: SelfRenderAdContainer, clickViews: List<View>) {
        data?.run {
            // The item gets this object as its interact listener here, right before it is bound to
            // the container.
            setInteractListener(this@OppoSelfRenderAd)
            bindToView(activity, container, clickViews)
        }
    }

    override fun onClick() = listener.onAdClick()
    override fun onShow() = listener.onAdShow()

    /**
     * The item is released, then the reference is cleared so the getters and bindView stop using
     * it, and only then is the loader destroyed.
     */
    override fun destroy() {
        data?.release()
        data = null
        ad.destroyAd()
    }
}
