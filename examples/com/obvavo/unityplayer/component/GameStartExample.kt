/*
 * Drives GameV2Activity in Robolectric the way the Unity engine does, calling its bridge methods
 * in order and printing what each produces. Permissions are granted before the activity is built.
 * A local game-switch server's URL is also stored in the "obvavoConf" preferences first. The
 * activity is then fetched back through UnityPlayer.currentActivity. Login and user calls report
 * through listeners from answer. Ad calls are checked with adsOnScreen, which idles the main
 * looper and lists the SelfRenderAdContainer views in the content frame. At the end the example
 * polls the stored game-switch flag and prints the switch status and the events logged under the
 * Analytics tag.
 */
package com.obvavo.unityplayer.component

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.READ_PHONE_STATE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.heytap.msp.mobad.api.ad.StandInAd
import com.obvavo.ads.R
import com.obvavo.ads.SelfRenderAdContainer
import com.obvavo.unityplayer.listen.RewardListener
import com.obvavo.unityplayer.listen.UserCenterApiListener
import com.unity3d.player.UnityPlayer
import localserver.GameSwitchServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import sdk.core.common.util.LocalStore

/** The game's start: Robolectric hosts GameV2Activity and this plays the Unity engine, calling the bridge. */
@RunWith(RobolectricTestRunner::class)
class GameStartExample {

    /**
     * Builds a listener that prints the call's name with its outcome; the extra string of a
     * failure is not printed.
     */
    private fun answer(call: String) = object : UserCenterApiListener {
        override fun onSuccess(code: Int, message: String?) = println("$call: success $code $message")
        override fun onFailed(code: Int, message: String?, extra: String?) = println("$call: failed $code $message")
    }

    /**
     * Only direct children of the content frame are checked, and each must hold a
     * native_inters_title view.
     */
    private fun adsOnScreen(game: GameV2Activity): List<String> {
        // Idling first runs view work the activity posted to the main thread, so just-added ads
        // are present.
        shadowOf(Looper.getMainLooper()).idle()
        val content = game.findViewById<ViewGroup>(android.R.id.content)
        return (0 until content.childCount).map { content.getChildAt(it) }.filterIsInstance<SelfRenderAdContainer>()
            .map { "${it.findViewById<TextView>(R.id.native_inters_title).text} (${it.width}x${it.height})" }
    }

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(READ_PHONE_STATE, WRITE_EXTERNAL_STORAGE, ACCESS_FINE_LOCATION)
        // The server maps this app's package to 0; the polling loop near the end waits for the
        // stored c_g_s_k value to become 0.
        GameSwitchServer(mapOf(app.packageName to 0)).use { server ->
            app.getSharedPreferences("obvavoConf", 0).edit().putString("gameSwitchUrl", server.url).commit()
            // setup takes the activity through create, start and resume.
            Robolectric.buildActivity(GameV2Activity::class.java).setup()
            shadowOf(Looper.getMainLooper()).idle()
            // as the engine does: AndroidJavaClass("com.unity3d.player.UnityPlayer").GetStatic("currentActivity")
            val game = UnityPlayer.currentActivity as GameV2Activity
            println("platform: ${game.queryPlatform()}")
            game.doLogin(answer("login"))
            game.doGetUserInfo(answer("user info"))
            game.doGetTokenAndSsoid(answer("token and ssoid"))
            game.ShowInterstitialAd()
            println("after ShowInterstitialAd: ${adsOnScreen(game)}")
            // The interstitial is closed through its own close button before the banner and native
            // ads are shown.
            game.findViewById<View>(R.id.native_inters_close).performClick()
            game.ShowBannerAd()
            game.ShowNativeAd(40, 40, 300, 200)
            println("after ShowBannerAd, ShowNativeAd: ${adsOnScreen(game)}")
            game.closeBannerAd()
            game.closeNativeAd()
            println("reward video ready: ${game.isReady()}")
            game.ShowRewardVideoAd(object : RewardListener {
                override fun onReward(rewarded: Boolean) = println("reward video closed, rewarded: $rewarded")
            })
            // Clicks the view tagged StandInAd.CLOSE_TAG to close the reward video, which is when
            // the listener above reports.
            game.window.decorView.findViewWithTag<View>(StandInAd.CLOSE_TAG).performClick()
            game.gameLevelEvent("level-1", 1, 95_000L, "3")
            game.ordinaryEvent("shop_opened")
            val deadline = System.currentTimeMillis() + 5000
            // Polls every 20 ms for up to 5 seconds; a missing key reads as 1, so the loop waits
            // until a 0 has been stored, and it moves on at the deadline either way.
            while (LocalStore.open("obvavoConf").getInt("c_g_s_k", 1) != 0 && System.currentTimeMillis() < deadline) Thread.sleep(20)
            println("game switch on: ${game.queryGameSwitchStatus()}")
            // ShadowLog holds Log calls made under the Analytics tag during the test.
            ShadowLog.getLogsForTag("Analytics").forEach { println("event: ${it.msg}") }
        }
    }
}
