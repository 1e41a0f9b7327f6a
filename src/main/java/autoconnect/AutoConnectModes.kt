/*
 * How auto-connect on launch picks its server. Written from its caller (androidx.activity.
 * MainActivityTask id 17, whose port stands in MainActivity.autoConnectOnLaunch), which switches on
 * the ordinal: 0 starts on the current selection, 1 searches for the fastest server first, 2 picks
 * a random one.
 */
package autoconnect

enum class AutoConnectModes {
    DIRECT,
    LOWEST_DELAY,
    RANDOM;

    companion object {
        /**
         * The stored auto_connect_fastest choice wins (true: LOWEST_DELAY, false: DIRECT); without
         * one, the subscription's subscription-autoconnect-type directive names the mode, and any
         * other value or none starts directly.
         */
        @JvmStatic
        fun resolve(fastest: Boolean?, directives: Map<String, String?>?): AutoConnectModes {
            if (fastest != null) return if (fastest) LOWEST_DELAY else DIRECT
            val type = directives?.get("subscription-autoconnect-type")?.trim()
            return entries.firstOrNull { it.name.equals(type, ignoreCase = true) } ?: DIRECT
        }
    }
}
