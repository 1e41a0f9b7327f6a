/*
 * The connect control's style; ROUND is the orb, and only ROUND shows the caption by default.
 */
package app.layout

enum class ConnectStyle {
    ROUND,
    ;

    /** The name the layout document gives this value: the constant's name in lower case. */
    val key: String get() = name.lowercase()
}
