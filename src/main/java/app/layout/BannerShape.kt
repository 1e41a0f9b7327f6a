/*
 * Shape of a banner or link button; ROUNDED when the layout names none or an unknown one.
 */
package app.layout

enum class BannerShape {
    ROUNDED,
    PILL,
    SHARP,
    LEAF,
    CLOUD,
    ARROW,
    SCOOP,
    FLORAL,
    RIBBON,
    ;

    /** The name the layout document gives this value: the constant's name in lower case. */
    val key: String get() = name.lowercase()

    companion object {
        /** The value the layout names, or null for an unknown name. */
        fun fromValue(value: String?): BannerShape? = entries.find { it.key == value }
    }
}
