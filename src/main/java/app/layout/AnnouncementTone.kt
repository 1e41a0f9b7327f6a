/*
 * The tone of an announcement block.
 */
package app.layout

enum class AnnouncementTone {
    INFO,
    WARNING,
    DANGER,
    ;

    /** The name the layout document gives this value: the constant's name in lower case. */
    val key: String get() = name.lowercase()
}
