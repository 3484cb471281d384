package app.game.launch

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import sdk.core.common.util.LocalStore

/** The game activities' base: hands the stores their context and passes permission results on. */
open class BaseGameActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Given the application context on each create, so the store holds no activity.
        LocalStore.init(applicationContext)
    }

    /**
     * Empty when the package info cannot be read or has no version name.
     */
    fun getVersionName(): String =
        runCatching { packageManager.getPackageInfo(packageName, 0).versionName }.getOrNull() ?: ""

    /** Sent as the local broadcast that PermissionResultReceiver listens for. */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Sent for every request code, and only within the app; receivers filter by code, and the
        // grant results are not included.
        LocalBroadcastManager.getInstance(this)
            .sendBroadcast(Intent("listen_on_request_permissions_result").putExtra("requestCode", requestCode))
    }
}
