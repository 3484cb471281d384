package app.crash.upload

import org.json.JSONObject

/** A request saved to a file to be sent later. */
class RequestDump {
    var url: String? = null
    var body: JSONObject? = null
    /**
     * Not encrypted unless set; url and body stay null until set.
     */
    var encrypt = false
}
