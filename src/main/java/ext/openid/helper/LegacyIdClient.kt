package ext.openid.helper

import app.platform.stdid.StdIdClient

/** Client of the legacy id service; like [StdIdClient], a stand-in that answers no id. */
class LegacyIdClient private constructor() : StdIdClient() {
    /**
     * The holder object defers creation to first access and keeps a single instance.
     */
    object Holder {
        @JvmField
        val INSTANCE = LegacyIdClient()
    }
}
