/*
 * Robolectric tests of the self-render interstitials, created through OppoAdLoader for
 * INTERSTITIAL_VIEW. Each test loads and shows on a real activity, then reads the container from
 * the content frame. The view tree is compared with the expected layout through a text signature
 * built by shape. The first test also checks the title, the global container holder, closing by
 * the close view, and the recorded event order. The second test checks the horizontal placement of
 * the close and hint views.
 */
package ads.interstitial.selfrender

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.heytap.msp.mobad.api.ad.StandInAd
import com.obvavo.ads.R
import com.obvavo.ads.SelfRenderAdContainer
import com.obvavo.oppoadapter.ad.AdEventRecorder
import com.obvavo.oppoadapter.ad.OppoAdLoader
import com.obvavo.oppoadapter.ad.launchParams
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import sdk.lib.ads.AdStyle
import sdk.lib.ads.AdType

/**
 * The Robolectric runner provides real view inflation and a live activity without a device.
 */
@RunWith(RobolectricTestRunner::class)
class SelfRenderInterstitialTest {
    /**
     * setup() drives the activity through create, start and resume, so its content frame exists
     * before any ad is shown.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val content = activity.findViewById<ViewGroup>(android.R.id.content)
    /**
     * Expected layouts in AdStyle order, starting from the second value: index i belongs to the
     * style at index i+1.
     */
    private val layouts = listOf(R.layout.native_inters_v5, R.layout.native_inters_v6, R.layout.native_inters_v7,
        R.layout.native_inters_v8, R.layout.native_inters_v9, R.layout.native_inters_v10, R.layout.native_inters_v11,
        R.layout.native_inters_v12, R.layout.native_inters_v13)

    /** A layout's shape: view classes, colours, heights and gravities. */
    private fun shape(view: View): String = view.javaClass.simpleName + (view.background as? ColorDrawable)?.color +
        view.layoutParams?.height + (view.layoutParams as? android.widget.FrameLayout.LayoutParams)?.gravity +
        ((view as? ViewGroup)?.let { g -> (0 until g.childCount).joinToString(",", "[", "]") { shape(g.getChildAt(it)) } } ?: "")

    /**
     * Inflating with no parent compares from the root's first child. The test does the same with
     * the shown container, whose first child is the inflated layout.
     */
    private fun shapeOf(layout: Int) = shape((LayoutInflater.from(activity).inflate(layout, null) as ViewGroup).getChildAt(0))

    /**
     * The ad is read from content's first child straight after showAd. The container must
     * therefore already be attached when showAd returns.
     */
    private fun show(style: AdStyle, recorder: AdEventRecorder): SelfRenderAdContainer {
        val ad = OppoAdLoader().createInterstitialAdApi(activity, launchParams(AdType.INTERSTITIAL_VIEW, style), recorder)
        ad.loadAd()
        ad.showAd()
        return content.getChildAt(0) as SelfRenderAdContainer
    }

    @Test
    fun eachStyleShowsItsLayoutOverTheActivityAndClosesOnItsCloseView() {
        // drop(1) skips the first AdStyle. zip pairs the next nine styles with v5..v13 and stops
        // at the shorter list. MULTI_STYLE is added with 0, which stands for any one of v10..v13.
        for ((style, layout) in AdStyle.values().drop(1).zip(layouts) + (AdStyle.MULTI_STYLE to 0)) {
            val recorder = AdEventRecorder()
            val shown = show(style, recorder)
            val shape = shape(shown.getChildAt(0))
            // The style's name is the failure message, so a mismatch shows which style broke.
            if (layout != 0) assertEquals(style.name, shapeOf(layout), shape)
            else assertTrue(shape in layouts.takeLast(4).map { shapeOf(it) })
            // The title must be the loaded item's, which shows the container was filled and not
            // only inflated.
            assertEquals(StandInAd.TITLE, shown.findViewById<TextView>(R.id.native_inters_title).text)
            // The holder must point at exactly this container while it is open.
            assertSame(shown, AdContainerHolder.container)
            // Closing must detach the container and clear the holder. The recorder must then hold
            // exactly loaded, show and close, in that order. An empty content frame also keeps the
            // next iteration's getChildAt(0) on the new ad.
            shown.findViewById<View>(R.id.native_inters_close).performClick()
            assertEquals(0, content.childCount)
            assertNull(AdContainerHolder.container)
            assertEquals(listOf("loaded", "show", "close"), recorder.events)
        }
    }

    @Test
    fun v10PutsCloseAndHintOnOppositeSides() {
        // Compared as a set, so the close and hint may take 0.1 and 0.9 in either order.
        val shown = show(AdStyle.OPPO_SELF_RENDER_V6, AdEventRecorder())
        val close = shown.findViewById<View>(R.id.native_inters_close).layoutParams as ConstraintLayout.LayoutParams
        val hint = shown.findViewById<View>(R.id.native_inters_hint).layoutParams as ConstraintLayout.LayoutParams
        assertEquals(setOf(0.1f, 0.9f), setOf(close.horizontalBias, hint.horizontalBias))
    }
}
