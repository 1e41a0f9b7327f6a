/*
 * Groups the title, body and button label of one notification.
 */
package app.layout

internal data class Texts(
    val title: String,
    val body: String,
    val button: String
)
