package app.net.core.http

class HttpResponse(val code: Int, val message: String, val headers: Map<String, String>, val body: ByteArray?)
