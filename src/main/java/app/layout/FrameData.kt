/*
 * The fill style of a link button; FILLED when the layout names none or an unknown one.
 */
package app.layout

enum class FrameData {
    FILLED,
    ;

    /** The name the layout document gives this value: the constant's name in lower case. */
    val key: String get() = name.lowercase()
}
