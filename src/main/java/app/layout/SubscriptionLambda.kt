/*
 * Packs several unrelated callbacks into one Function1 whose kind field picks the branch run by
 * invoke. Each constructor fixes or passes the kind and stores its arguments in the generic
 * fourth, first, second and third slots, which each branch casts back to the types it expects.
 * Kind 0 merges a subscription into a capped provider list, and kind 1 writes preference edits.
 * Kinds 2 to 4 update Compose state, and the remaining kind stores a toggle and hands work to a
 * background executor.
 */
package app.layout

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import app.diagnostics.DiagnosticLogger
import app.diagnostics.SharedExecutors
import app.dodo.dalnetro.settings.NotificationsScreenKt
import app.storage.PrefsEditor
import app.subscription.ProviderValue
import app.subscription.SubscriptionProfiles
import actions2.ConnectTask
import kotlinx.coroutines.launch

internal class SubscriptionLambda private constructor(val kind: Int, val fourth: Any?, val first: Any?, val second: Any?, val third: Any?) : Function1<Any?, Any?> {
    /**
     * Kind 5: the key goes into fourth and the callback into third, which is the order the else
     * branch reads them back.
     */
    constructor(isEnabled: MutableState<*>, logger: DiagnosticLogger, callback: (Any?) -> Any?, key: String) : this(5, key, isEnabled, logger, callback)

    /**
     * The caller chooses the kind, so this form fits kinds 2, 3 and 4, whose second slot is a
     * MutableState.
     */
    constructor(first: Any?, state: MutableState<*>, fourth: Any?, third: Any?, kind: Int) : this(kind, fourth, first, state, third)

    constructor(subscriptionId: String, first: ArrayList<*>, second: ArrayList<*>, third: ArrayList<*>) : this(1, subscriptionId, first, second, third)

    constructor(providerIdRef: kotlin.jvm.internal.Ref.ObjectRef<*>, subscriptionId: String, sourceRef: kotlin.jvm.internal.Ref.ObjectRef<*>, repository: CacheStore) : this(0, subscriptionId, providerIdRef, sourceRef, repository)

    override operator fun invoke(it: Any?): Any {
        when (kind) {
    0 -> {
        val ref = first as kotlin.jvm.internal.Ref.ObjectRef<String>
        val subscriptionId = fourth as String
        val sourceRef = second as kotlin.jvm.internal.Ref.ObjectRef<*>
        val clock = third as CacheStore
        val host = it as ProviderList
        val providerId = ref.element
        val source = (sourceRef.element as ProviderProfile).source()
        // The clock value divided by 1000 becomes the provider's updatedAt.
        val markedAt = clock.now().toDouble() / 1000.0
        // Every check must pass, or the host list is returned unchanged: a hex providerId, a
        // non-empty subscription id and source of at most 256 UTF-8 bytes each, and a finite
        // timestamp.
        if (TopicUtils.isHex16(providerId) && subscriptionId.length > 0 && SubscriptionProfiles.toUtf8Bytes(subscriptionId).size <= 256 && source.length > 0 && SubscriptionProfiles.toUtf8Bytes(source).size <= 256 && !java.lang.Double.isInfinite(markedAt) && !java.lang.Double.isNaN(markedAt)) {
            val result = host.filtered(MatchPredicate(subscriptionId, providerId, 0)).providers.toMutableList()
            var existingIndex = -1
            // Only the first match is recorded, so a later duplicate providerId is never updated.
            result.forEachIndexed { rowIndex, entry -> if (existingIndex < 0 && entry.providerId == providerId) existingIndex = rowIndex }
            if (existingIndex >= 0) {
                // Adding the pair replaces any earlier source for the same subscription id and
                // refreshes the timestamp.
                result[existingIndex] = result[existingIndex].copy(subscriptions = result[existingIndex].subscriptions + Pair(subscriptionId, source), updatedAt = markedAt)
            } else {
                result += RankedProvider(providerId, mapOf(Pair(subscriptionId, source)), markedAt)
                // Only a new entry triggers an ascending re-sort by updatedAt.
                if (result.size > 1) result.sortBy { it.updatedAt }
            }
            // Keep at most 64 providers, dropping the least recently updated first.
            while (result.size > 64) {
                // Example: with 65 entries, the one with the smallest updatedAt is removed,
                // leaving 64.
                val victim = result.minByOrNull { it.updatedAt }
                result.remove(victim!!)
            }
            return ProviderList(result.toMutableList())
        }
        return host
    }
    1 -> {
        val providerId = fourth as String
        val subscriptionsJson = first as ArrayList<String>
        val pinnedIds = second as ArrayList<String>
        val pinnedData = third as ArrayList<ProviderValue>
        val edit = it as PrefsEditor
        edit.remove("traffic_notified_" + providerId)
        edit.putStringList("always_auto_select_best_server_sub_ids", subscriptionsJson)
        edit.remove("always_auto_select_best_server")
        edit.putStringList("pinned_subscription_ids", pinnedIds)
        // Each value is saved as its parsed form's JSON when parsed is non-null, and as its raw
        // data otherwise.
        edit.putStringList("subscriptionDataList", pinnedData.map { it.parsed?.toJson() ?: it.rawData })
        return Unit
    }
    2 -> {
        val checkingPermission = first as kotlin.jvm.internal.Ref.BooleanRef
        val bitmap = second as MutableState<Bitmap?>
        val isLoading = fourth as MutableState<Boolean>
        val hasError = third as MutableState<Boolean>
        // Events are ignored while this flag is false.
        if (checkingPermission.element) {
            when (val event = it as HomeState) {
                    is HomeState.Loaded -> {
                        bitmap.value = event.bitmap
                        isLoading.value = false
                        hasError.value = false
                    }
                    HomeState.Status.Loading -> {
                        // A loading event shows progress only before any bitmap exists, so a
                        // refresh keeps the last image visible.
                        if (bitmap.value == null) isLoading.value = true
                    }
                    HomeState.Status.Idle -> {
                        // Idle without a bitmap counts as a failure; with one, the image stays and
                        // the flags are left alone.
                        if (bitmap.value == null) {
                            isLoading.value = false
                            hasError.value = true
                        }
                    }
            }
        }
        return Unit
    }
    3 -> {
        val entries = first as List<*>
        val currentSelectedItemId = second as MutableState<String?>
        val coroutineScope = fourth as kotlinx.coroutines.CoroutineScope
        val listState = third as androidx.compose.foundation.lazy.LazyListState
        val clickedItemId = (it as app.dodo.dalnetro.home.SubscriptionItem).id
        currentSelectedItemId.value = clickedItemId
        // Finds the first Head with the clicked id; takeIf turns -1 into null, so no scroll
        // happens.
        val index = entries.indexOfFirst { entry ->
            entry is app.dodo.dalnetro.home.Head && entry.id == clickedItemId
        }.takeIf { foundIndex ->
            foundIndex >= 0
        }
        if (index != null) {
            // scrollToItem suspends, so it must run inside a launched coroutine.
            coroutineScope.launch {
                listState.scrollToItem(index)
            }
        }
        return Unit
    }
    4 -> {
        val isUpdating = first as MutableState<Any?>
        val showCardBar = second as MutableState<Boolean>
        val context = fourth as ConfigRegistry
        val result = third as MutableState<Any?>
        val useDirect = it as Boolean
        // State changes happen on the calling thread before ConnectTask is queued on the executor.
        isUpdating.value = null
        showCardBar.value = true
        NotificationsScreenKt.executor.execute(ConnectTask(7, context, showCardBar, result, useDirect))
        return Unit
    }
    else -> {
        val isEnabled = first as MutableState<Boolean>
        val coreStatus = second as DiagnosticLogger
        val callback = third as (Any?) -> Any?
        val key = fourth as String
        val useDirect = it as Boolean
        val result = useDirect
        // The toggle is applied to state first, and ConnectTask then receives the logger,
        // callback, key and the same value on the shared executor.
        isEnabled.value = useDirect
        SharedExecutors.executor.execute(ConnectTask(8, coreStatus, callback, key, result))
        return Unit
    }
        }
    }
}
