package app.game.permission

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Runs onResult when the permission result of its request code arrives. */
class PermissionResultReceiver(private val requestCode: Int, private val onResult: () -> Unit) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing extra reads as -1, so a receiver for -1 also matches intents that have no
        // code.
        if (intent.getIntExtra("requestCode", -1) == requestCode) onResult()
    }
}
