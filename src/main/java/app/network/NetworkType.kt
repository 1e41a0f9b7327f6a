/*
 * The kind of network the device is on; a server limited to one type is shown only on that type.
 */
package app.network

import app.subscription.LinkSplitter

enum class NetworkType {
    WIFI,
    MOBILE,
}

/** The type a "[dodo:wifi]" or "[dodo:mobile]" tag names (lowercase), or null for any other text. */
fun LinkSplitter.parseNetworkType(value: String): NetworkType? =
    when (value) {
        "wifi" -> NetworkType.WIFI
        "mobile" -> NetworkType.MOBILE
        else -> null
    }
