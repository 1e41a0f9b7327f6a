package actions

/**
 * A reminder offer of the given kind for one subscription.
 */
internal data class ReminderOffer(
    val kind: TestKind,
    val subscriptionId: String,
    val subscriptionName: String,
)
