/*
 * Size of a banner; MEDIUM when the layout names none or an unknown one.
 */
package app.layout

enum class BannerSize {
    MEDIUM,
}
