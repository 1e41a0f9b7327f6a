/*
 * One notification card's text, button target URL and associated link.
 */
package app.layout

data class NotificationCard(
    val title: String,
    val body: String,
    val button: String,
    val buttonUrl: String,
    val link: String
)
