package sdk.core.common.util

import java.text.SimpleDateFormat
import java.util.Locale

/** The game's own preferences (permission request time, cold-start splash flag). */
object PrefsStore {

    @JvmField
    val DATE_FORMAT = SimpleDateFormat("yyyy-MM-dd", Locale.US)

    @JvmStatic
    fun getInstance(): LocalStore = LocalStore.open("obvavo_prefs")
}
