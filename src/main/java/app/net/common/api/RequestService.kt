package app.net.common.api

import app.net.core.http.HttpRequest
import app.net.core.http.HttpResponse

/** Sends one HTTP request; registered with HeyCenter.regService. */
interface RequestService {
    fun doRequest(request: HttpRequest): HttpResponse
}
