/*
 * Icon of a banner or link button; NONE when the layout names none or an unknown one.
 */
package app.layout

enum class BannerIcon {
    NONE,
    ;

    /** The name the layout document gives this value: the constant's name in lower case. */
    val key: String get() = name.lowercase()

    companion object {
        /** The value the layout names, or null for an unknown name. */
        fun fromValue(value: String?): BannerIcon? = entries.find { it.key == value }
    }
}
