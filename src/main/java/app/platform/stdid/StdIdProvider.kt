package app.platform.stdid

import android.content.Context

/** Ids from the device's StdID service; "" when it gives none. */
class StdIdProvider private constructor() {
    /**
     * A null context and a null id both come back as "", never null.
     */
    fun getId(context: Context?, type: String): String? =
        context?.let { StdIdClient.Holder.INSTANCE.getId(it, type) } ?: ""

    companion object {
        private val instance = StdIdProvider()

        @JvmStatic
        fun getInstance() = instance
    }
}
