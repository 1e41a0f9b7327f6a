/*
 * Size of a banner; MEDIUM when the layout names none or an unknown one.
 */
package app.layout

enum class BannerSize {
    MEDIUM,
    ;

    /** The name the layout document gives this value: the constant's name in lower case. */
    val key: String get() = name.lowercase()
}
