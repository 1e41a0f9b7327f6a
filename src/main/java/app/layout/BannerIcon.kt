/*
 * Icon of a banner or link button; NONE when the layout names none or an unknown one.
 */
package app.layout

enum class BannerIcon {
    NONE,
}
