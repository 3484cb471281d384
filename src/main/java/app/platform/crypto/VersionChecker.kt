package app.platform.crypto

import android.content.Context
import android.content.pm.PackageManager

object VersionChecker {
    /** Version code of the app itself; 0 when it can't be read. */
    @Suppress("DEPRECATION")
    fun getVersionCode(context: Context): Int = try {
        context.packageManager.getPackageInfo(context.packageName, 0).versionCode
    } catch (e: PackageManager.NameNotFoundException) {
        0
    }
}
