package app.cloud.setup

import app.cloudconfig.core.api.ExceptionHandler
import app.util.common.NetUtils
import com.heytap.nearx.taphttp.core.HeyCenter

/** Hands the cloud client's unexpected errors to the HeyCenter's exception component. */
class DefaultExceptionHandler(private val center: HeyCenter) : ExceptionHandler {
    /**
     * The message and throwable go unchanged to NetUtils.reportError, together with this center.
     */
    override fun onUnexpectedException(msg: String, throwable: Throwable) = NetUtils.reportError(center, msg, throwable)
}
