/*
 * Carries the options for one fetch request: body, source, caching, policy, security flag,
 * fallbacks, accepted response headers and streaming.
 */
package app.subscription

import app.layout.LocalizedUrl

class FetchOptions(
    val body: Any?,
    val source: String,
    val cacheable: Boolean,
    val policy: ConfigSource?,
    val secure: Boolean = false,
    val fallback: LocalizedUrl? = null,
    val acceptedResponseHeaders: Map<String, String>,
    val streaming: Boolean,
    val subscriptionFallbacks: List<String>,
)
