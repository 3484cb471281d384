package ext.openid.helper

import app.openid.OpenIdUtils
import app.platform.stdid.StdIdClient

/** Client of the legacy id service (its package name is stored hidden). */
class LegacyIdClient private constructor() : StdIdClient(OpenIdUtils.decode("")) {
    object Holder {
        @JvmField
        val INSTANCE = LegacyIdClient()
    }
}
