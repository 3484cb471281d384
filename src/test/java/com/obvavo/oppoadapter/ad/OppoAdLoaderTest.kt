package com.obvavo.oppoadapter.ad

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import ads.InterstitialAd
import app.game.store.MapWrapper
import com.heytap.msp.mobad.api.MobAdManager
import com.heytap.msp.mobad.api.ad.StandInAd
import com.obvavo.ads.R
import com.obvavo.ads.SelfRenderAdContainer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import sdk.lib.ads.AdStyle
import sdk.lib.ads.AdType
import sdk.lib.ads.BannerAdListener
import sdk.lib.ads.FloatIconAdListener
import sdk.lib.ads.NativeAdListener
import sdk.lib.ads.RewardVideoAdListener
import sdk.lib.ads.SelfRenderAdListener
import sdk.lib.ads.SplashAdListener
import sdk.lib.ads.error.AdError

/** Records what an ad reports. */
class AdEventRecorder : BannerAdListener, FloatIconAdListener, NativeAdListener, SplashAdListener,
    RewardVideoAdListener, InterstitialAd, SelfRenderAdListener {
    /**
     * Callbacks append here in arrival order, so tests can assert both which events fired and
     * their sequence.
     */
    val events = mutableListOf<String>()
    override fun onAdLoaded() { events += "loaded" }
    /**
     * Failures are stored as "failed <code>", so a code of -1 reads "failed -1".
     */
    override fun onAdFailed(error: AdError) { events += "failed ${error.code}" }
    override fun onAdShow() { events += "show" }
    override fun onAdClick() { events += "click" }
    override fun onAdClose() { events += "close" }
    override fun onReward() { events += "reward" }
}

/**
 * A null argument leaves its key out entirely, so the loader sees a missing type or style rather
 * than a null value.
 */
fun launchParams(type: AdType?, style: AdStyle? = null) = MapWrapper().apply {
    if (type != null) params["adType"] = type
    if (style != null) params["adStyle"] = style
}

@RunWith(RobolectricTestRunner::class)
class OppoAdLoaderTest {
    private val loader = OppoAdLoader()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val content = activity.findViewById<ViewGroup>(android.R.id.content)
    private val recorder = AdEventRecorder()
    /**
     * These are all AdStyle constants after the first, in declaration order. take(6) below uses
     * the first six of them.
     */
    private val v1ToV9 = AdStyle.values().drop(1)

    /**
     * Ad classes are compared by simple name, so the test needs no reference to their types.
     */
    private fun names(apis: List<Any>) = apis.map { it.javaClass.simpleName }

    @Test
    fun buildsTheAdOfEachTypeAndStyleElseTheDefault() {
        // NATIVE_VIEW and SELF_RENDER each get their own banner class. SPLASH is not a banner
        // kind, and like a missing type it falls back to DefaultBannerAd.
        val banners = listOf(AdType.NATIVE_VIEW, AdType.SELF_RENDER, AdType.SPLASH, null)
            .map { loader.createBannerAdApi(activity, launchParams(it), recorder) }
        assertEquals(listOf("DatabaseHelper", "SelfRenderBannerAd", "DefaultBannerAd", "DefaultBannerAd"), names(banners))
        // With SELF_RENDER_FLOAT_ICON, the first five styles map to FloatIconV1Ad to FloatIconV5Ad
        // and the sixth falls back to the default. The plain SELF_RENDER type gets the default
        // even with a V1 style.
        val icons = v1ToV9.take(6).map { loader.createFloatIconAdApi(activity, launchParams(AdType.SELF_RENDER_FLOAT_ICON, it), recorder) } +
            loader.createFloatIconAdApi(activity, launchParams(AdType.SELF_RENDER, AdStyle.OPPO_SELF_RENDER_V1), recorder)
        assertEquals((1..5).map { "FloatIconV${it}Ad" } + "DefaultFloatIconAd" + "DefaultFloatIconAd", names(icons))
        // Interstitials are chosen by type; the style passed is the same for all four. SPLASH is
        // not an interstitial kind, so it falls back to the default.
        val inters = listOf(AdType.RESUME_INTERSTITIAL, AdType.NATIVE_VIEW_INTERSTITIAL, AdType.SELF_RENDER_INTERSTITIAL, AdType.SPLASH)
            .map { loader.createInterstitialAdApi(activity, launchParams(it, AdStyle.OPPO_SELF_RENDER_V1), recorder) }
        assertEquals(listOf("InterstitialV5Ad", "InterstitialExpressAd", "InterstitialTemplateAd", "DefaultInterstitialAd"), names(inters))
        // Native ads are chosen by style alone, with no type set. The third style gives
        // NativeSwitchAd.
        val natives = listOf(AdStyle.OPPO_SELF_RENDER_V1, AdStyle.OPPO_SELF_RENDER_V2, AdStyle.OPPO_SELF_RENDER_V3)
            .map { loader.createNativeAdApi(activity, launchParams(null, it), recorder) }
        assertEquals(listOf("NativeV1Ad", "NativeV2Ad", "NativeSwitchAd"), names(natives))
        // Cold and warm splashes share OppoSplashAd, the two self-render splash types share
        // SplashV2Ad, and plain SELF_RENDER falls back to DefaultSplashAd.
        val splashes = listOf(AdType.SPLASH, AdType.WARM_SPLASH, AdType.SELF_RENDER_SPLASH, AdType.SELF_RENDER_WARM_SPLASH, AdType.SELF_RENDER)
            .map { loader.createSplashAdApi(activity, launchParams(it), recorder) }
        assertEquals(listOf("OppoSplashAd", "OppoSplashAd", "SplashV2Ad", "SplashV2Ad", "DefaultSplashAd"), names(splashes))
        assertEquals(listOf("OppoRewardVideoAd", "OppoSelfRenderAd"), names(listOf(
            loader.createRewardVideoAdApi(activity, launchParams(null), recorder),
            loader.createSelfRenderAdApi(activity, launchParams(null), recorder))))
    }

    @Test
    fun defaultAdsFailTheirLoad() {
        // A default ad reports failure with code -1 as soon as it is loaded, and reports nothing
        // else.
        loader.createSplashAdApi(activity, launchParams(null), recorder).loadAd()
        assertEquals(listOf("failed -1"), recorder.events)
    }

    @Test
    fun oppoErrorsMapToSharedErrorsOrKeepTheirDetail() {
        // Codes -1 and 10100 map to shared AdError instances, checked by identity. Any other code,
        // such as 40001, gives a new error whose code is -1 and whose detail message keeps the ad
        // SDK code and message, separated by a tab.
        assertSame(AdError.UNKNOWN_ERROR, OppoAdLoader.buildOppoAdapterError(-1, "x"))
        assertSame(AdError.AD_LOAD_FAILED, OppoAdLoader.buildOppoAdapterError(10100, "x"))
        val error = OppoAdLoader.buildOppoAdapterError(40001, "no fill")
        assertEquals(-1, error.code)
        assertEquals("oppo errorCode = 40001\terrorMsg = no fill", error.detailMessage)
    }

    @Test
    fun nativelyCachedKindsMayShowSixTimesOthersOnce() {
        // SELF_RENDER and INTERSTITIAL_VIEW may be shown 6 times. SPLASH, FAILED_AD and a null
        // type get 1.
        assertEquals(listOf(6, 6, 1, 1, 1), listOf(AdType.SELF_RENDER, AdType.INTERSTITIAL_VIEW, AdType.SPLASH, AdType.FAILED_AD, null)
            .map { loader.readAdMaximumEffectiveShowCount(it) })
    }

    @Test
    fun initPassesAppIdAndDebugFlagToTheAdSdk() {
        // init returns true and hands "appAdId" to the MobAdManager singleton as its appId, with
        // the debug flag turned on.
        assertTrue(loader.init(activity, MapWrapper().apply { params["appAdId"] = "3001"; params["ad_placement_debug_flag"] = true }))
        assertEquals("3001", MobAdManager.getInstance().appId)
        assertTrue(MobAdManager.getInstance().initParams.debug)
        // The singleton is overwritten on the next init. With no "appAdId" the appId becomes "",
        // and a flag that is not a Boolean true, such as "yes", turns debug off.
        loader.init(activity, MapWrapper().apply { params["ad_placement_debug_flag"] = "yes" })
        assertEquals("", MobAdManager.getInstance().appId)
        assertFalse(MobAdManager.getInstance().initParams.debug)
    }

    @Test
    fun platformRenderedAdsLoadShowAndCloseThroughTheAdSdk() {
        val banner = loader.createBannerAdApi(activity, launchParams(AdType.NATIVE_VIEW), recorder)
        banner.loadAd()
        banner.showAd(content)
        // The platform-rendered banner is added as the content's first child with bottom gravity.
        assertEquals(Gravity.BOTTOM, (content.getChildAt(0).layoutParams as FrameLayout.LayoutParams).gravity)
        // Each ad is closed through the view tagged StandInAd.CLOSE_TAG in the window.
        activity.window.decorView.findViewWithTag<View>(StandInAd.CLOSE_TAG).performClick()
        val interstitial = loader.createInterstitialAdApi(activity, launchParams(AdType.NATIVE_VIEW_INTERSTITIAL), recorder)
        interstitial.loadAd()
        interstitial.showAd()
        activity.window.decorView.findViewWithTag<View>(StandInAd.CLOSE_TAG).performClick()
        assertEquals(0, content.childCount)
        // Two ads each reported loaded, show, close, and both are gone from the content
        // afterwards.
        assertEquals(List(2) { listOf("loaded", "show", "close") }.flatten(), recorder.events)
    }

    @Test
    fun selfRenderIconAndSplashLayOutTheCreative() {
        val icon = loader.createFloatIconAdApi(activity, launchParams(AdType.SELF_RENDER_FLOAT_ICON, AdStyle.OPPO_SELF_RENDER_V2), recorder)
        icon.loadAd()
        icon.showAd(content)
        val shown = content.getChildAt(0) as SelfRenderAdContainer
        // A V2 float icon sits in the top-end corner. Its self-render container shows
        // StandInAd.TITLE in the title view.
        assertEquals(Gravity.TOP or Gravity.END, (shown.layoutParams as FrameLayout.LayoutParams).gravity)
        assertEquals(StandInAd.TITLE, shown.findViewById<TextView>(R.id.native_inters_title).text)
        // destroy adds no "close" event, which is why the expected list has close only for the
        // splash.
        icon.destroy()
        val splash = loader.createSplashAdApi(activity, launchParams(AdType.SELF_RENDER_SPLASH), recorder)
        splash.loadAd()
        splash.showAd(content)
        (content.getChildAt(0) as SelfRenderAdContainer).findViewById<View>(R.id.native_inters_close).performClick()
        assertEquals(0, content.childCount)
        assertEquals(listOf("loaded", "show", "loaded", "show", "close"), recorder.events)
    }
}
