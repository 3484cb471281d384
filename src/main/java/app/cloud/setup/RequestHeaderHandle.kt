package app.cloud.setup

import app.httpdns.common.api.RequestHeaderHandler
import area.host.CloudConfig

/** Tells each server a request goes to which config version of the product this client holds. */
class RequestHeaderHandle(private val config: CloudConfig) : RequestHeaderHandler {
    /**
     * The same value for every URL, read on each call, e.g. "example:3" for product "example" at
     * version 3.
     */
    override fun getHeaders(url: String) = mapOf(HEADER to "${config.productId}:${config.productVersion}")

    companion object {
        /** "<product id>:<config version>" both ways. */
        const val HEADER = "Cloud-Config-Version"
    }
}
