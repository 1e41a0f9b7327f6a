/*
 * The connect control's size.
 */
package app.layout

enum class ConnectSize {
    SMALL,
    MEDIUM,
    LARGE,
    ;

    /** The name the layout document gives this value: the constant's name in lower case. */
    val key: String get() = name.lowercase()
}
