package ext.openid.helper

import android.content.Context

/** Ids from the OpenID service when it is supported, else from the legacy one; "" when none is given. */
class OpenIdHelper private constructor() {
    /**
     * Volatile, so a flag set on one thread steers getId on every other thread.
     */
    @Volatile
    var isServiceSupported = false

    /**
     * A null id becomes "", so callers never receive null even though the type allows it.
     */
    fun getId(context: Context, type: String): String? =
        (if (isServiceSupported) OpenIdClient.Holder.INSTANCE else LegacyIdClient.Holder.INSTANCE).getId(context, type) ?: ""

    companion object {
        private val instance = OpenIdHelper()

        @JvmStatic
        fun getInstance() = instance
    }
}
