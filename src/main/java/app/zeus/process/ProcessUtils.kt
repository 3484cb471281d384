/*
 * Gets the current process's name: directly on API 28 and above, otherwise by finding this pid
 * among the running app processes.
 */
package app.zeus.process

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process

object ProcessUtils {
    /** Name of the current process; null when unknown. */
    fun getProcessName(context: Context): String? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return Application.getProcessName()
        val pid = Process.myPid()
        // A null manager, a null process list or no matching pid all give null.
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?
        return manager?.runningAppProcesses?.firstOrNull { it.pid == pid }?.processName
    }
}
