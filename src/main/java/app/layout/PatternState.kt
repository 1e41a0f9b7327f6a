/*
 * One story of a provider's feed as home shows it: its id, the key its viewed mark is stored
 * under, title, caption and the time it expires.
 */
package app.layout

import java.time.Instant

data class PatternState(
    val id: String,
    val key: String,
    val title: String,
    val caption: String,
    val expiresAt: Instant,
)
