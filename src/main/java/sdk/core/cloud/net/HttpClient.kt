package sdk.core.cloud.net

import app.net.core.http.HttpRequest
import app.net.core.http.HttpResponse

/** Sends the cloud-config client's requests: check rounds and package downloads. */
interface HttpClient {
    /**
     * A thrown exception is counted by DownloadTask as a failed try.
     */
    fun execute(request: HttpRequest): HttpResponse
}
