/*
 * Immutable value holding a button's text, link, icon, shape, style, optional color and half flag.
 */
package app.layout

data class LinkButton(
    val text: String,
    val link: String,
    val icon: BannerIcon,
    val shape: BannerShape,
    val style: FrameData,
    val color: String?,
    val half: Boolean,
)
