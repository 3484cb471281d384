/*
 * Runs one switch query as a Runnable and logs any exception it throws under "GameSwitch" instead
 * of propagating it.
 */
package sdk.core.common.gameswitch

import android.util.Log
import sdk.core.unityplayer.task.AppChannel

class SwitchQueryTask(
    private val manager: GameSwitchManager,
    private val packageName: String,
    private val versionName: String,
    private val channel: AppChannel
) : Runnable {
    override fun run() {
        runCatching { manager.query(packageName, versionName, channel) }
            .onFailure { Log.w("GameSwitch", "query failed", it) }
    }
}
