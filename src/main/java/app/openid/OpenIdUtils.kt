package app.openid

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Looper
import android.util.Log
import app.util.common.NetUtils

object OpenIdUtils {
    @Volatile
    var isSupported = false

    @Volatile
    var isChecked = false

    /** An id service is trusted only when it is a system app. */
    fun isTrustedPackage(context: Context, pkg: String): Boolean = try {
        context.packageManager.getApplicationInfo(pkg, 0).flags and ApplicationInfo.FLAG_SYSTEM != 0
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    fun toAppContext(context: Context?): Context = NetUtils.getApplicationContext(context)!!

    /** Package names reach here as they are stored; nothing is decoded. */
    fun decode(s: String): String = s

    /** Ids may only be queried once checked, when supported, and off the main thread. */
    fun isAvailable(): Boolean {
        val message = when {
            !isChecked -> "id support not checked"
            !isSupported -> "id service not supported"
            Looper.myLooper() == Looper.getMainLooper() -> "ids can't be queried on the main thread"
            else -> return true
        }
        Log.e("IDHelper", message)
        return false
    }
}
