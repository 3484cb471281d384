// Stand-in for the client of the device's id service (the device service is not rebuilt): it answers no id.
package app.platform.stdid

import android.content.Context

/**
 * Open, with one shared instance in Holder; getId here always returns null.
 */
open class StdIdClient {
    /** The id of [type] for this app; none, as no device id service is reached. */
    fun getId(context: Context, type: String): String? = null

    object Holder {
        @JvmField
        val INSTANCE = StdIdClient()
    }
}
