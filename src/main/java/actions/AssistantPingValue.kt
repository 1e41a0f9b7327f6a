/*
 * Ping snapshot holding display milliseconds, a loading flag and the measurement time.
 */
package actions

internal data class AssistantPingValue(
    val displayMs: Int?,
    val isLoading: Boolean,
    val measuredAtMs: Long?,
)
