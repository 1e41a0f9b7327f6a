/*
 * Carries the options for one fetch request: body, source, caching, policy, security flag,
 * fallbacks, accepted response headers and streaming.
 */
package app.subscription

class FetchOptions(
    val body: Any?,
    val source: String,
    val cacheable: Boolean,
    val fallbackSource: ConfigSource?,
    val secure: Boolean = false,
    val providerInfo: http.ProviderInfo? = null,
    val headers: Map<String, String>,
    val streaming: Boolean,
    val subscriptionFallbacks: List<ConfigSource>,
)
