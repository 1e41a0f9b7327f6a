/*
 * Whether a failed subscription load is worth retrying (LoadFailedResult.shouldRetry). Written
 * from its caller, which passes only the failure, the HTTP status and the blocked-answer flag: a
 * provider's blocking answer is final; lost connections and timeouts are temporary, and so are
 * HTTP answers that say "later" (408, 425, 429, 5xx).
 */
package app.subscription

fun isTemporaryFailure(e: SubscriptionLoadException): Boolean {
    if (e.isBlockedAnswer) return false
    return when (e.failure) {
        ErrorCode.TRANSPORT, ErrorCode.DEADLINE -> true
        ErrorCode.HTTP -> e.statusCode.let { it == null || it == 408 || it == 425 || it == 429 || it >= 500 }
        else -> false
    }
}
