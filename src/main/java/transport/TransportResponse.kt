package transport

import java.net.URL

/** An upload's outcome: the HTTP code, where a redirect points, and how long to wait before the next request. */
data class TransportResponse(val code: Int, val redirectUrl: URL?, val nextRequestMillis: Long)
