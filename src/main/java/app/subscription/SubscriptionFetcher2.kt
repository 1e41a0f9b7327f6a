/*
 * Holds fetch settings and limits around an HttpFetcher2 and turns failures into
 * SubscriptionLoadException. @JvmOverloads lets Java callers leave out the timeouts, which default
 * to 25 seconds for connecting and 8 seconds for reading.
 */
package app.subscription


class SubscriptionFetcher2 @JvmOverloads constructor(
    val http: HttpFetcher2,
    val connectTimeoutMillis: Long = 25_000,
    val readTimeoutMillis: Long = 8_000,
) {
    internal val maxBodyBytes = 8_000_000
    internal val maxResponseBytes = 12_000_000
    internal val maxConnections = 8
    internal val maxRedirects = 3
    internal val followRedirects = true
    // The direct (no redirect-following by the caller) client of retryWithHwid.
    internal val connectionPool = DirectFetcher()
    internal val resolver: () -> Long = { System.currentTimeMillis() }

    internal fun fail(status: ErrorCode): Nothing =
        throw SubscriptionLoadException(failure = status)

    companion object {
        /** FetchContext.fail(config, status): the form SubscriptionFetcher calls. */
        fun fail(config: SubscriptionFetcher2, status: ErrorCode): Nothing = config.fail(status)
    }
        /**
         * Always throws. For a blocking status ([blockingStatuses]) whose
         * [body] contains a recognizable provider page (see
         * [ProviderRefusalLinks]), attaches its support/page links and
         * trimmed message to the error.
         */
        internal fun failWithDetails(status: ErrorCode, statusCode: Int, headers: Map<String, String>, body: String): Nothing {
            // Stays null for non-blocking statuses, so their exception carries no links.
            var links: ProviderRefusalLinks? = null
            if (ProviderRefusalLinks.blockingStatuses.contains(status)) {
                // Bodies larger than 64 KB are not parsed for links.
                val html = if (body.length > 65_536) "" else body
                // An oversized body is replaced by an empty string, so only the headers can supply
                // links.
                val fromProfile = SubscriptionParser.mergeResults(html, headers)
                val support = fromProfile.supportUrl
                val page = fromProfile.profileWebPageUrl
                // The note is trimmed, turned into null when blank, and cut to 400 characters.
                val message = fromProfile.announce
                    ?.let { it.trim().takeIf(String::isNotEmpty) }
                    ?.take(400)
                // A links object is attached only when at least one of the three values was found.
                if (support != null || page != null || message != null) {
                    links = ProviderRefusalLinks(support, page, message)
                }
            }
            throw SubscriptionLoadException(status, statusCode, providerLinks = links)
        }
    

}
