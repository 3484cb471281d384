/*
 * Hosts the game behind a logo splash and asks for runtime permissions at most once per day. When
 * requestNeedPermission has no prompt to show, it reports a result at once; otherwise a local
 * broadcast receiver reports whether the phone-state permission was granted. Both routes end in
 * requestPermissionsResult, which waits, fades the logo and calls mWaitRunHost.runWaiting. UI work
 * runs on the activity's MainScope, and onDestroy cancels that scope and unregisters the receiver.
 */
package app.game.launch

import android.Manifest
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.text.format.DateUtils
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewStub
import android.view.animation.AccelerateInterpolator
import android.widget.FrameLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.game.content.ContentStateController
import app.game.permission.PermissionResultReceiver
import sdk.core.common.util.PrefsStore
import app.game.store.WaitRunHost
import com.obvavo.core.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

open class GameContentActivity : BaseGameActivity(), CoroutineScope by MainScope() {

    /**
     * Created in onCreate before the permission flow starts, so it already exists when
     * requestPermissionsResult reaches it.
     */
    lateinit var mWaitRunHost: WaitRunHost
    /**
     * Null until the first showObvavoLogoPage inflates the ViewStub. A ViewStub can be inflated
     * only once, so later calls reuse this view.
     */
    private var obvavoLogoPage: View? = null
    private var permissionResultReceiver: PermissionResultReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mWaitRunHost = WaitRunHost()
        setContentView(R.layout.activity_game_content)
        showObvavoLogoPage()
        requestNeedPermission()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The permission receiver and the coroutines go with the activity.
        permissionResultReceiver?.let { LocalBroadcastManager.getInstance(this).unregisterReceiver(it) }
        // Cancelling the scope also stops a pending requestPermissionsResult delay, so the logo is
        // not touched after destruction.
        cancel()
    }

    fun showObvavoLogoPage() {
        launch(Dispatchers.Main) {
            if (obvavoLogoPage == null) {
                obvavoLogoPage = findViewById<ViewStub>(R.id.obvavo_game_logo_content).inflate()
            } else {
                obvavoLogoPage?.alpha = 1f
                obvavoLogoPage?.visibility = View.VISIBLE
            }
        }
    }

    open fun hideObvavoLogoPage(animated: Boolean) {
        launch(Dispatchers.Main) {
            obvavoLogoPage?.run {
                if (animated) {
                    clearAnimation()
                    // Fades out over 1000 ms. The view is set to GONE from the update listener
                    // once alpha reaches 0, rather than from an end callback.
                    animate()
                        .alpha(0f)
                        .setInterpolator(AccelerateInterpolator())
                        .setDuration(1000)
                        .setUpdateListener {
                            if (alpha <= 0) {
                                visibility = View.GONE
                            }
                        }
                } else {
                    visibility = View.GONE
                }
            }
        }
    }

    fun showPrivacyPolicyPage() {
        launch(Dispatchers.Main) {
            // Both page switches are posted to the main dispatcher, so callers need not be on the
            // UI thread.
            ContentStateController.switchTo(this@GameContentActivity, 1)
        }
    }


    fun showUserAgreementPage() {
        launch(Dispatchers.Main) {
            ContentStateController.switchTo(this@GameContentActivity, 2)
        }
    }

    /**
     * Runs directly, without launch, so it must be called on the main thread.
     */
    fun attachGameToWindows(gameView: View) {
        val gameContent = findViewById<FrameLayout>(R.id.game_content)
        gameContent.removeAllViews()
        // A view that still has a parent cannot be added to another ViewGroup, so it is detached
        // first. If it was already inside gameContent, removeAllViews has cleared its parent.
        gameView.parent?.let {
            if (it is ViewGroup) {
                it.removeView(gameView)
            }
        }
        // The game view fills the container in both directions.
        val layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        gameContent.addView(gameView, layoutParams)
    }

    private fun requestNeedPermission() {
        val permissions = ArrayList<String>()
        permissions.add(Manifest.permission.READ_PHONE_STATE)
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION)
        // An empty list can mean three things: everything is granted, the device is below API 23,
        // or the last prompt was under 24 hours ago. All three take the else branch and report
        // true.
        val needPermissions = obtainIfNeedPermissions(*permissions.toTypedArray())
        if (needPermissions.isNotEmpty()) {
            //注册权限请求结果通知器监听
            LocalBroadcastManager.getInstance(this).registerReceiver(
                PermissionResultReceiver(3000101) {
                    //检测电话权限
                    val readPhoneStateCheckResult =
                        ContextCompat.checkSelfPermission(
                            this,
                            Manifest.permission.READ_PHONE_STATE
                        )
                    // The reported result reflects only READ_PHONE_STATE. The other two
                    // permissions do not change it.
                    if (PackageManager.PERMISSION_GRANTED == readPhoneStateCheckResult) { //电话权限已授权
                        requestPermissionsResult(true)
                    } else {
                        requestPermissionsResult(false)
                    }
                }.also { permissionResultReceiver = it },
                IntentFilter("listen_on_request_permissions_result")
            )
            ActivityCompat.requestPermissions(
                this,
                needPermissions.toTypedArray(),
                3000101
            )
        } else requestPermissionsResult(true)
    }

    private fun obtainIfNeedPermissions(vararg permission: String): List<String> {
        val needPermissions = ArrayList<String>()
        //上次查询请求权限的时间与24小时进行比较,超过24小时,那就意味着可以再进行权限授权弹窗
        val lastRequestPermissionTime =
            PrefsStore
                .getInstance()
                .getLong(LAST_REQUEST_PERMISSION_TIME, 0L)
        // Below API 23, permissions are granted at install, so nothing is requested and the list
        // stays empty.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permission.forEach {
                if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(
                        this,
                        it
                    )
                ) {
                    /*
                     单个权限被拒绝的值
                            public static final int PERMISSION_DENIED = -1;
                     单个权限被允许的值
                            public static final int PERMISSION_GRANTED = 0;
                     */
                    val needCheck =
                        lastRequestPermissionTime == 0L || System.currentTimeMillis() - lastRequestPermissionTime > DateUtils.DAY_IN_MILLIS
                    // The prompt is throttled to once per 24 h. For
                    // example, a request stored ten hours ago returns nothing, while a stored time
                    // of 0 means no request has been made yet.
                    if (needCheck)
                        needPermissions.add(it)
                }
            }
        }
        // The timestamp is written as soon as a prompt is going to be shown, so the 24-hour window
        // starts at the request, not at the user's answer.
        if (needPermissions.isNotEmpty()) {
            PrefsStore.getInstance().putLong(
                LAST_REQUEST_PERMISSION_TIME,
                System.currentTimeMillis()  //重置请求时间
            )
        }
        return needPermissions
    }

    companion object {

        const val LAST_REQUEST_PERMISSION_TIME = "last_request_permission_time"

    }

    /**
     * The logo stays for at least 4 s and then fades for 1 s. hideObvavoLogoPage only launches the
     * fade, so runWaiting is called without waiting for it to finish.
     */
    open fun requestPermissionsResult(result: Boolean) {
        launch {
            //不管权限有没有拿到,直接执行.
            delay(4000)
            hideObvavoLogoPage(true)
            mWaitRunHost.runWaiting()
        }
    }


}
