/*
 * Checks that OppoUserCenter holds login, signature, user-info and verified-info requests made
 * before initUserCenter and answers them once init runs. The answers arrive in the order the calls
 * were made and carry the local player's data.
 */
package com.obvavo.oppoadapter.usercenter

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import sdk.core.common.util.LocalStore
import sdk.core.usercenter.UserCenterPlatform
import sdk.lib.user.VerifiedInfoListener

@RunWith(RobolectricTestRunner::class)
class OppoUserCenterTest {
    /**
     * LocalStore is initialised while the fields are set up, so it is ready before OppoUserCenter
     * is built and used.
     */
    private val app = RuntimeEnvironment.getApplication().also { LocalStore.init(it) }
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val userCenter = OppoUserCenter()
    private val heard = mutableListOf<String>()

    /**
     * Each listener appends one line prefixed by its call, on success or failure, so an empty list
     * means nothing has answered yet.
     */
    private fun callAll() {
        userCenter.login(activity, object : UserCenterPlatform.LoginListener {
            override fun onSuccess(message: String?) { heard += "login $message" }
            override fun onFailed(code: Int, message: String?) { heard += "login failed $code $message" }
        })
        userCenter.getUserSignature(app, object : UserCenterPlatform.SignatureListener {
            override fun onSuccess(token: String?, ssoid: String?) { heard += "token $token $ssoid" }
            override fun onFailed(code: Int, message: String?) { heard += "token failed $code $message" }
        })
        userCenter.getUserInfo(app, object : UserCenterPlatform.UserInfoListener {
            override fun onSuccess(userInfo: String?) { heard += "info $userInfo" }
            override fun onFailed(code: Int, message: String?) { heard += "info failed $code $message" }
        })
        userCenter.doGetVerifiedInfo(activity, object : VerifiedInfoListener {
            override fun onSuccess(age: Int) { heard += "age $age" }
            override fun onFailed(code: Int, message: String?) { heard += "age failed $code $message" }
        })
    }

    @Test
    fun callsWaitForInitThenReachTheSignInService() {
        callAll()
        assertTrue(heard.isEmpty())
        userCenter.initUserCenter(app)
        // All four answers arrive in call order. The verified-info call reports an age of 18.
        assertEquals(listOf("login login success", "token local-token local-player",
            "info {\"ssoid\":\"local-player\",\"nickName\":\"Local player\"}", "age 18"), heard)
    }
}
