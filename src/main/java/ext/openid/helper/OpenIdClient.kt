package ext.openid.helper

import app.openid.OpenIdUtils
import app.platform.stdid.StdIdClient

/** Client of the OpenID service (its package name is stored hidden). */
class OpenIdClient private constructor() : StdIdClient(OpenIdUtils.decode("")) {
    object Holder {
        @JvmField
        val INSTANCE = OpenIdClient()
    }
}
