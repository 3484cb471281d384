package sdk.lib.ads.selfrender

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.LayoutRes
import app.game.store.MapWrapper
import com.obvavo.ads.R
import com.obvavo.ads.SelfRenderAdContainer
import sdk.core.common.PlatformUtil
import sdk.lib.ads.BaseAdListener
import sdk.lib.ads.SelfRenderAdListener
import sdk.lib.ads.api.SelfRenderAdApi
import sdk.lib.ads.error.AdError
import sdk.lib.common.util.ImageLoader

/**
 * A self-render ad: loads a creative through the platform's ad loader and lays it out in one of the
 * project's layouts, whose native_inters_* views (title, desc, img, click, close) it binds.
 */
abstract class BaseSelfRenderAd(
    protected val activity: Activity,
    protected val launchParams: MapWrapper,
    private val listener: BaseAdListener
) : SelfRenderAdListener {
    protected var selfRenderApi: SelfRenderAdApi? = null
    private var loaded = false
    private var cached: SelfRenderAdContainer? = null
    private var shown: SelfRenderAdContainer? = null

    open fun loadAd() {
        // Cleared so that no layout can be inflated until the new creative reports loaded.
        loaded = false
        selfRenderApi = PlatformUtil.adLoader.createSelfRenderAdApi(activity, launchParams, this)
        selfRenderApi?.loadAd()
    }

    open fun destroy() {
        // Only the shown layout is removed from its parent; the cached layout is kept.
        shown?.let { (it.parent as? ViewGroup)?.removeView(it) }
        shown = null
        selfRenderApi?.destroy()
        selfRenderApi = null
    }

    override fun onAdLoaded() {
        // Set before the listener is told, so a layout can be inflated from within its onAdLoaded.
        loaded = true
        listener.onAdLoaded()
    }

    /**
     * Passed on as is, and loaded stays false.
     */
    override fun onAdFailed(error: AdError) = listener.onAdFailed(error)

    override fun onAdShow() = listener.onAdShow()

    override fun onAdClick() = listener.onAdClick()

    /** The layout, or null while no creative is loaded or the activity is finishing. */
    protected fun inflateContainer(@LayoutRes id: Int): SelfRenderAdContainer? {
        if (!loaded || activity.isFinishing) return null
        // The null root inflates the layout detached; show attaches it with the params it is
        // given.
        return LayoutInflater.from(activity).inflate(id, null) as? SelfRenderAdContainer
    }

    /** Binds the creative to the layout's views, skipping those it lacks, and the close view to close. */
    protected fun setupContainer(container: SelfRenderAdContainer) {
        val api = selfRenderApi ?: return
        container.findViewById<TextView>(R.id.native_inters_title)?.text = api.getTitle()
        container.findViewById<TextView>(R.id.native_inters_desc)?.text = api.getDesc()
        // Empty click text keeps the text the layout already has.
        container.findViewById<TextView>(R.id.native_inters_click)?.let { it.text = api.getClickText().ifEmpty { it.text } }
        container.findViewById<ImageView>(R.id.native_inters_img)?.let { ImageLoader.load(api.getImageUrl(), it) }
        container.findViewById<View>(R.id.native_inters_close)?.setOnClickListener { close(container) }
        bindContainer(container)
    }

    /** A layout's own binding. */
    protected open fun bindContainer(selfRenderAdContainer: SelfRenderAdContainer) {}

    /** Puts the layout into parent in place of the one shown before, and hands its click views to the creative. */
    protected fun show(container: SelfRenderAdContainer, parent: ViewGroup, params: ViewGroup.LayoutParams) {
        // Replaces a different, earlier layout. The container is detached first because addView
        // throws when a view already has a parent.
        shown?.takeIf { it !== container }?.let { (it.parent as? ViewGroup)?.removeView(it) }
        (container.parent as? ViewGroup)?.removeView(container)
        parent.addView(container, params)
        shown = container
        // The click view comes first, then the image; views the layout lacks are skipped.
        val clickViews = listOfNotNull<View>(container.findViewById(R.id.native_inters_click), container.findViewById(R.id.native_inters_img))
        selfRenderApi?.bindView(container, clickViews)
    }

    /** Shows the layout, inflated and bound on the first show only. */
    protected fun showLayout(@LayoutRes id: Int, parent: ViewGroup, params: ViewGroup.LayoutParams) {
        // Once a layout is cached it is reused, even when a later call passes a different id. If
        // inflating fails, nothing is cached or shown.
        val container = cached ?: inflateContainer(id)?.also { setupContainer(it) } ?: return
        cached = container
        show(container, parent, params)
    }

    /** The close view was clicked: the layout goes. */
    protected open fun close(container: SelfRenderAdContainer) {
        (container.parent as? ViewGroup)?.removeView(container)
        // shown is cleared only when it is this container, but onAdClose is reported in either
        // case.
        if (shown === container) shown = null
        listener.onAdClose()
    }
}
