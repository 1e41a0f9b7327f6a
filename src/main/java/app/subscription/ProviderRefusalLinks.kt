/*
 * Holds a refusal's support URL, page URL and note; the companion groups three FailureReason
 * values as blockingStatuses.
 */
package app.subscription

/**
 * Извлечённые URL-ки и тексты отказа.
 */
data class ProviderRefusalLinks(
    val supportUrl: String?,
    val pageUrl: String?,
    val note: String?,
) {
    companion object {
        val blockingStatuses = setOf(
            FailureReason.HWID_LIMIT,
            FailureReason.HWID_REQUIRED,
            FailureReason.EXPIRED,
        )
    }
}
