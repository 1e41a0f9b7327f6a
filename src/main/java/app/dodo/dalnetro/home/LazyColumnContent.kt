/*
 * Fills a lazy list scope with one item per entry of a server list built from the state's
 * subscriptions and collapsed flags, followed by one extra item from emptyBuilder. The key
 * resolver, the content-type resolver and the item content are all built over the same serverItems
 * list, so index N means the same entry in all three. The many providers and builders pass
 * unchanged into ServerListItemContent.
 */
package app.dodo.dalnetro.home

import androidx.compose.foundation.lazy.h_2
import app.network.NetworkType
import app.dodo.fcm.FcmMessageHelper
import app.subscription.ProxyFunction

class LazyColumnContent(
    private val state: HomeState2,
    private val keyProvider: (Any?) -> Any?,
    private val zone: PingRefreshLock,
    private val contentTypeProvider: (Any?) -> Any?,
    private val itemProvider: (Any?) -> Any?,
    private val headerProvider: (Any?) -> Any?,
    private val footerProvider: (Any?) -> Any?,
    private val bodyBuilder: (Any?, Any?) -> Any?,
    private val layout: NetworkType,
    private val listBuilder: (Any?, Any?) -> Any?,
    private val showEmpty: Boolean,
    private val hasMore: Boolean,
    private val loadingBuilder: (Any?, Any?) -> Any?,
    private val action: () -> Any?,
    private val refreshBuilder: (Any?, Any?) -> Any?,
    private val emptyBuilder: (Any?) -> Any?,
) : (Any?) -> Any? {
    override fun invoke(scope: Any?): Any? {
        val lazyListScope = scope as h_2
        val stateSnapshot = state
        val serverItems = buildServerItems(stateSnapshot.subscriptions, stateSnapshot.collapsed, keyProvider)
        val keyFactory = ProxyFunction(27)
        val contentTypeFactory = ProxyFunction(28)
        // The count comes from the same list the resolvers index; a count taken from anywhere else
        // could run them past its end.
        val itemCount = serverItems.size
        val itemKeyResolver = SubscriptionMove(keyFactory, serverItems)
        val contentTypeResolver = ContentTypeLambda(contentTypeFactory, serverItems)
        val itemEntryContent = ServerListItemContent(
            serverItems, stateSnapshot, zone, contentTypeProvider, itemProvider,
            headerProvider, footerProvider, bodyBuilder, layout, listBuilder,
            showEmpty, hasMore, loadingBuilder, action, refreshBuilder,
        )
        val composableLambda = androidx.compose.runtime.internal.e_2(itemEntryContent, true, -632812321)
        lazyListScope.a.a(itemCount, FcmMessageHelper(itemKeyResolver, contentTypeResolver, composableLambda))
        val emptySettingsLambda = SettingsListItems(0, emptyBuilder)
        // The emptyBuilder item is added after the server items on every call, whatever showEmpty
        // holds.
        h_2.a(lazyListScope, androidx.compose.runtime.internal.e_2(emptySettingsLambda, true, -785326094), 2)
        return Unit
    }
}
