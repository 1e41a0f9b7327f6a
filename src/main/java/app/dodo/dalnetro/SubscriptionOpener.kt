/*
 * Resolves home subscriptions and keys by id for MainActivity, passing a found subscription to the
 * activity or running the fallback.
 */
package app.dodo.dalnetro

class SubscriptionOpener(val activity: MainActivity) {

    /** Opens the subscription with [subscriptionId], or runs [fallback] when it is not found. */
    fun openSubscription(subscriptionId: String, fallback: () -> Unit) {
        val subscription = activity.homeSubscriptions()
            ?.items
            ?.firstOrNull { item -> item.id == subscriptionId }
        if (subscription != null) {
            activity.displaySubscription(subscription, fallback)
            return
        }
        fallback()
    }

    /**
     * Returns null when no key matches; with duplicate ids, the first match wins.
     */
    fun keyName(id: String): String? =
        activity.keyRepository().allKeys().firstOrNull { key -> key.id == id }?.name
}
