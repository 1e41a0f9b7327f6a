/*
 * Wraps card settings as the section named "subscription", with a shorter toString.
 */
package app.layout

data class SubscriptionBlock(val card: CardSettings) : Section("subscription") {
  override fun toString(): String = "Subscription(card=$card)"
}
