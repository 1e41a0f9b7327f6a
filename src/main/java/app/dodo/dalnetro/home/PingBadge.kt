/*
 * Holds a ping result's display text, status tone and optional bar count.
 */
package app.dodo.dalnetro.home

data class PingBadge(
    val text: String,
    val tone: StatusLevel,
    val bars: Int?
)
