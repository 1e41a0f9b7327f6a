/*
 * Resolves server names and publishes them as the produced state, replacing the whole list at
 * once.
 */
package app.dodo.dalnetro

import androidx.compose.runtime.ProduceStateScope
import app.dodo.dalnetro.home.HomeState
import sync.SyncEntry

internal suspend fun UpdateServerNamesCoroutine(
    state: HomeState,
    activity: MainActivity,
    namedSubscriptions: ProduceStateScope<List<SyncEntry>>,
) {
    namedSubscriptions.value = ResolveServerNamesCoroutine(state, activity)
}
