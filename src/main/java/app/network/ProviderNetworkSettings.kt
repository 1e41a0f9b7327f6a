/*
 * Per-provider network settings: label marks, substring rules, switch behaviour, filtering and a
 * desktop action.
 */
package app.network

data class ProviderNetworkSettings(
    @JvmField val marks: Map<String, NetworkType>,
    @JvmField val rules: List<SubstringRule>,
    @JvmField val switchSettings: NetworkSwitchSettings,
    @JvmField val filter: Boolean,
    @JvmField val desktopMobileOnly: NetworkAction?,
) {
    companion object {
        /**
         * Defaults with no marks or rules, filtering on and no desktop action.
         */
        @JvmField val EMPTY = ProviderNetworkSettings(emptyMap(), emptyList(), NetworkSwitchSettings.DEFAULT, true, null)
    }
}
