package app.net.common.api

import app.net.common.HeyEvent

interface HeyEventListener {
    fun onEvent(event: HeyEvent, call: HeyCall, vararg obj: Any)
}
