/*
 * Creates the platform's UserCenterPlatform once, when the object loads; it is null when the
 * platform names no user-center class. login, getUserInfo and getTokenAndSsoid forward to that
 * platform with a listener that turns its answer into an AuthResult for the caller's
 * UserCenterCallback. Success reports code 0, and failure passes the platform's code through. With
 * no platform, those calls fail at once with -1.
 */
package sdk.core.usercenter

import android.app.Activity
import android.app.Application
import android.content.Context
import org.json.JSONObject
import sdk.core.common.PlatformUtil
import sdk.core.usercenter.model.AuthResult

/** The game's user center: hands calls to the platform's sign-in service and turns answers into AuthResults. */
object UserCenter {

    @JvmField
    val platform: UserCenterPlatform? = PlatformUtil.newUserCenterPlatform()

    private var initialized = false

    /**
     * Synchronized, so two first calls at the same time cannot both pass the check.
     */
    @Synchronized
    fun init(application: Application) {
        // The platform is set up at most once; later calls return even when the platform is null.
        if (initialized) return
        initialized = true
        platform?.initUserCenter(application)
    }

    fun login(activity: Activity, callback: UserCenterCallback) {
        val platform = platform ?: return noPlatform(callback)
        platform.login(activity, object : UserCenterPlatform.LoginListener {
            // The platform's message fills both the message and the data of the result.
            override fun onSuccess(message: String?) = callback.onSuccess(0, AuthResult(message, message, null))
            override fun onFailed(code: Int, message: String?) = callback.onFailed(code, AuthResult(message, null, null))
        })
    }

    fun getUserInfo(context: Context, callback: UserCenterCallback) {
        val platform = platform ?: return noPlatform(callback)
        platform.getUserInfo(context, object : UserCenterPlatform.UserInfoListener {
            override fun onSuccess(userInfo: String?) = callback.onSuccess(0, AuthResult("success", userInfo, null))
            override fun onFailed(code: Int, message: String?) = callback.onFailed(code, AuthResult(message, null, null))
        })
    }

    fun getTokenAndSsoid(context: Context, callback: UserCenterCallback) {
        val platform = platform ?: return noPlatform(callback)
        platform.getUserSignature(context, object : UserCenterPlatform.SignatureListener {
            // Token and ssoid go into data as a JSON object; JSONObject.put with a null value
            // removes the key, so a missing one is left out.
            override fun onSuccess(token: String?, ssoid: String?) = callback.onSuccess(
                0, AuthResult("success", JSONObject().put("token", token).put("ssoid", ssoid).toString(), null)
            )

            override fun onFailed(code: Int, message: String?) = callback.onFailed(code, AuthResult(message, null, null))
        })
    }

    private fun noPlatform(callback: UserCenterCallback) =
        callback.onFailed(-1, AuthResult("no user center platform", null, null))
}
