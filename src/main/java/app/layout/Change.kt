/*
 * Immutable value pairing a subscription profile with an optional removed string.
 */
package app.layout

import app.subscription.SubscriptionProfile

data class Change(val data: SubscriptionProfile, val removed: String?)
