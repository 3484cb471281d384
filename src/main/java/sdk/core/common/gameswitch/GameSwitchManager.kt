/*
 * Sends the package name, version name and channel to the switch URL from the ad config, with
 * five-second connect and read timeouts. It stores the reply's integer "status" under c_g_s_k in
 * the obvavoConf preferences. An empty URL, a non-200 reply or a missing body returns without
 * touching the stored value. A body that is not JSON, or has no status, throws to the caller.
 */
package sdk.core.common.gameswitch

import app.net.core.http.HttpRequest
import app.net.core.http.HttpRequestService
import com.obvavo.ads.manager.ObvavoAdConfSyncManager
import org.json.JSONObject
import sdk.core.common.util.LocalStore
import sdk.core.unityplayer.task.AppChannel

/** Asks the game-switch server (the configured "gameSwitchUrl") for this game's switch and stores it. */
class GameSwitchManager {

    fun query(packageName: String, versionName: String, channel: AppChannel) {
        val url = ObvavoAdConfSyncManager.getInstance().getString("gameSwitchUrl", "")
        if (url.isEmpty()) return
        val params = mapOf("pkg" to packageName, "version" to versionName, "channel" to channel.channelName())
        val timeouts = mapOf("OKHTTP_CONNECT_TIME_OUT" to 5000, "OKHTTP_READ_TIME_OUT" to 5000)
        val response = HttpRequestService().doRequest(HttpRequest(url, emptyMap(), params, timeouts, null))
        if (response.code != 200) return
        val status = JSONObject(String(response.body ?: return)).getInt("status")
        LocalStore.open("obvavoConf").putInt("c_g_s_k", status)
    }

    companion object {
        @JvmField
        @Volatile
        var instance: GameSwitchManager? = null
    }
}
