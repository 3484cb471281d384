package app.cloud.setup

import app.net.common.api.RequestService
import app.net.core.http.HttpRequest
import sdk.core.cloud.net.HttpClient

/** The cloud client's HTTP through the HeyCenter's request service. */
class HttpRequestAdapter(private val netRequest: RequestService) : HttpClient {
    /**
     * The request goes unchanged to the service; its exceptions reach the caller.
     */
    override fun execute(request: HttpRequest) = netRequest.doRequest(request)
}
