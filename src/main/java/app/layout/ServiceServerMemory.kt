/*
 * Per-subscription state; addedLink records the link appended to a profile.
 */
package app.layout

internal data class ServiceServerMemory(
    val keptLink: String? = null,
    val keptConfig: String? = null,
    val hadOrdinaryServers: Boolean = false,
    val endedAt: Double? = null,
    val addedLink: String? = null
)
