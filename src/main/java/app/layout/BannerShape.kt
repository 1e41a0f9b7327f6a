/*
 * Shape of a banner or link button; ROUNDED when the layout names none or an unknown one.
 */
package app.layout

enum class BannerShape {
    ROUNDED,
}
