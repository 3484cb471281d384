package app.httpdns.core

/** GSLB command 5: resets the white list (domain name list) of [core]; true when it was reset. */
class ResetDnListAction(private val core: HttpDnsService, private val force: Boolean) : () -> Boolean {
    override fun invoke(): Boolean = force && core.whiteListLogic.refresh()
}
