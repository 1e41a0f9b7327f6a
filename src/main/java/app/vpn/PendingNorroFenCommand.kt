/*
 * Data class holding desired run state, generation, backend and phase; equality compares all.
 */
package app.vpn

internal data class PendingNorroFenCommand(
    val desiredRunning: Boolean,
    val generation: Long,
    val backend: String?,
    val requiresRestart: Boolean,
    val phase: TransitionPhase
)
