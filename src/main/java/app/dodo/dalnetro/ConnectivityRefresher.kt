/*
 * Reads the current tunnel surface state, or null if reading throws.
 */
package app.dodo.dalnetro

import vpn.control.NorroFenStore
import vpn.control.NorroFenState

internal suspend fun MainActivity.refreshConnectivity(): NorroFenState? =
    runCatching { NorroFenStore.syncState(this, false) }.getOrNull()
