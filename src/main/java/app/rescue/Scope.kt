/*
 * Written from its callers (RescueChannelStore, ConfigImporter, Host, ChannelBatch): what a rescue
 * channel envelope is for. A Host scope holds the channels of one subscription host; the
 * SubscriptionErrorEvent scope is the global one, used when a subscription fails without a host of
 * its own (RescueChannelStore keeps it under "global").
 */
package app.rescue

sealed class Scope

object SubscriptionErrorEvent : Scope() {
    // The name RescueChannelStore gives the global scope
    @JvmField val GLOBAL: SubscriptionErrorEvent = this
}
