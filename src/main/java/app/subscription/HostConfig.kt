/*
 * Immutable value holder for a host name, its earlier and alternate hosts, and serial values.
 */
package app.subscription

data class HostConfig(
    val name: String?,
    val previousHosts: List<String>,
    val alternateHosts: List<String>,
    val serials: Map<String, Any?>
) {
    companion object {
        @JvmField
        val pattern = Regex("")
    }
}
