/*
 * Robolectric tests for GameV2Activity. They cover the launch layout, the once-a-day permission
 * request, SDK init and login, and the ad show methods with their time gates and reuse. They also
 * check the banner refresh timer, the splash handoff to ObvavoSplashActivity, user-centre calls,
 * exit and back handling, logged events, dialogs, vibration, cold and hot start, and cleanup on
 * destroy. Show times and splash flags are static, so setUp resets them before each test.
 * Analytics events are read back from ShadowLog under the tag "Analytics".
 */
package com.obvavo.unityplayer.component

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.READ_PHONE_STATE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.Process
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import com.heytap.msp.mobad.api.ad.StandInAd
import com.nearme.game.sdk.GameCenterSDK
import com.obvavo.ads.SelfRenderAdContainer
import com.obvavo.ads.component.ObvavoSplashActivity
import com.obvavo.ads.manager.ObvavoAdConfSyncManager
import com.obvavo.core.R
import com.obvavo.unityplayer.listen.RewardListener
import com.obvavo.unityplayer.listen.UserCenterApiListener
import com.unity3d.player.UnityPlayer
import localserver.GameSwitchServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowToast
import sdk.core.ads.AdType
import sdk.core.ads.conf.dto.AdChannelGameDTO
import sdk.core.ads.hub.AdHub
import sdk.core.ads.loader.refresh.RefreshHolder
import sdk.core.common.init.SdkInitHolder
import sdk.core.common.init.SdkInitializer
import sdk.core.common.util.ActivityStateRegistry
import sdk.core.common.util.LocalStore
import sdk.core.common.util.PrefsStore
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class GameV2ActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // A show time of 0 makes every interval gate open. Clearing the splash flags means no
        // splash counts as showing or suppressed.
        ObvavoAdConfSyncManager.lastInterstitialShowTime = 0
        ObvavoAdConfSyncManager.lastSplashShowTime = 0
        ObvavoSplashActivity.isShowing.set(false)
        ObvavoSplashActivity.hotStartState.suppressed.set(false)
        // Passing null means sign-in succeeds unless a test sets a refusal message.
        GameCenterSDK.refuseSignIn(null)
    }

    /**
     * The three permissions are granted before setup unless grant is false. The main looper is
     * then drained so work posted during launch has run.
     */
    private fun start(grant: Boolean = true) = Robolectric.buildActivity(GameV2Activity::class.java).also {
        if (grant) shadowOf(app).grantPermissions(READ_PHONE_STATE, WRITE_EXTERNAL_STORAGE, ACCESS_FINE_LOCATION)
        it.setup()
        idle()
    }

    private fun launch() = start().get()
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun views(group: ViewGroup) = (0 until group.childCount).map { group.getChildAt(it) }
    private fun ads(a: Activity) = views(a.findViewById(android.R.id.content)).filterIsInstance<SelfRenderAdContainer>()
    private fun events() = ShadowLog.getLogsForTag("Analytics").map { it.msg }
    private fun closeStandIn(a: Activity) = a.window.decorView.findViewWithTag<View>(StandInAd.CLOSE_TAG).performClick()
    /**
     * The banner manager keeps the refresh timer as its state's extension for this activity.
     */
    private fun refreshHolder(a: Activity) = AdHub.bannerManager().getState(a).extension as RefreshHolder
    /**
     * The logo is the second child of game_content's parent, so it sits over the game view.
     */
    private fun logo(a: Activity) = views(a.findViewById<View>(R.id.game_content).parent as ViewGroup)[1]

    private class Heard : UserCenterApiListener {
        val calls = mutableListOf<String>()
        override fun onSuccess(code: Int, message: String?) { calls += "ok $code $message" }
        override fun onFailed(code: Int, message: String?, extra: String?) { calls += "failed $code $message $extra" }
    }

    @Test
    fun launchShowsLogoOverGameAsksPermissionsOncePerDayAndInitsSdk() {
        val first = start(grant = false).get()
        assertTrue(first.findViewById<FrameLayout>(R.id.game_content).getChildAt(0) is UnityPlayer)
        assertSame(first, UnityPlayer.currentActivity)
        assertEquals(View.VISIBLE, logo(first).visibility)
        // With nothing granted, the first launch asks for permissions with request code 3000101
        // and is not yet ready.
        assertEquals(3000101, shadowOf(first).lastRequestedPermission.requestCode)
        assertFalse(first.isReady())

        val second = start(grant = false).get()
        // A second launch on the same day asks nothing, yet it is ready and has logged in.
        assertNull(shadowOf(second).lastRequestedPermission)
        assertTrue(second.isReady())
        assertTrue("loginSuccess" in events())

        // Moving the last request time back by one day plus 1 ms (86400001) makes the next launch
        // ask again.
        PrefsStore.getInstance().putLong("last_request_permission_time", System.currentTimeMillis() - 86400001L)
        assertNotNull(shadowOf(start(grant = false).get()).lastRequestedPermission)
    }

    @Test
    fun gameSwitchQueryStoresTheServersAnswer() {
        GameSwitchServer(mapOf(app.packageName to 0)).use { server ->
            app.getSharedPreferences("obvavoConf", 0).edit().putString("gameSwitchUrl", server.url).commit()
            val a = launch()
            val deadline = System.currentTimeMillis() + 5000
            // The answer arrives in the background. The test polls every 20 ms, for up to 5 s,
            // until c_g_s_k (read with a default of 1) becomes the server's 0.
            while (LocalStore.open("obvavoConf").getInt("c_g_s_k", 1) != 0 && System.currentTimeMillis() < deadline) Thread.sleep(20)
            assertTrue(a.queryGameSwitchStatus())
        }
    }

    @Test
    fun permissionAnswerSetsUpAdsOnceAndLogsIn() {
        val a = start(grant = false).get()
        // Even a denied result (-1) sets up ads. Afterwards one interstitial is preloaded, the
        // activity is ready and a banner refresh timer exists.
        a.onRequestPermissionsResult(3000101, arrayOf(READ_PHONE_STATE), intArrayOf(-1))
        idle()
        assertEquals(1, AdHub.interstitialManager().getState(a).loadedAds.size)
        assertTrue(a.isReady())
        val timer = refreshHolder(a).refreshTask
        assertNotNull(timer)
        val logins = events().count { it == "loginSuccess" }
        // A second result keeps the same timer, so ads are set up only once, but it logs in again.
        a.requestPermissionsResult(true)
        assertSame(timer, refreshHolder(a).refreshTask)
        assertEquals(logins + 1, events().count { it == "loginSuccess" })
    }

    @Test
    fun interstitialShowsV10AndIsGatedByItsInterval() {
        val a = launch()
        a.ShowInterstitialAd()
        val ad = ads(a).single()
        // The shown interstitial is a self-render container with a hint view, and showing it
        // records the show time.
        assertNotNull(ad.findViewById(R.id.native_inters_hint))
        assertTrue(ObvavoAdConfSyncManager.lastInterstitialShowTime > 0)
        ad.findViewById<View>(R.id.native_inters_close).performClick()
        assertTrue(ads(a).isEmpty())
        // A show time of now blocks the next show. Moving it 3001 ms back lets the same container
        // show again.
        ObvavoAdConfSyncManager.lastInterstitialShowTime = System.currentTimeMillis()
        a.ShowInterstitialAd()
        assertTrue(ads(a).isEmpty())
        ObvavoAdConfSyncManager.lastInterstitialShowTime -= 3001
        a.ShowInterstitialAd()
        assertEquals(listOf(ad), ads(a))
    }

    @Test
    fun bannerShowsAtTheBottomClosesAndIsGated() {
        val a = launch()
        a.ShowBannerAd()
        assertEquals(Gravity.BOTTOM, (ads(a).single().layoutParams as FrameLayout.LayoutParams).gravity)
        a.closeBannerAd()
        assertTrue(ads(a).isEmpty())
        // The banner gate uses the activity's own lastBannerShowTime. Now blocks, and 1001 ms
        // earlier allows the show.
        a.lastBannerShowTime = System.currentTimeMillis()
        a.ShowNativeBannerAd(0)
        assertTrue(ads(a).isEmpty())
        a.lastBannerShowTime -= 1001
        a.ShowNativeBannerAd(0)
        assertEquals(1, ads(a).size)
    }

    @Test
    fun bannerRefreshTimerReplacesTheBanner() {
        val a = launch()
        a.ShowBannerAd()
        val banner = ads(a).single()
        // Running the timer task directly swaps the shown banner for a new container.
        refreshHolder(a).refreshTask!!.run()
        assertNotSame(banner, ads(a).single())
    }

    @Test
    fun nativeAdIsPlacedAtTheRectClosesAndIsGated() {
        val a = launch()
        a.ShowNativeAd(10, 20, 300, 200)
        val params = ads(a).single().layoutParams as FrameLayout.LayoutParams
        // The rect arguments become leftMargin, topMargin, width and height in that order.
        assertEquals(listOf(10, 20, 300, 200), listOf(params.leftMargin, params.topMargin, params.width, params.height))
        a.closeNativeAd()
        assertTrue(ads(a).isEmpty())
        // ShowNativeAd, ShowNativeAdV2 and ShowNativeVideoAd share lastNativeShowTime. Now blocks,
        // and 3001 ms earlier allows a show.
        a.lastNativeShowTime = System.currentTimeMillis()
        a.ShowNativeAdV2(0, 0, 100, 100)
        assertTrue(ads(a).isEmpty())
        a.lastNativeShowTime -= 3001
        a.ShowNativeVideoAd(0, 0, 100, 100)
        assertEquals(1, ads(a).size)
    }

    @Test
    fun nativeAdIsReusedUpToItsShowCount() {
        val a = launch()
        // The gate is reset before each of 7 shows. The first six reuse one container and the
        // seventh gets a new one.
        val shown = (1..7).map { a.lastNativeShowTime = 0; a.ShowNativeAd(0, 0, 100, 100); ads(a).single() }
        assertEquals(1, shown.take(6).toSet().size)
        assertNotSame(shown[5], shown[6])
    }

    @Test
    fun splashOpensTheHotStartSplashWhichClosesOnSkipAndIsGated() {
        val a = launch()
        a.ShowSplashAd()
        val intent = shadowOf(a).nextStartedActivity
        // The splash is not added to this activity. Instead, an ObvavoSplashActivity is started
        // with a hot-start config in "splashConf".
        assertEquals(AdType.SPLASH_HOT_START_AD, (intent.getSerializableExtra("splashConf") as AdChannelGameDTO).adType)
        val splash = Robolectric.buildActivity(ObvavoSplashActivity::class.java, intent).setup().get()
        // Creating the splash activity marks it as showing and records the splash show time.
        assertTrue(ObvavoSplashActivity.isShowing.get())
        assertTrue(ObvavoAdConfSyncManager.lastSplashShowTime > 0)
        closeStandIn(splash)
        assertTrue(splash.isFinishing)
        a.ShowSplashAd()
        // The recent show time blocks a second splash, so no activity is started.
        assertNull(shadowOf(a).nextStartedActivity)
    }

    @Test
    fun rewardVideoAnswersOnceOnCloseAndIsReadyAgain() {
        val a = launch()
        val heard = mutableListOf<Boolean>()
        a.ShowRewardVideoAd(object : RewardListener {
            override fun onReward(rewarded: Boolean) { heard += rewarded }
        })
        // The reward answer waits for the close, and arrives only once, as true.
        assertTrue(heard.isEmpty())
        closeStandIn(a)
        assertEquals(listOf(true), heard)
        assertTrue(a.isReady())
    }

    @Test
    fun loginAnswersThePlayerOrTheRefusal() {
        val a = launch()
        val heard = Heard()
        a.doLogin(heard)
        GameCenterSDK.refuseSignIn("refused")
        a.doLogin(heard)
        // A refusal reaches the listener as code -1 with the message and a null extra, and it is
        // logged as "loginFailed=refused".
        assertEquals(listOf("ok 0 login success", "failed -1 refused null"), heard.calls)
        assertTrue("loginFailed=refused" in events())
    }

    @Test
    fun userInfoAnswersTheLocalPlayer() {
        val heard = Heard()
        launch().doGetUserInfo(heard)
        assertEquals(listOf("ok 0 {\"ssoid\":\"local-player\",\"nickName\":\"Local player\"}"), heard.calls)
    }

    @Test
    fun tokenAndSsoidAnswerAsJson() {
        val heard = Heard()
        launch().doGetTokenAndSsoid(heard)
        assertEquals(listOf("ok 0 {\"token\":\"local-token\",\"ssoid\":\"local-player\"}"), heard.calls)
    }

    @Test
    fun exitFinishesAndEndsTheProcess() {
        val a = launch()
        a.doExit(null)
        assertTrue(a.isFinishing)
        // The shadow process records that the activity's own pid was killed.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }

    @Test
    fun backKeyIsSwallowedUnderTheSplashElseExits() {
        val a = launch()
        ObvavoSplashActivity.isShowing.set(true)
        // The back key is consumed either way, but it finishes the activity only when no splash is
        // showing.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertFalse(a.isFinishing)
        ObvavoSplashActivity.isShowing.set(false)
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertTrue(a.isFinishing)
    }

    @Test
    fun levelAndPlainEventsAreLogged() {
        val a = launch()
        a.gameLevelEvent("level1", 1, 30L, "5")
        a.ordinaryEvent("tap")
        val logged = events()
        // The level event is logged under um_plus_game_level with its four values as a map. A
        // plain event is logged by its name alone.
        assertTrue("um_plus_game_level {game_level=level1, game_status=1, game_duration=30, game_user_level=5}" in logged)
        assertTrue("tap" in logged)
    }

    @Test
    fun leisureJumpReachesThePlatformAndSkipsTheNextHotStartSplash() {
        val a = launch()
        a.jumpLeisureSubject()
        // The jump reaches GameCenterSDK once. It then suppresses only the next hot-start splash:
        // the first one finishes at once and the second stays.
        assertEquals("jumpLeisureSubject", ShadowLog.getLogsForTag("GameCenterSDK").single().msg)
        val hot = AdChannelGameDTO(AdType.SPLASH_HOT_START_AD, "WARM_SPLASH", "", "")
        val intent = Intent(a, ObvavoSplashActivity::class.java).putExtra("splashConf", hot)
        assertTrue(Robolectric.buildActivity(ObvavoSplashActivity::class.java, intent).setup().get().isFinishing)
        assertFalse(Robolectric.buildActivity(ObvavoSplashActivity::class.java, intent).setup().get().isFinishing)
    }

    @Test
    fun agreementAndPrivacyPagesShowOverTheGame() {
        val a = launch()
        a.showPrivacyPolicy()
        // The dialog is shown through the looper. Its content's first child is a WebView loading
        // the page file.
        idle()
        val privacy = ShadowDialog.getLatestDialog().findViewById<View>(android.R.id.content) as ViewGroup
        assertTrue(shadowOf(privacy.getChildAt(0) as WebView).lastLoadedUrl.endsWith("obvavo_privacy_policy.html"))
        a.showUserAgreement()
        idle()
        val agreement = ShadowDialog.getLatestDialog().findViewById<View>(android.R.id.content) as ViewGroup
        assertTrue(shadowOf(agreement.getChildAt(0) as WebView).lastLoadedUrl.endsWith("obvavo_user_agreement.html"))
    }

    @Test
    fun toastShowsTheMessage() {
        launch().showToast("hello")
        assertEquals("hello", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun platformIsOppo() = assertEquals("oppo", launch().queryPlatform())

    @Test
    fun shockVibratesForAtLeast300Ms() {
        val a = launch()
        // A second argument of 100 gives 300 ms of vibration and 8000 gives 5000 ms, so the length
        // is kept within 300 to 5000 in these cases.
        a.shock(50, 100)
        assertEquals(300L, shadowOf(a.getSystemService(android.os.Vibrator::class.java)).milliseconds)
        a.shock(0, 8000)
        assertEquals(5000L, shadowOf(a.getSystemService(android.os.Vibrator::class.java)).milliseconds)
    }

    @Test
    fun initTaskHidesTheLogoAndTheColdStartSplashComesFromTheSecondLaunch() {
        val first = launch()
        // Six seconds of looper time let the init task hide the logo. The first launch starts no
        // cold splash.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertEquals(View.GONE, logo(first).visibility)
        assertNull(shadowOf(first).nextStartedActivity)
        first.showLoading()
        idle()
        // showLoading brings the logo back, visible and fully opaque.
        assertEquals(listOf(View.VISIBLE, 1f), listOf(logo(first).visibility, logo(first).alpha))
        val second = launch()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        val splashConf = shadowOf(second).nextStartedActivity.getSerializableExtra("splashConf") as AdChannelGameDTO
        // The second launch starts the cold-start splash, whose config type is SPLASH_AD.
        assertEquals(AdType.SPLASH_AD, splashConf.adType)
    }

    @Test
    fun coldStartWaitsForTheInitResultAndShowsAnInterstitialOnAFirstLaunchOnly() {
        var finish: SdkInitializer.Callback? = null
        // This initializer always asks for init and keeps the callback, so the test decides when
        // init finishes. It is cleared in finally, so other tests are unaffected.
        SdkInitHolder.initializer = object : SdkInitializer {
            override fun needsInit(activity: Activity) = true
            override fun init(activity: Activity, callback: SdkInitializer.Callback) { finish = callback }
        }
        val a = try { launch() } finally { SdkInitHolder.initializer = null }
        a.runColdStart(true)
        a.runColdStart(false)
        // Both cold-start calls wait while init is unfinished, so nothing shows yet.
        assertTrue(ads(a).isEmpty())
        // Finishing init shows exactly one interstitial for the two waiting calls.
        finish!!.onInitFinished()
        val ad = ads(a).single()
        ad.findViewById<View>(R.id.native_inters_close).performClick()
        // After a reset gate, runColdStart(true) shows nothing, while runColdStart(false) shows
        // the same container again.
        ObvavoAdConfSyncManager.lastInterstitialShowTime = 0
        a.runColdStart(true)
        assertTrue(ads(a).isEmpty())
        a.runColdStart(false)
        assertEquals(listOf(ad), ads(a))
    }

    @Test
    fun resumeAfterTheHomeKeyShowsTheSplashOnce() {
        val controller = start()
        val a = controller.get()
        // A close-system-dialogs broadcast with reason "homekey" marks a pending splash. The next
        // resume starts it and sets pendingSplashTime back to 0.
        app.sendBroadcast(Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"))
        idle()
        controller.pause().resume()
        assertNotNull(shadowOf(a).nextStartedActivity)
        assertEquals(0L, a.pendingSplashTime)
    }

    @Test
    fun destroyReleasesAdsTimerAndReceiver() {
        val controller = start()
        val a = controller.get()
        a.ShowBannerAd()
        val timer = refreshHolder(a).refreshTask!!
        controller.destroy()
        idle()
        // After destroy, the timer's cancel returns false, so the timer has already been stopped.
        // The ads, the close-dialog receiver and the activity's state entry are all gone too.
        assertFalse(timer.cancel())
        assertTrue(ads(a).isEmpty())
        assertTrue(shadowOf(app).registeredReceivers.none { it.broadcastReceiver === a.closeDialogReceiver })
        assertFalse(ActivityStateRegistry.states.containsKey(a))
    }
}
