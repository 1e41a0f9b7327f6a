package app.dodo.dalnetro.home

/**
 * Holds a running flag, an optional millisecond count and a failure flag; the defaults are false,
 * null and false.
 */
data class CurrentCheckState(
    val checking: Boolean = false,
    val milliseconds: Int? = null,
    val failed: Boolean = false,
)
