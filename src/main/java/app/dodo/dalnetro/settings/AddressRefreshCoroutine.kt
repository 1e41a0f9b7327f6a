/*
 * Polls LAN addresses forever, fetching on the IO dispatcher and storing the result between
 * three-second delays; the loop ends only when the calling coroutine is cancelled.
 */
package app.dodo.dalnetro.settings

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Repeatedly loads the LAN addresses off the main thread and stores them. */
internal suspend fun refreshAddresses(addresses: MutableState<List<LanAddressData>>) {
    while (true) {
        addresses.value = withContext(Dispatchers.IO) { fetchAddresses() }
        // Poll again every 3 seconds.
        delay(3000L)
    }
}
