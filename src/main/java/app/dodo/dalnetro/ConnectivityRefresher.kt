/*
 * Reads the current tunnel surface state, or null if reading throws.
 */
package app.dodo.dalnetro

import vpn.VpnStatusReader
import app.vpn.NorroFenState

internal suspend fun MainActivity.refreshConnectivity(): NorroFenState? =
    runCatching { VpnStatusReader.readSurfaceState(this, false) }.getOrNull()
