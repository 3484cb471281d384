package sdk.core.common.gameswitch

import com.obvavo.ads.manager.ObvavoAdConfSyncManager
import org.json.JSONObject
import sdk.core.common.util.LocalStore
import sdk.core.unityplayer.task.AppChannel
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** Asks the game-switch server (the configured "gameSwitchUrl") for this game's switch and stores it. */
class GameSwitchManager {

    fun query(packageName: String, versionName: String, channel: AppChannel) {
        val url = ObvavoAdConfSyncManager.getInstance().getString("gameSwitchUrl", "")
        if (url.isEmpty()) return
        val query = "pkg=${encode(packageName)}&version=${encode(versionName)}&channel=${encode(channel.channelName())}"
        val connection = URL("$url?$query").openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            if (connection.responseCode != HttpURLConnection.HTTP_OK) return
            val status = JSONObject(connection.inputStream.bufferedReader().use { it.readText() }).getInt("status")
            LocalStore.open("obvavoConf").putInt("c_g_s_k", status)
        } finally {
            connection.disconnect()
        }
    }

    private fun encode(value: String) = URLEncoder.encode(value, "UTF-8")

    companion object {
        @JvmField
        @Volatile
        var instance: GameSwitchManager? = null
    }
}
