/*
 * Builds sync entries from the repository's subscriptions on the default dispatcher, naming each
 * by the home state's label for the same id and falling back to its stored name.
 */
package app.dodo.dalnetro

import app.dodo.dalnetro.home.HomeState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import sync.SyncEntry
import sync.SyncManager

internal suspend fun ResolveServerNamesCoroutine(state: HomeState, activity: MainActivity): List<SyncEntry> =
    withContext(Dispatchers.Default) {
        val labels = state.subscriptions.associate { it.id to it.name }
        // Any failure while attaching or merging yields an empty list instead of an exception.
        val subscriptions = runCatching {
            SyncManager.attach(activity)
            SyncManager.mergeEntries(activity.repository().subscriptions())
        }.getOrDefault(emptyList())

        subscriptions.map { sub ->
            SyncEntry(sub.id, labels[sub.id] ?: sub.name, sub.url, sub.updatedAt, sub.enabled)
        }
    }
