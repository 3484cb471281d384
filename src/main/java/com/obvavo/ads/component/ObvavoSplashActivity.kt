/*
 * Reads a placement config from the launching intent, loads its splash ad through the platform ad
 * loader with this activity as listener, and shows the ad in a full-screen frame once it has
 * loaded. isShowing is true from onCreate until onDestroy, even when the activity finishes at
 * once. A hot-start splash is skipped when the shared suppression flag is set, and that skip
 * clears the flag.
 */
package com.obvavo.ads.component

import android.app.Activity
import android.os.Bundle
import android.widget.FrameLayout
import com.obvavo.ads.manager.ObvavoAdConfSyncManager
import sdk.core.ads.AdType
import sdk.core.ads.conf.dto.AdChannelGameDTO
import sdk.core.common.PlatformUtil
import sdk.lib.ads.SplashAdListener
import sdk.lib.ads.api.SplashAdApi
import sdk.lib.ads.error.AdError
import java.util.concurrent.atomic.AtomicBoolean

/** Shows the splash ad of the "splashConf" placement full screen; finishes when it closes or fails. */
class ObvavoSplashActivity : Activity(), SplashAdListener {
    private var api: SplashAdApi? = null
    private lateinit var frame: FrameLayout

    class HotStartState {
        /** Set by a leisure jump: the next hot-start splash is skipped once. */
        @JvmField
        val suppressed = AtomicBoolean()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isShowing.set(true)
        @Suppress("DEPRECATION")
        val conf = intent.getSerializableExtra("splashConf") as? AdChannelGameDTO
        val hotStart = conf?.adType == AdType.SPLASH_HOT_START_AD || conf?.adType == AdType.NATIVE_SPLASH_HOT_START_AD
        // getAndSet(false) runs only for hot-start types, so a cold splash leaves the flag for the
        // next hot start. On this early return api stays null, so onDestroy destroys nothing.
        if (conf == null || hotStart && hotStartState.suppressed.getAndSet(false)) return finish()
        frame = FrameLayout(this)
        setContentView(frame)
        api = PlatformUtil.adLoader.createSplashAdApi(this, conf.toLaunchParams(), this)
        api?.loadAd()
    }

    override fun onAdLoaded() {
        api?.showAd(frame)
    }

    override fun onAdFailed(error: AdError) = finish()

    override fun onAdShow() {
        ObvavoAdConfSyncManager.lastSplashShowTime = System.currentTimeMillis()
    }

    override fun onAdClick() {}

    override fun onAdClose() = finish()

    override fun onDestroy() {
        isShowing.set(false)
        api?.destroy()
        super.onDestroy()
    }

    companion object {
        @JvmField
        val isShowing = AtomicBoolean()

        @JvmField
        val hotStartState = HotStartState()
    }
}
