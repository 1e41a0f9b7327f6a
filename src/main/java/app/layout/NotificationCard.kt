/*
 * One notification card's text, button target URL and associated link.
 */
package app.layout

internal data class Card(
    val title: String,
    val body: String,
    val button: String,
    val buttonUrl: String,
    val link: String
)
