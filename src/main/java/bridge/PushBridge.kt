/*
 * The UI side a provider push can hand its work to (ProviderPushHandler.pushBridge): the ids of
 * the subscriptions to refresh, and an import offer. Written from its caller; while no bridge is
 * attached the handler refreshes itself and keeps the offer (pendingOffer).
 */
package bridge

import actions2.ProviderOffer

interface PushBridge {
    fun onRefresh(subscriptionIds: List<String>)

    fun onOffer(offer: ProviderOffer)
}
