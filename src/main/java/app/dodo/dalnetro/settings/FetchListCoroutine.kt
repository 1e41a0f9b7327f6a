/*
 * Finds LAN addresses while skipping the finder's ignored prefixes; any exception yields an empty
 * list.
 */
package app.dodo.dalnetro.settings

import app.network.LanAddressFinder

fun fetchAddresses(): List<LanAddressData> = runCatching {
    LanAddressFinder.findLanAddresses()
}.getOrDefault(emptyList())
