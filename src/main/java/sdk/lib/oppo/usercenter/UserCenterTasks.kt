package sdk.lib.oppo.usercenter

import android.app.Activity
import android.os.Process
import com.nearme.game.sdk.GameCenterSDK
import com.nearme.game.sdk.callback.ApiCallback
import com.nearme.game.sdk.common.model.biz.ReqUserInfoParam
import com.obvavo.oppoadapter.usercenter.OppoUserCenter
import org.json.JSONObject
import sdk.core.usercenter.UserCenterPlatform
import sdk.lib.user.VerifiedInfoListener

// OppoUserCenter's calls to the platform's sign-in SDK, run once it is initialised.

/** An ApiCallback that hands the SDK's answer on as a success or a failure (code, message). */
private fun callback(onFailed: (Int, String?) -> Unit, onSuccess: (String?) -> Unit) = object : ApiCallback {
    override fun onSuccess(resultMsg: String?) = onSuccess(resultMsg)
    // The SDK gives the message before the code; the handler takes the code first.
    override fun onFailure(resultMsg: String?, resultCode: Int) = onFailed(resultCode, resultMsg)
}

class LoginTask(
    private val userCenter: OppoUserCenter,
    private val activity: Activity,
    private val listener: UserCenterPlatform.LoginListener
) : Runnable {
    /**
     * On success the SDK's message is passed on unparsed.
     */
    override fun run() = GameCenterSDK.getInstance().doLogin(activity, callback(listener::onFailed) { listener.onSuccess(it) })
}

/** Token and ssoid, from the SDK's JSON answer. */
class SignatureTask(
    private val userCenter: OppoUserCenter,
    private val listener: UserCenterPlatform.SignatureListener
) : Runnable {
    override fun run() = GameCenterSDK.getInstance().doGetTokenAndSsoid(callback(listener::onFailed) {
        // A null answer throws at !! and is caught like malformed JSON, both reported as -1. A
        // missing token or ssoid field comes through as an empty string, not a failure.
        val json = runCatching { JSONObject(it!!) }.getOrNull()
        if (json == null) listener.onFailed(-1, "unreadable answer: $it")
        else listener.onSuccess(json.optString("token"), json.optString("ssoid"))
    })
}

/** With the token and ssoid, asks for the user info. */
class UserInfoTask(
    private val userCenter: OppoUserCenter,
    private val listener: UserCenterPlatform.UserInfoListener
) : UserCenterPlatform.SignatureListener {
    /**
     * Runs as the signature step's listener; a signature failure goes straight to the user-info
     * listener with its own code.
     */
    override fun onSuccess(token: String?, ssoid: String?) = GameCenterSDK.getInstance()
        .doGetUserInfo(ReqUserInfoParam(token, ssoid), callback(listener::onFailed) { listener.onSuccess(it) })

    override fun onFailed(code: Int, message: String?) = listener.onFailed(code, message)
}

/** The verified age, which the SDK answers as a number. */
class VerifiedInfoTask(private val userCenter: OppoUserCenter, private val listener: VerifiedInfoListener) : Runnable {
    override fun run() = GameCenterSDK.getInstance().doGetVerifiedInfo(callback(listener::onFailed) {
        // Surrounding whitespace is trimmed, so " 18\n" gives 18, while "18.0", text or null fail
        // with -1.
        val age = it?.trim()?.toIntOrNull()
        if (age == null) listener.onFailed(-1, "unreadable answer: $it") else listener.onSuccess(age)
    })
}

/** The SDK's exit: the game finishes and its process ends. */
class ExitTask(private val activity: Activity, listener: UserCenterPlatform.ExitCallback) : Runnable {
    /**
     * The game only ends from inside the SDK's exit callback.
     */
    override fun run() = GameCenterSDK.getInstance().onExit(activity) {
        activity.finish()
        // Ends the whole process, not just this activity, so nothing runs after the finish.
        Process.killProcess(Process.myPid())
    }
}
