/*
 * Wraps the details of a failed subscription load as a LocalizedError and decides whether a retry
 * is worthwhile.
 */
package app.subscription

class LoadFailedResult(
    val failure: ErrorCode,
    val statusCode: Int?,
    val blockedAnswer: Boolean,
    val providerLinks: ProviderRefusalLinks?,
    val noServers: Boolean,
) : LocalizedError() {
    /**
     * Only failure, statusCode and the blocked flag go into the check; providerLinks and noServers
     * are not passed.
     */
    fun shouldRetry(): Boolean = isTemporaryFailure(
        SubscriptionLoadException(
            failure = failure,
            statusCode = statusCode,
            isBlockedAnswer = blockedAnswer,
        ),
    )
}
