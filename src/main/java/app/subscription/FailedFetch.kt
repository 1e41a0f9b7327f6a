/*
 * A fetch failure with its error and retry and caching flags.
 */
package app.subscription

class FailedFetch(
    val error: LocalizedError,
    val retryable: Boolean,
    val cacheable: Boolean
) : FetchResult()
