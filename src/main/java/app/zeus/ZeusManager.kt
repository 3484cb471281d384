package app.zeus

import org.json.JSONObject

/** Plugin host settings handed in by the host app; [ZeusConfig.reporter] receives plugin events. */
class ZeusManager private constructor() {
    /**
     * The single config of the process; its reporter stays null until the host app sets one.
     */
    val config = ZeusConfig()

    companion object {
        private val instance = ZeusManager()

        @JvmStatic
        fun getInstance(): ZeusManager = instance
    }
}

class ZeusConfig {
    @Volatile
    var reporter: ZeusReporter? = null
}

fun interface ZeusReporter {
    fun report(eventName: String?, params: JSONObject)
}
