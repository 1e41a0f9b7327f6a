/*
 * Turns a fetched subscription body with its lowercased headers and its URLs (subscription,
 * request, final) into ResponseData, or null when the body holds nothing usable.
 */
package app.subscription

fun interface ContentParser {
    fun parse(body: String, headers: LinkedHashMap<String, String>, redirect: RedirectInfo): Any?
}

/**
 * A parsed answer: what the parser made of the body, whether it may stand as the result
 * (streamable), whether it came encrypted (cacheable), and the response headers.
 */
class ResponseData(
    val body: Any?,
    val streamable: Boolean,
    val cacheable: Boolean,
    val headers: Map<String, String>,
)
