package app.cloud.setup

import area.host.CloudConfig
import com.heytap.nearx.taphttp.core.HeyCenter

/** Reads the product's latest config version from each response; a newer one than the instance holds starts a check. */
class ResponseHeaderInterceptor(private val config: CloudConfig, private val center: HeyCenter, private val productId: String) :
    app.httpdns.common.api.ResponseHeaderInterceptor {
    override fun intercept(url: String, headerGet: (String) -> String?) {
        // Responses without the header are ignored.
        val value = headerGet(RequestHeaderHandle.HEADER) ?: return
        // Split at the last colon, so "a:b:7" gives product "a:b" and version 7; a version that
        // isn't a number is ignored.
        val version = value.substringAfterLast(':').toIntOrNull() ?: return
        // onProductVersion is called only for this product's announcements; its result decides
        // whether to log.
        if (value.substringBeforeLast(':') == productId && config.onProductVersion(version)) {
            center.logger.d("CloudConfig", "$url announced config version $version of $productId: checking for updates")
        }
    }
}
