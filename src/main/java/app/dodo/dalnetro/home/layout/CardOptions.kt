/*
 * Holds card settings plus a server-list flag that is on by default and an optional URL.
 */
package app.dodo.dalnetro.home.layout

import app.layout.CardSettings

data class CardOptions(
    val parts: CardSettings,
    val showServers: Boolean = true,
    val renewUrl: String? = null
)
